/*
 * Shows two swipeable pages for one user, a fans list and an attention list, with a radio-button
 * tab bar kept in step with the pager. The Intent's "Type" picks the first page, and "UserId" is
 * passed to both fragments. When a page becomes current, its fragment is told through
 * FansManagerActivity.OnTabChangeListener, if it implements that interface. Fragments can also
 * call setHeaderWaiting to show the progress spinner and selectTabPage to switch pages.
 */
package com.dalrotia.xiaobao;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.umeng.analytics.MobclickAgent;
import com.dalrotia.xiaobao.Fragment.MyFragmentPagerAdapter;
import com.dalrotia.xiaobao.Fragment.TabMyAttentionFragment;
import com.dalrotia.xiaobao.Fragment.TabMyFansFragment;

import java.util.ArrayList;

public class UserFansActivity extends BaseFragmentActivity implements
		View.OnClickListener {

	private ProgressBar progHeader;

	private int type; // 0:粉丝 1:关注
	public static final int TAB_FANS = 0;
	public static final int TAB_ATTENTION = 1;

	private RadioGroup pnlTabs;
	private ViewPager viewPager1;

	private int userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_fans);

		// Type 0 opens the fans page and 1 the attention page; the user id defaults to 0 if
		// missing.
		type = getIntent().getIntExtra("Type", TAB_FANS);
		userId = getIntent().getIntExtra("UserId", 0);

		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		progHeader = (ProgressBar) findViewById(R.id.progHeader);

		// 切换导航条
		pnlTabs = (RadioGroup) findViewById(R.id.pnlTabs);
		pnlTabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Maps the checked radio button to a page by its child index, so tab order must
				// match page order.
				for (int i = 0; i < pnlTabs.getChildCount(); i++) {
					if (pnlTabs.getChildAt(i).getId() == checkedId) {
						viewPager1.setCurrentItem(i, true);
						break;
					}
				}
			}
		});

		viewPager1 = (ViewPager) findViewById(R.id.viewPager1);

		bindView();
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/** 设置标题旋转条显示状态 */
	public void setHeaderWaiting(boolean isBusy) {
		if (isBusy)
			progHeader.setVisibility(View.VISIBLE);
		else
			progHeader.setVisibility(View.GONE);
	}

	private void bindView() {

		ArrayList<Fragment> tabPages = new ArrayList<Fragment>();

		Fragment frament = null;
		// One bundle is shared by both fragments, so both get the same UserId.
		Bundle bundle = new Bundle();
		bundle.putInt("UserId", userId);

		frament = new TabMyFansFragment();
		frament.setArguments(bundle);
		tabPages.add(frament);

		// “我的关注”
		frament = new TabMyAttentionFragment();
		frament.setArguments(bundle);
		tabPages.add(frament);

		// 绑定适配器
		MyFragmentPagerAdapter adapter = new MyFragmentPagerAdapter(
				getSupportFragmentManager(), tabPages);
		viewPager1.setAdapter(adapter);
		viewPager1.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				checkRadio(position);
				selectedTab(position);
			}
		});

		// 直接转到用户选择的页
		viewPager1.setCurrentItem(type);
		// Page 0 is already current on a new pager, so no page-selected callback fires; this
		// notifies the first fragment directly, while type 1 is notified through onPageSelected.
		if (type == 0)
			selectedTab(0);

	}

	private void selectedTab(final int position) {

		// Posted so it runs after the pager has laid out; instantiateItem then returns the
		// fragment already held for that position.
		viewPager1.post(new Runnable() {

			@Override
			public void run() {
				Fragment frament = (Fragment) viewPager1.getAdapter()
						.instantiateItem(viewPager1, position);
				if (frament instanceof FansManagerActivity.OnTabChangeListener)
					((FansManagerActivity.OnTabChangeListener) frament).onTabSelected(position);
			}
		});

	}

	private void checkRadio(int position) {
		for (int i = 0; i < pnlTabs.getChildCount(); i++) {
			// Checking the radio fires pnlTabs' listener, which sets the same page again.
			if (i == position) {
				((RadioButton) pnlTabs.getChildAt(i)).setChecked(true);
				break;
			}
		}
	}

	public void selectTabPage(int position) {
		// A position outside the tab count is ignored.
		for (int i = 0; i < pnlTabs.getChildCount(); i++) {
			if (i == position) {
				viewPager1.setCurrentItem(i, true);
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			this.finish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
