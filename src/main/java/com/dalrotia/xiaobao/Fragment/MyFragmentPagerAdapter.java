package com.dalrotia.xiaobao.Fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pager over a fixed list of fragments. It is a FragmentPagerAdapter (not the State variant), so
 * instantiateItem hands back the live fragment once it has been added.
 */
public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
	private List<Fragment> pages;

	public MyFragmentPagerAdapter(FragmentManager fm, List<Fragment> pages) {
		super(fm);
		this.pages = pages;
	}

	@Override
	public Fragment getItem(int i) {
		return pages.get(i);
	}

	@Override
	public int getCount() {
		// A null list counts as zero pages, so the pager never calls getItem on it.
		return pages == null ? 0 : pages.size();
	}
}
