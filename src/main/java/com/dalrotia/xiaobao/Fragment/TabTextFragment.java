/*
 * A TabArticleBaseFragment that only supplies its own integer array through initCategory.
 */
package com.dalrotia.xiaobao.Fragment;

public class TabTextFragment extends TabArticleBaseFragment {
	public static TabTextFragment newInstance() {
		TabTextFragment fragment = new TabTextFragment();
		return fragment;
	}

	@Override
	public int[] initCategory() {
		return new int[] {1,1,100};
	}
}
