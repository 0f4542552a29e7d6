/*
 * Hosts a four-page ViewPager of article lists, kept in step with a row of channel radios, a
 * compact title bar and refresh and post buttons. The page index 0 to 3 is the shared key across
 * categoryIds, titles, the radio ids (hot, pic, text, audio) and the slots of
 * DBArticle.getLastPubtime(). Views are bound in onCreateView, and the pages and the starting tab
 * are set in onActivityCreated. Each onResume may schedule a background update check, whose reply
 * is kept in articleUpdateMap for hasNewArticle to answer.
 */
package com.dalrotia.xiaobao.Fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalrotia.xiaobao.AsyncTaskRequestAPI;
import com.dalrotia.xiaobao.MainActivity;
import com.dalrotia.xiaobao.MyApp;
import com.dalrotia.xiaobao.OnAsyncTaskEventListener;
import com.dalrotia.xiaobao.R;
import com.dalrotia.xiaobao.entity.FragmentCache;
import com.dalrotia.xiaobao.sqlite.DBArticle;
import com.dalrotia.xiaobao.sqlite.DBHelper;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseFragment extends Fragment implements View.OnClickListener {
	/**
	 * Indexed by page: 0 hot, 1 pic, 2 text, 3 audio, the same order as titles, the radio buttons
	 * and the last-pubtime array.
	 */
	protected int[] categoryIds = new int[] { 30, 16, 1, 29 };
	private String[] titles = new String[] { "最热", "图片", "段子", "声音" };
	/**
	 * Page index last selected by the pager. It starts at 1, the pic page, and picks hideRadio's
	 * title text.
	 */
	private int currentIndex = 1;
	public int categoryId;
	protected RadioGroup pnlTabs;
	protected RadioGroup rdoGroup;
	private RadioGroup pnlPagerPoint;
	protected Button btnUser;
	protected Button btnRefresh;
	protected ProgressBar progHeader;
	protected ViewPager viewPager1;
	private View llTitle;
	private View pnlRdoGroup;
	private TextView tvTitle;
	private TextView labTitle;
	/**
	 * Maps a checked radio to its page. onPageSelected detaches this listener while it checks a
	 * radio, so a radio checked from a page change does not set the page again.
	 */
	private RadioGroup.OnCheckedChangeListener onChannelChanged = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.rdoHot:
				viewPager1.setCurrentItem(0);
				break;
			case R.id.rdoPic:
				viewPager1.setCurrentItem(1);
				break;
			case R.id.rdoText:
				viewPager1.setCurrentItem(2);
				break;
			case R.id.rdoAudio:
				viewPager1.setCurrentItem(3);
				break;
			}
		};
	};
	protected ArrayList<Fragment> tabPages;
	protected MyFragmentPagerAdapter adapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 在加载页面之前，恢复上一次浏览的分类
		categoryId = categoryIds[1];
		// categoryId starts at categoryIds[1], which is 16. With position saving on, it is
		// replaced by the stored last category for whichever group MyApp places 16 in, and only
		// the first matching group is used.
		if (MyApp.isEnableSavePosition()) {
			if (MyApp.isTextCategory(categoryId)) {
				categoryId = MyApp.getLastCategory("Text");

			} else if (MyApp.isPicCategory(categoryId)) {
				categoryId = MyApp.getLastCategory("Pic");

			} else if (MyApp.isAudioCategory(categoryId)) {
				categoryId = MyApp.getLastCategory("Audio");

			} else if (MyApp.isHotCategory(categoryId)) {
				categoryId = MyApp.getLastCategory("Hot");

			}

		}
	}

	public int[] initCategory() {
		return null;
	}

	/**
	 * The four isXxxFragment checks read the pager's current page, so onCreateView must have run
	 * first. They reflect the tab at the moment of the call.
	 */
	public boolean isHotFragment() {
		return viewPager1.getCurrentItem() == 0;
	}

	public boolean isPicFragment() {
		return viewPager1.getCurrentItem() == 1;
	}

	public boolean isTextFragment() {
		return viewPager1.getCurrentItem() == 2;
	}

	public boolean isAudioFragment() {
		return viewPager1.getCurrentItem() == 3;
	}

	public FragmentCache getFragmentCache(int categoryId) {
		MainActivity main = (MainActivity) getActivity();
		// Null once the fragment is detached from its activity.
		return main != null ? main.getFragmentCache(categoryId) : null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tab_pic, container, false);
		initView(view);
		return view;
	}

	/**
	 * Swaps the channel radios for a title bar naming the current page. currentIndex must be 0 to
	 * 3 here, since it indexes titles.
	 */
	public void hideRadio() {
		tvTitle.setVisibility(View.GONE);
		pnlRdoGroup.setVisibility(View.GONE);
		llTitle.setVisibility(View.VISIBLE);
		labTitle.setText(titles[currentIndex]);
		// 找到选中的项目
		for (int i = 0; i < pnlPagerPoint.getChildCount(); i++) {
			// Unlike checkRadio, this compares the raw child index with hidden children included,
			// and it only touches visible points.
			if (pnlPagerPoint.getChildAt(i).getVisibility() == View.VISIBLE) {
				RadioButton rdo = (RadioButton) pnlPagerPoint.getChildAt(i);
				if (i == currentIndex) {
					rdo.setChecked(true);
				} else {
					rdo.setChecked(false);
				}
			}
		}
	}

	public void showRadio() {
		pnlRdoGroup.setVisibility(View.VISIBLE);
		tvTitle.setVisibility(View.VISIBLE);
		llTitle.setVisibility(View.GONE);
	}

	protected void initView(View view) {
		pnlTabs = (RadioGroup) view.findViewById(R.id.pnlTabs);
		rdoGroup = (RadioGroup) view.findViewById(R.id.rdoGroup);
		pnlPagerPoint = (RadioGroup) view.findViewById(R.id.pnlPagerPoint);
		tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		labTitle = (TextView) view.findViewById(R.id.labTitle);
		llTitle = view.findViewById(R.id.llTitle);
		pnlRdoGroup = view.findViewById(R.id.pnlRdoGroup);
		ImageView imgAdd = (ImageView) view.findViewById(R.id.imgAdd);
		imgAdd.setOnClickListener(this);

		rdoGroup.setOnCheckedChangeListener(onChannelChanged);
		btnUser = (Button) view.findViewById(R.id.btnUser);
		btnUser.setOnClickListener(this);
		btnRefresh = (Button) view.findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(this);
		progHeader = (ProgressBar) view.findViewById(R.id.progHeader);
		viewPager1 = (ViewPager) view.findViewById(R.id.viewPager1);
		viewPager1.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(final int position) {
				// The radio listener is off while syncing, so checking the radio does not call
				// setCurrentItem again.
				rdoGroup.setOnCheckedChangeListener(null);
				checkRadio(position);
				rdoGroup.setOnCheckedChangeListener(onChannelChanged);

				// 显示切换到的页面
				viewPager1.post(new Runnable() {
					@Override
					public void run() {
						// This runs from a post, after the page change call returns.
						// instantiateItem supplies the fragment for the current index, and the
						// cast requires it to be an ArticlePageFragment.
						ArticlePageFragment fragment = (ArticlePageFragment) adapter
								.instantiateItem(viewPager1,
										viewPager1.getCurrentItem());
						if (fragment != null) {
							fragment.showPage(false);
						}
					}
				});

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	protected void checkRadio(int position) {
		currentIndex = position;
		// When the compact title bar is showing, it is refreshed for the new page.
		if (llTitle.getVisibility() == View.VISIBLE) {
			hideRadio();
		}

		int index = 0;
		// 找到选中的项目
		for (int i = 0; i < rdoGroup.getChildCount(); i++) {
			// Counts only visible radios, so position n selects the n-th visible one. For example,
			// with the first radio hidden, position 0 checks the second child; a position past the
			// visible count checks nothing.
			if (rdoGroup.getChildAt(i).getVisibility() == View.VISIBLE) {
				if (index == position) {
					rdoGroup.check(rdoGroup.getChildAt(i).getId());
					break;
				} else {
					index++;
				}
			}
		}
	}

	public void showWaitingView(boolean isWaiting) {
		// Returns early once the fragment has left its activity.
		if (getActivity() == null) {
			return;
		}
		if (isWaiting) {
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
		Log.d("APP", getClass().getSimpleName() + ".onActivityCreated");

		// The pages are added through the child fragment manager, so they belong to this fragment.
		tabPages = new ArrayList<Fragment>();
		tabPages.add(AudioFragment.newInstance(getFragmentCache(categoryIds[3])));
		tabPages.add(AudioFragment.newInstance(getFragmentCache(categoryIds[3])));
		tabPages.add(AudioFragment.newInstance(getFragmentCache(categoryIds[3])));
		tabPages.add(AudioFragment.newInstance(getFragmentCache(categoryIds[3])));
		adapter = new MyFragmentPagerAdapter(getChildFragmentManager(),
				tabPages);
		viewPager1.setAdapter(adapter);

		// 初始化选项
		if (MyApp.isEnableSavePosition()) {
			// Checking a radio fires onChannelChanged, which moves the pager. A saved category
			// that fits no group leaves no radio checked and the pager on page 0.
			int lastCategoryId = MyApp.getLastCategory();
			Log.d("APP", "Main.lastCategoryId=" + lastCategoryId);
			if (MyApp.isHotCategory(lastCategoryId)) {
				rdoGroup.check(R.id.rdoHot);
			} else if (MyApp.isPicCategory(lastCategoryId)) {
				rdoGroup.check(R.id.rdoPic);
			} else if (MyApp.isTextCategory(lastCategoryId)) {
				rdoGroup.check(R.id.rdoText);
			} else if (MyApp.isAudioCategory(lastCategoryId)) {
				rdoGroup.check(R.id.rdoAudio);
			}
		} else {
			// Without position saving, the pic tab is always the start page.
			rdoGroup.check(R.id.rdoPic);
		}
	}

	@Override
	public void onResume() {
		// Checks run at most once per three minutes (180000 ms). checkArticleUpdateTime starts at
		// 0, so the first resume always checks, and the activity test drops the run if the
		// fragment was detached during the 600 ms delay.
		if (System.currentTimeMillis() - checkArticleUpdateTime > 1000 * 60 * 3) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null) {
						// 检查文章更新
						checkArticleUpdate();
					}

				}
			}, 600);

		}
		super.onResume();
	}

	public int getCurrentTab() {
		return viewPager1 != null ? viewPager1.getCurrentItem() : 0;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgAdd: {
			// 发表新文章
			ArticlePageFragment.showPostNewDialog(getActivity());
			break;
		}
		case R.id.btnRefresh: {
			ArticlePageFragment fragment = (ArticlePageFragment) adapter
					.instantiateItem(viewPager1, viewPager1.getCurrentItem());
			if (fragment != null) {
				// Progress is shown and the refresh button hidden while the current page reloads;
				// showWaitingView(false) swaps them back.
				progHeader.setVisibility(View.VISIBLE);
				btnRefresh.setVisibility(View.GONE);
				// 开始刷新数据
				fragment.refresh();
			}
			break;
		}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

	}

	@Override
	public void onDestroy() {
		Log.d("APP", getClass().getSimpleName() + ".onDestroy");
		super.onDestroy();
		// Cancels a check still in flight. The callback also returns early once getActivity() is
		// null.
		if (taskRequestArticleUpdate != null
				&& taskRequestArticleUpdate.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequestArticleUpdate.cancel(true);
		}
	}

	// 上一次检查文章列表更新的时间
	private long checkArticleUpdateTime = 0;
	/**
	 * At most one update check runs at a time, because checkArticleUpdate cancels a running one
	 * before starting another.
	 */
	private AsyncTaskRequestAPI taskRequestArticleUpdate = null;
	/**
	 * Maps a category id to {local last pubtime sent, server value}. It is rebuilt on each parsed
	 * reply and holds at most the current tab's entry, never one for the hot tab.
	 */
	private Map<Integer, Long[]> articleUpdateMap;

	/**
	 * 检查文章更新
	 */
	private void checkArticleUpdate() {
		if (taskRequestArticleUpdate != null
				&& taskRequestArticleUpdate.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequestArticleUpdate.cancel(true);
		}

		taskRequestArticleUpdate = new AsyncTaskRequestAPI(getActivity()
				.getApplicationContext());
		RequestPacket request = new RequestPacket();

		request.api = "/?json=gender/check_article_update_v2";
		if (MyApp.getTicket() != null) {
			request.addArgument("userId", MyApp.getTicket().UserId);
		}
		DBArticle db = DBHelper.getInstance().getDBArticle();
		// The array is read by page index 0 to 3, and only the current page's time is sent.
		long[] lastPubtime = db.getLastPubtime();
		if (isHotFragment()) {
			request.addArgument("articleHotPubtime", lastPubtime[0]);
		} else if (isPicFragment()) {
			request.addArgument("picNewPubtime", lastPubtime[1]);
		} else if (isTextFragment()) {
			request.addArgument("textNewPubtime", lastPubtime[2]);
		} else if (isAudioFragment()) {
			request.addArgument("audioNewPubtime", lastPubtime[3]);
		}

		taskRequestArticleUpdate
				.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
					@Override
					public void OnPostExecute(ResponsePacket response) {
						// The reply can arrive after the fragment has left its activity, so it is
						// dropped then.
						if (getActivity() == null) {
							return;
						}

						// 解析更新结果
						if (response.Error == null
								&& response.ResponseHTML.trim().startsWith("{")) {
							try {
								JSONObject result = new JSONObject(
										response.ResponseHTML.trim());

								articleUpdateMap = new HashMap<Integer, Long[]>();
								// The tab is read again when the reply arrives. The key is that
								// tab's id from categoryIds: 16, 1 or 29.
								if (isHotFragment()) {
									// 最热分类不记录更新
									if (!result.isNull("ArticleHot")) {
									}
								} else if (isPicFragment()) {
									if (!result.isNull("PicNew")) {
										articleUpdateMap.put(
												16,
												new Long[] {
														lastPubtime[1],
														result.getLong("PicNew") });
									}
								} else if (isTextFragment()) {
									if (!result.isNull("TextNew")) {
										articleUpdateMap
												.put(1,
														new Long[] {
																lastPubtime[2],
																result.getLong("TextNew") });
									}
								} else if (isAudioFragment()) {
									if (!result.isNull("AudioNew")) {
										articleUpdateMap
												.put(29,
														new Long[] {
																lastPubtime[3],
																result.getLong("AudioNew") });
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
		taskRequestArticleUpdate.execute(request);
		// The time is stamped when the request starts, not when it answers, so a failed check
		// still waits three minutes before the next one.
		checkArticleUpdateTime = System.currentTimeMillis();
	}

	/**
	 * 判断是否有新文章
	 */
	public boolean hasNewArticle(int categoryId, long lastPubtime) {
		// True only if an entry exists, the local pubtime stored with it is at least lastPubtime,
		// and the server value is positive. For example, with {16: [1000, 5]}, hasNewArticle(16,
		// 900) is true and hasNewArticle(16, 1200) is false.
		if (articleUpdateMap != null) {
			if (articleUpdateMap.containsKey(categoryId)) {
				if (articleUpdateMap.get(categoryId)[0] >= lastPubtime) {
					return articleUpdateMap.get(categoryId)[1] > 0;
				}
			}
		}
		return false;
	}

	protected long getLastPubtime(int pageIndex) {
		// Reads the page fragment at pageIndex. A getLastPosition of Long.MAX_VALUE, or no
		// fragment, gives 0.
		ArticlePageFragment fragment = (ArticlePageFragment) adapter
				.instantiateItem(viewPager1, pageIndex);
		long lastPubtime = 0;
		if (fragment != null) {
			lastPubtime = fragment.getLastPosition();
			if (lastPubtime >= Long.MAX_VALUE) {
				lastPubtime = 0;
			}
		}
		return lastPubtime;
	}

}
