/*
 * Hosts a TopSubjectFragment and a SubjectListFragment as pages of a ViewPager kept in step with a
 * radio-button tab strip, plus header buttons for the side menu, a new post and refresh. The radio
 * listener moves the pager, and the pager's page listener checks the matching radio with that
 * listener detached, so the two do not trigger each other. initView wires the views first, and
 * onActivityCreated then builds the pages and the adapter. The host activity must be a
 * MainActivity, which receives the menu and touch-mode calls.
 */
package com.dalrotia.xiaobao.Fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

import com.dalrotia.xiaobao.MainActivity;
import com.dalrotia.xiaobao.R;

import java.util.ArrayList;

public class TabSubjectFragment extends Fragment implements View.OnClickListener  {
	private ImageView imgAdd;
	protected Button btnUser;
	protected Button btnRefresh;
	protected ProgressBar progHeader;
	protected ViewPager viewPager1;
	protected RadioGroup pnlTabs;
	protected MyFragmentPagerAdapter adapter;
	protected MainActivity parent;
	protected ArrayList<Fragment> tabPages;

	public TabSubjectFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		// Cast before super: attaching to any activity that is not a MainActivity fails with a
		// ClassCastException.
		parent = (MainActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tab_subject, container, false);
		initView(view);
		return view;
	}

	protected void initView(View view) {
		pnlTabs = (RadioGroup) view.findViewById(R.id.pnlTabs);
		pnlTabs.setOnCheckedChangeListener(onChannelChanged);

		btnUser = (Button) view.findViewById(R.id.btnUser);
		btnUser.setOnClickListener(this);
		btnRefresh = (Button) view.findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(this);
		progHeader = (ProgressBar) view.findViewById(R.id.progHeader);

		imgAdd = (ImageView) view.findViewById(R.id.imgAdd);
		imgAdd.setOnClickListener(this);


		viewPager1 = (ViewPager) view.findViewById(R.id.viewPager1);
		viewPager1.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageSelected(int position) {
				// Page 0 sets the activity's touch mode to 1 and every other page sets it to 0;
				// other pages also get showPage when the current fragment is a
				// SubjectListFragment.
				switch (position) {
				case 0:
					parent.setTouchModeAbove(1);
					break;
				default:
					parent.setTouchModeAbove(0);
					Fragment oldFragment = (Fragment) adapter.instantiateItem(
							viewPager1, viewPager1.getCurrentItem());
					if (oldFragment != null
							&& oldFragment instanceof SubjectListFragment) {
						((SubjectListFragment) oldFragment).showPage();
					}
				}
				// Sync the radio tabs without re-triggering the page switch
				pnlTabs.setOnCheckedChangeListener(null);
				checkRadio(position);
				pnlTabs.setOnCheckedChangeListener(onChannelChanged);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	/**
	 * Checks the radio button at the given index, counting only visible children so hidden tabs
	 * are skipped. Example: children visible, gone, visible with position 1 checks the third
	 * child. An index beyond the number of visible children checks nothing.
	 */
	protected void checkRadio(int position) {
		int childIndex = 0;
		for (int i = 0; i < pnlTabs.getChildCount(); i++) {
			if (pnlTabs.getChildAt(i).getVisibility() == View.VISIBLE) {
				if (childIndex == position) {
					pnlTabs.check(pnlTabs.getChildAt(i).getId());
					break;
				}
				childIndex++;
			}
		}
	}

	/**
	 * Maps rdoTop to page 0 and rdoNew to page 1, matching the order in which tabPages is filled;
	 * any other id does nothing.
	 */
	private RadioGroup.OnCheckedChangeListener onChannelChanged = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.rdoTop:
				viewPager1.setCurrentItem(0);
				break;
			case R.id.rdoNew:
				viewPager1.setCurrentItem(1);
				break;
			}
		}
	};

	/**
	 * Swaps the refresh button for the header spinner while waiting, and back again afterwards.
	 */
	public void showWaitingView(boolean waiting) {
		if (waiting) {
			progHeader.setVisibility(View.VISIBLE);
			btnRefresh.setVisibility(View.GONE);
		} else {
			progHeader.setVisibility(View.GONE);
			btnRefresh.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d("APP", this.getClass().getSimpleName() + ".onActivityCreated");
		// List order fixes the page indices: TopSubjectFragment is page 0 and SubjectListFragment
		// is page 1, which the radio mapping and the touch-mode switch depend on.
		tabPages = new ArrayList<Fragment>();
		tabPages.add(new TopSubjectFragment());
		tabPages.add(new SubjectListFragment());

		// Uses the child fragment manager because the pages live inside this fragment.
		adapter = new MyFragmentPagerAdapter(getChildFragmentManager(),
				tabPages);
		viewPager1.setAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public int getCurrentTab() {
		// Returns 0 before the view has been created.
		return viewPager1 != null ? viewPager1.getCurrentItem() : 0;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnUser:
			parent.showMenu();
			break;
		case R.id.imgAdd:
			ArticlePageFragment.showPostNewDialog(getActivity());
			break;
		case R.id.btnRefresh:
			// Shows the spinner and asks whichever page is current to refresh; a page of any other
			// type only gets the spinner.
			Fragment fragment = (Fragment) adapter.instantiateItem(viewPager1,
					viewPager1.getCurrentItem());
			if (fragment != null) {
				progHeader.setVisibility(View.VISIBLE);
				btnRefresh.setVisibility(View.GONE);
				if (fragment instanceof TopSubjectFragment) {
					((TopSubjectFragment) fragment).refresh();
				} else if (fragment instanceof SubjectListFragment) {
					((SubjectListFragment) fragment).refresh();
				}
			}
			break;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		Log.d("APP", this.getClass().getSimpleName() + ".onDestroy");
		super.onDestroy();
	}
}
