/*
 * Hosts a comments page and a favorites page in a ViewPager and keeps a RadioGroup of tabs in step
 * with it in both directions. Checking a radio moves the pager to the child at the same index.
 * Selecting a page checks the matching radio and, on a later message-loop pass, tells that page's
 * fragment through OnTabChangeListener that it was selected. The "Type" intent extra picks the
 * starting page and defaults to TAB_COMMENT.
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
import com.dalrotia.xiaobao.Fragment.UserCommentListFragment;
import com.dalrotia.xiaobao.Fragment.UserFavoriteListFragment;

import java.util.ArrayList;

/*
 * 我的评论和收藏
 */
public class CommentAndFavoriteActivity extends BaseFragmentActivity implements View.OnClickListener {

	private ViewPager viewPager1;
	private ProgressBar progHeader;
	private RadioGroup pnlTabs;
	private int type;
	/**
	 * These values are pager positions and RadioGroup child indices; bindView puts the comments
	 * page at 0 and favorites at 1.
	 */
	public static final int TAB_COMMENT = 0;
	public static final int TAB_FAVORITE = 1;
	public static final int TAB_MESSAGE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_and_favorite);
		type = getIntent().getIntExtra("Type", TAB_COMMENT);
		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		progHeader = (ProgressBar) findViewById(R.id.progHeader);
		pnlTabs = (RadioGroup) findViewById(R.id.pnlTabs);
		pnlTabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// This depends on the radio children being in the same order as the pages.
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

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Public so that code outside this activity can show or hide the header spinner.
	 */
	public void setHeaderWaiting(boolean show) {
		if (show)
			progHeader.setVisibility(View.VISIBLE);
		else
			progHeader.setVisibility(View.GONE);
	}

	private void bindView() {
		ArrayList<Fragment> tabPages = new ArrayList<Fragment>();
		// 多个Fragment加入到viewpager
		tabPages.add(new UserCommentListFragment());
		tabPages.add(new UserFavoriteListFragment());
		MyFragmentPagerAdapter adapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), tabPages);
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
		// For type 1, the move from page 0 fires onPageSelected, which notifies the fragment. For
		// type 0 the pager is already at 0 and no callback fires, so selectedTab is called
		// directly.
		viewPager1.setCurrentItem(type);
		if (type == 0) {
			selectedTab(0);
		}
	}

	private void selectedTab(final int position) {
		// Posting defers the lookup until the pager has processed pending work. instantiateItem
		// then returns the fragment for that position from the adapter.
		viewPager1.post(new Runnable() {

			@Override
			public void run() {
				Fragment fragment = (Fragment) viewPager1.getAdapter().instantiateItem(viewPager1, position);
				if (fragment instanceof OnTabChangeListener) {
					((OnTabChangeListener) fragment).onTabSelected(position);
				}
			}
		});
	}

	
	/**
	 * Checks the radio at the given index. A position outside the child range checks nothing.
	 */
	private void checkRadio(int position) {
		for (int i = 0; i < pnlTabs.getChildCount(); i++) {
			if (i == position) {
				((RadioButton) pnlTabs.getChildAt(i)).setChecked(true);
				break;
			}
		}
	}

	/**
	 * Moves the pager only when the position is a valid tab index. The resulting onPageSelected
	 * then updates the radio and notifies the fragment.
	 */
	public void selectTabPage(int position) {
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
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Pages implement this to learn when their tab becomes the selected one.
	 */
	public interface OnTabChangeListener {
		void onTabSelected(int position);
	}
}
