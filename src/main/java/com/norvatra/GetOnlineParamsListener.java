/*
 * Callback that receives an online parameter value, from PhoneUtil or the local fallback.
 */
package com.norvatra;

public interface GetOnlineParamsListener {
	public void onParamsReturn(String params);
}
