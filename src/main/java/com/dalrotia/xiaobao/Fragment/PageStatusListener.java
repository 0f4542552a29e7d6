/*
 * Lets a page report by name whether it is busy loading.
 */
package com.dalrotia.xiaobao.Fragment;

public interface PageStatusListener {
	public void onPageLoading(String page, boolean isBusying);
}
