// Stand-in for the Umeng social SDK: the WeChat Moments handler that the share config hands out.
package com.umeng.socialize.sso;

import android.content.Context;

public class UMWXHandler extends UMSsoHandler {

	public UMWXHandler(Context context, String appId, String contentUrl) {
	}

	public void setCircleTitle(String title) {
	}
}
