/*
 * A TabArticleBaseFragment whose only difference is the fixed integer array returned by
 * initCategory.
 */
package com.dalrotia.xiaobao.Fragment;

public class TabPicFragment extends TabArticleBaseFragment {
	public static TabPicFragment newInstance() {
		TabPicFragment fragment = new TabPicFragment();
		return fragment;
	}

	@Override
	public int[] initCategory() {
		return new int[] {16,16,200};
	}

}
