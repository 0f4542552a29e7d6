/*
 * A TabArticleBaseFragment that differs only in the five integers initCategory returns.
 */
package com.dalrotia.xiaobao.Fragment;

public class TabXBFragment extends TabArticleBaseFragment {
	public static TabXBFragment newInstance() {
		TabXBFragment fragment = new TabXBFragment();
		return fragment;
	}

	@Override
	public int[] initCategory() {
		return new int[] {30,32,16,1,29};
	}
}
