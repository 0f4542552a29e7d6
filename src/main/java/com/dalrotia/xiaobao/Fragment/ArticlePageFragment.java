/*
 * Shows one category's article list in a pull-to-refresh list, with a closable ad pager header, a
 * banner header and a paging footer. showPage picks where the content comes from: an adapter
 * already built, a FragmentCache passed in through newInstance's arguments, or a fresh load. Every
 * load goes through loadData, which cancels any running AsyncTaskLoad and starts a new one. The
 * task reads the local DB for channel loads, and for next-page loads when offline, and otherwise
 * calls the server and saves what it gets into the DB. The shared loadFrom field tells the task's
 * callbacks whether results replace, prepend to or append to articleList. Scrolling near the end
 * loads the page before the last article's Pubtime, and scrolling far enough down shows one
 * interstitial ad.
 */
package com.dalrotia.xiaobao.Fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvatra.AdType;
import com.norvatra.Data;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.dalrotia.xiaobao.AuditArticleActivity;
import com.dalrotia.xiaobao.MyApp;
import com.dalrotia.xiaobao.R;
import com.dalrotia.xiaobao.NorviVexAdActivity;
import com.dalrotia.xiaobao.adapter.ArticleAdapter;
import com.dalrotia.xiaobao.adapter.AudioAdapter;
import com.dalrotia.xiaobao.adapter.PicAdapter;
import com.dalrotia.xiaobao.adapter.TextAdapter;
import com.dalrotia.xiaobao.entity.AdItem;
import com.dalrotia.xiaobao.entity.Article;
import com.dalrotia.xiaobao.entity.FragmentCache;
import com.dalrotia.xiaobao.entity.ResponseError;
import com.dalrotia.xiaobao.sqlite.DBArticle;
import com.dalrotia.xiaobao.sqlite.DBHelper;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponseHandler;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.trans.ServerException;
import com.dalrotia.xiaobao.trans.TransServer;
import com.dalrotia.xiaobao.util.AdUtils;
import com.dalrotia.xiaobao.util.ApiUtils;
import com.dalrotia.xiaobao.util.AppDownloader;
import com.dalrotia.xiaobao.util.NetworkUtil;
import com.dalrotia.xiaobao.util.StringUtils;
import com.dalrotia.xiaobao.util.Utility;
import com.dalrotia.xiaobao.view.AutoScrollViewPager;

import java.util.ArrayList;
import java.util.List;

public class ArticlePageFragment extends Fragment implements View.OnClickListener {

	/**
	 * Row limit for each DB page read. onFooterRefresh also uses it: the login prompt and pop
	 * animation only fire while the adapter holds at most PAGE_SIZE + 1 rows.
	 */
	private static final int PAGE_SIZE = 200;

	/**
	 * Origin of the current load, stored in loadFrom. REFRESH is a pull-down or a retry, CHANNEL
	 * is the first show of the page, MORE is the next page from the footer, and CLICK is
	 * refresh(long).
	 */
	private static final int LOAD_FROM_REFRESH = 0;
	private static final int LOAD_FROM_CHANNEL = 1;
	private static final int LOAD_FROM_MORE = 2;
	private static final int LOAD_FROM_CLICK = 3;

	private static long checkArticleUpdateTime = 0L;

	private int categoryId;
	private FragmentCache fragmentCache;

	private TextView labRefreshCount;

	private PullToRefreshListView pullToRefreshListView;

	private LinearLayout pnlEmpty;
	private LinearLayout pnlOffline;
	private LinearLayout pnlWaiting;
	private RelativeLayout bannercontainer;
	private LinearLayout pnlbanner;
	public ListView listView;

	private TextView labRefreshOk;
	private AutoScrollViewPager viewPager1;
	private View footerWaiting = null;

	private ArticlePageStatusListener onStatusChanged;
	private LayoutInflater inflater;

	/**
	 * Built lazily by bindList or showPage, with the adapter class chosen by categoryId. Non-null
	 * means the list has been bound at least once, and it also gates footer paging.
	 */
	private ArticleAdapter adapter;
	private NorviVexADAdapter adAdapter;

	private List<Article> articleList = new ArrayList<Article>();
	/**
	 * Reset to true when each task starts. It becomes false when a next page comes back empty or a
	 * load reports no data, which stops onScroll from paging further.
	 */
	private boolean hasMore = true;
	private int fontSize = 18;

	/**
	 * Absolute list position, header rows included, taken when scrolling goes idle. Every load
	 * resets it to 0, except a channel load with a saved position, which uses the stored one.
	 */
	private int lastPosition = 0;
	/**
	 * Written on the UI thread before each load and read by the running task and its callbacks, so
	 * a new load started mid-task changes how the old task's results are merged.
	 */
	private int loadFrom = LOAD_FROM_CHANNEL;

	private long pubtime = Long.MAX_VALUE;
	private boolean closed = false;
	/**
	 * Kept so loadData can cancel a task that is still running before it starts the next one.
	 */
	private AsyncTaskLoad taskLoadData;

	private View pnlHeader;
	private View pnlHeaderBanner;
	private List<AdItem> listAd;

	// Pubtime of the newest article before a refresh; shared across load tasks
	private long lastPubtime = 0;

	/**
	 * The two argument keys must match the ones onCreate reads back.
	 */
	public static ArticlePageFragment newInstance(int categoryId,
			FragmentCache fragmentCache) {
		ArticlePageFragment fragment = new ArticlePageFragment();
		Bundle args = new Bundle();
		args.putInt("CategoryId", categoryId);
		args.putSerializable("Data", fragmentCache);
		fragment.setArguments(args);
		return fragment;
	}

	public ArticlePageFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Ad list snapshot taken once per fragment. showPage and the pager click listener read
		// this reference, not MyApp.
		listAd = MyApp.getNorviVexAdList();
		if (getArguments() == null) {

		} else {
			categoryId = getArguments().getInt("CategoryId");
			fragmentCache = (FragmentCache) getArguments().getSerializable(
					"Data");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		this.inflater = inflater;
		View view = inflater.inflate(R.layout.article_page, container, false);

		initView(view);
		return view;
	}

	public void backToTop() {
		if (listView != null) {
			listView.setSelection(0);
		}
	}

	/** 基础初始化 */
	protected void initView(View view) {
		labRefreshOk = (TextView) view.findViewById(R.id.labRefreshOk);

		labRefreshCount = (TextView) view.findViewById(R.id.labRefreshCount);
		labRefreshCount.setOnClickListener(this);
		pnlWaiting = (LinearLayout) view.findViewById(R.id.pnlWaiting);
		pnlWaiting.setVisibility(View.GONE);
		pnlEmpty = (LinearLayout) view.findViewById(R.id.pnlEmpty);
		pnlEmpty.setVisibility(View.GONE);
		pnlOffline = (LinearLayout) view.findViewById(R.id.pnlOffline);
		pnlOffline.setVisibility(View.GONE);
		pnlEmpty.setOnClickListener(this);
		pnlOffline.setOnClickListener(this);
		pullToRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.main_refresh_list);
		pullToRefreshListView.setVisibility(View.GONE);
		// A pull-down gesture runs preLoadData(false), a LOAD_FROM_REFRESH load of articles newer
		// than the newest one shown.
		pullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						preLoadData(false);
					}
				});

		pullToRefreshListView.onRefreshComplete();
		listView = pullToRefreshListView.getRefreshableView();

		// Header order matters: the closable ad pager header is added first and the banner header
		// second. Both sit above the articles, so index code subtracts getHeaderViewsCount.
		View pnlHeaderView = LayoutInflater.from(getActivity()).inflate(
				R.layout.list_item_article_header, null);
		bindHeader(pnlHeaderView);
		listView.addHeaderView(pnlHeaderView);
		// The cast requires the parent fragment to be a TabArticleBaseFragment. The closed flag it
		// returns decides whether showPage fills the ad pager.
		closed = ((TabArticleBaseFragment) getParentFragment()).getClosed();
		pnlHeaderBanner = LayoutInflater.from(getActivity()).inflate(
				R.layout.layout_article_header_banner, null);
		bindHeaderBanner();
		listView.addHeaderView(pnlHeaderBanner);

		// Footer spinner shown while a next page loads. Its visibility also guards onScroll
		// against starting a second page load.
		footerWaiting = getActivity().getLayoutInflater().inflate(
				R.layout.list_item_refresh_footer, null);
		footerWaiting.setVisibility(View.GONE);
		listView.addFooterView(footerWaiting);

		// Records the touch Y on down and up for onScrollStateChanged. Returning false leaves the
		// touch for the list to scroll.
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				// 按下
				case MotionEvent.ACTION_DOWN:
					lastY = event.getY();
					currentY = event.getY();
					break;
				// 抬起
				case MotionEvent.ACTION_UP:
					currentY = event.getY();
					break;

				}

				return false; // 返回false
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					final int visibleItemCount, int totalItemCount) {

				// The interstitial fires once the first visible index passes the visible count
				// plus one. For example, with 6 rows visible it fires when index 8 becomes the
				// first visible row.
				if ((firstVisibleItem > 1 + visibleItemCount)) {
					if (MyApp.showInterteristalAd() && !isShowing) {
						showAd();
					}
				}
				// Paging needs a bound adapter, more pages expected, no page already loading
				// (footer hidden) and at least one visible row.
				if (null != adapter && hasMore
						&& footerWaiting.getVisibility() == View.GONE
						&& visibleItemCount >= 1) {
					int lastItemPosition = firstVisibleItem + visibleItemCount;
					// Paging starts once the last visible row is five or fewer before the end, so a
					// fast fling that jumps past this row still triggers it.
					if (lastItemPosition >= (totalItemCount - 5)) {
						// 接近底部时加载下一页
						onFooterRefresh(footerWaiting);
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only an idle scroll records the position, so flings don't keep overwriting it.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					lastPosition = listView.getFirstVisiblePosition();
				}
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					if (currentY > lastY) {
					} else if (currentY < lastY) {
					}
				}
			}

		});
	}

	private float currentY = 0;
	private float lastY = 0;

	/**
	 * Set to true in showAd and never reset in this class, so each fragment instance shows at most
	 * one interstitial.
	 */
	private boolean isShowing = false;

	/**
	 * Splits the MyApp string on commas and reads fields 8, 12 and 15 as on/off flags. The check
	 * runs 100 ms later on the Handler of the calling thread, the UI thread here.
	 */
	private void showAd() {
		isShowing = true;
		final String[] gdtStr = MyApp.getShowGDTAD().split(",");
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Keeps the stored platform if its own flag is on, otherwise falls back to the
				// others in a fixed order, or to -1, which shows nothing. For example, stored 343
				// with field 8 "0" and field 12 "1" becomes 434, the WDJ interstitial.
				int adPlatform = MyApp.getAdPlatform();
				if (adPlatform == 333) {
					if (!"true".equals(gdtStr[15])) {
						if ("1".equals(gdtStr[8])) {
							adPlatform = 343;
						} else if ("1".equals(gdtStr[12])) {
							adPlatform = 434;
						} else {
							adPlatform = -1;
						}
					}
				} else if (adPlatform == 343) {
					if (!"1".equals(gdtStr[8])) {
						if ("1".equals(gdtStr[12])) {
							adPlatform = 434;
						} else if ("true".equals(gdtStr[15])) {
							adPlatform = 333;
						} else {
							adPlatform = -1;
						}
					}
				} else if (adPlatform == 434) {
					if (!"1".equals(gdtStr[12])) {
						if ("true".equals(gdtStr[15])) {
							adPlatform = 333;
						} else if ("1".equals(gdtStr[8])) {
							adPlatform = 343;
						} else {
							adPlatform = -1;
						}
					}
				}
				// 343 maps to the GDT call, 434 to WDJ and 333 to Baidu. Any other value, -1
				// included, shows no ad.
				switch (adPlatform) {
				case 343:
					AdUtils.showGdtInterstitialAd(getActivity(), "YOUR_GDT_INTERSTITIAL_ID");
					break;
				case 434:
					AdUtils.showWdjInterteristal(getActivity(), "YOUR_WDJ_INTERSTITIAL_ID");
					break;
				case 333:
					AdUtils.showBaiduInterteristal(getActivity(), "YOUR_BAIDU_INTERSTITIAL_ID");
					break;
				}

			}
		}, 100);

	}

	private void bindHeader1(View view) {
		LinearLayout btnPost = (LinearLayout) view.findViewById(R.id.btnPost);
		btnPost.setOnClickListener(this);
		LinearLayout btnAudit = (LinearLayout) view.findViewById(R.id.btnAudit);
		btnAudit.setOnClickListener(this);
	}

	private void bindHeader(View pnlHeaderView) {
		ImageView imgClose = (ImageView) pnlHeaderView.findViewById(R.id.imgClose);
		imgClose.setOnClickListener(this);

		viewPager1 = (AutoScrollViewPager) pnlHeaderView.findViewById(R.id.viewPager1);
		pnlHeader = pnlHeaderView.findViewById(R.id.pnlHeader);
		pnlHeader.setVisibility(View.GONE);
	}

	/**
	 * Both the banner panel and its header stay hidden until loadBannerAd finds an ID for the
	 * current banner type.
	 */
	private void bindHeaderBanner() {
		pnlbanner = (LinearLayout) pnlHeaderBanner.findViewById(R.id.pnlBanner);
		pnlbanner.setVisibility(View.GONE);
		bannercontainer = (RelativeLayout) pnlHeaderBanner.findViewById(R.id.bannercontainer);
		pnlHeaderBanner.setVisibility(View.GONE);
	}

	/**
	 * Does nothing when MyApp reports the channel as shielded, or before initView has bound the
	 * container.
	 */
	private void loadBannerAd() {
		if (MyApp.isChannelShield()) {
			return;
		}
		if (null == bannercontainer) {
			return;
		}

		String gdt_id = "";
		String baidu_id = "";
		String wdj_id = "";
		// Only categories 1, 16, 29, 30 and 32 get banner IDs. Any other category keeps empty IDs,
		// so every banner case below hides the panel.
		switch (categoryId) {
		case 1: // text
			gdt_id = "YOUR_GDT_BANNER_ID_TEXT";
			baidu_id = "YOUR_BAIDU_BANNER_ID_TEXT";
			wdj_id = "YOUR_WDJ_BANNER_ID_TEXT";
			break;
		case 16: // pic
			gdt_id = "YOUR_GDT_BANNER_ID_PIC";
			baidu_id = "YOUR_BAIDU_BANNER_ID_PIC";
			wdj_id = "YOUR_WDJ_BANNER_ID_PIC";
			break;
		case 29: // audio
			gdt_id = "YOUR_GDT_BANNER_ID_AUDIO";
			baidu_id = "YOUR_BAIDU_BANNER_ID_AUDIO";
			wdj_id = "YOUR_WDJ_BANNER_ID_AUDIO";
			break;
		case 30: // hot
			gdt_id = "YOUR_GDT_BANNER_ID_HOT";
			baidu_id = "YOUR_BAIDU_BANNER_ID_HOT";
			wdj_id = "YOUR_WDJ_BANNER_ID_HOT";
			break;
		case 32: // essence
			gdt_id = "YOUR_GDT_BANNER_ID_ESSENCE";
			baidu_id = "YOUR_BAIDU_BANNER_ID_ESSENCE";
			wdj_id = "YOUR_WDJ_BANNER_ID_ESSENCE";
			break;
		default:
			break;
		}

		// Types 1, 2 and 3 pick the GDT, WDJ and Baidu banners. Type 0 is served by the ad pager
		// in showPage instead, and other types show nothing.
		switch (MyApp.getCurBannerType()) {
		case 1:

			if (TextUtils.isEmpty(gdt_id)) {
				pnlbanner.setVisibility(View.GONE);
				break;
			}
			pnlbanner.setVisibility(View.VISIBLE);
			pnlHeaderBanner.setVisibility(View.VISIBLE);
			AdUtils.showGDTBannerAd(getActivity(), bannercontainer,gdt_id);
			break;
		case 2:
			if (TextUtils.isEmpty(wdj_id)) {
				pnlbanner.setVisibility(View.GONE);
				break;
			}
			pnlbanner.setVisibility(View.VISIBLE);
			pnlHeaderBanner.setVisibility(View.VISIBLE);
			AdUtils.showWDJBannerAd(getActivity(), bannercontainer,wdj_id);
			break;
		case 3:

			if (TextUtils.isEmpty(baidu_id)) {
				pnlbanner.setVisibility(View.GONE);
				break;
			}
			pnlbanner.setVisibility(View.VISIBLE);
			pnlHeaderBanner.setVisibility(View.VISIBLE);
			AdUtils.showBaiduBannerAd(getActivity(), bannercontainer,baidu_id);
			break;
		default:
			break;
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Log.d("APP", "PicPageFragment#" + categoryId + ".onActivityCreated");

		// Font modes 0, 1 and 2 map to sizes 16, 18 and 22. Any other mode keeps the current
		// fontSize, which defaults to 18.
		switch (MyApp.getFontMode()) {
		case 0:
			fontSize = 16;
			break;
		case 1:
			fontSize = 18;
			break;
		case 2:
			fontSize = 22;
			break;
		default:
			break;
		}
	}

	/**
	 * Needs onCreateView to have run (inflater set), because the pager adapter inflates its pages
	 * with it. Auto-scroll starts only when there is more than one ad to rotate.
	 */
	private void bindNorviVexAd(List<AdItem> list) {
		if (null != list && list.size() > 0 && null != inflater) {
			pnlHeader.setVisibility(View.VISIBLE);
			adAdapter = new NorviVexADAdapter(list);
			viewPager1.setAdapter(adAdapter);

			if (list.size() > 1) {
				viewPager1.startAutoScroll();
			}
		}
	}

	/**
	 * Entry point when the page becomes visible. It also clears the image loader's memory cache
	 * and, after choosing the list content, tries the banner ad.
	 */
	public void showPage(boolean isClosed) {
		closed = isClosed;
		ImageLoader.getInstance().clearMemoryCache();

		// The ad pager is filled only when the user hasn't closed it and the banner type is 0.
		if (!closed && MyApp.getCurBannerType() == 0) {
			if (null != listAd && listAd.size() > 0) {
				bindNorviVexAd(listAd);
			} else {
				if (pnlHeader != null) {
					pnlHeader.setVisibility(View.GONE);
				}
			}
		}

		// A null pnlWaiting means the view isn't created yet, so only the banner step below runs.
		if (pnlWaiting != null && getActivity() != null) {
			if (null != adapter) {
				// An adapter built earlier but detached from a recreated list is reattached, and
				// the cache position wins over lastPosition.
				if (null == listView.getAdapter()) {
					listView.setAdapter(adapter);
					adapter.setFontSize(fontSize);
					pnlWaiting.setVisibility(View.GONE);
					pnlEmpty.setVisibility(View.GONE);
					pnlOffline.setVisibility(View.GONE);
					pullToRefreshListView.setVisibility(View.VISIBLE);
					listView.setAdapter(adapter);
					if (fragmentCache != null) {
						listView.setSelectionFromTop(fragmentCache.position,
								fragmentCache.top);
					} else {
						if (lastPosition > 0) {
							listView.setSelection(lastPosition);
						}
					}
				}
			} else if (fragmentCache != null) {
				// No adapter yet but cached articles exist: the cached list is bound directly and
				// no load is started.
				Utility.println("showPage from cache,position="
						+ fragmentCache.position);

				articleList = fragmentCache.articleList;
				if (MyApp.isTextCategory(categoryId)) {
					adapter = new TextAdapter(getActivity(), articleList);
				} else if (MyApp.isPicCategory(categoryId)) {
					adapter = new PicAdapter(getActivity(), articleList);
				} else if (MyApp.isAudioCategory(categoryId)) {
					adapter = new AudioAdapter(getActivity(), articleList);
				} else if (MyApp.isHotCategory(categoryId)) {
					adapter = new ArticleAdapter(getActivity(), articleList);
				} else if (MyApp.isEssenceCategory(categoryId)) {
					adapter = new ArticleAdapter(getActivity(), articleList);
				}

				adapter.setFontSize(fontSize);
				listView.setAdapter(adapter);
				pnlWaiting.setVisibility(View.GONE);
				pnlEmpty.setVisibility(View.GONE);
				pnlOffline.setVisibility(View.GONE);
				pullToRefreshListView.setVisibility(View.VISIBLE);
				listView.setSelectionFromTop(fragmentCache.position,
						fragmentCache.top);
			} else {
				// Nothing cached: the spinner shows while a channel load runs, which may resume
				// from the saved position.
				pnlWaiting.setVisibility(View.VISIBLE);
				pnlEmpty.setVisibility(View.GONE);
				pnlOffline.setVisibility(View.GONE);
				pullToRefreshListView.setVisibility(View.GONE);

				loadFrom = LOAD_FROM_CHANNEL;
				preLoadData(true);
			}
			// Records this category as the last one opened, only when saving positions is enabled.
			if (MyApp.isEnableSavePosition()) {
				MyApp.setLastCategory(categoryId);
			}
		}

		loadBannerAd();
	}

	/**
	 * Common start for the channel, pull-down and retry loads. The current position is saved
	 * before lastPosition is reset below.
	 */
	private void preLoadData(boolean fromChannel) {
		if (MyApp.isEnableSavePosition()) {
			saveLastPosition();
		}

		pnlOffline.setVisibility(View.GONE);
		pnlEmpty.setVisibility(View.GONE);
		if (fromChannel) {
			loadFrom = LOAD_FROM_CHANNEL;
		} else {
			loadFrom = LOAD_FROM_REFRESH;
		}
		switch (categoryId) {
		case 1:
			MobclickAgent.onEvent(getActivity(), "TextNew");
			break;
		case 16:
			MobclickAgent.onEvent(getActivity(), "PicNew");
			break;
		case 29:
			MobclickAgent.onEvent(getActivity(), "AudioNew");
			break;
		case 30:
			MobclickAgent.onEvent(getActivity(), "ArticleHot");
			break;
		case 32:
			MobclickAgent.onEvent(getActivity(), "ArticleEssence");
			break;
		default:
			break;
		}

		// A channel load with position saving turns the stored time into beforeDate. Every other
		// case asks for the newest data with both bounds 0.
		if (fromChannel && MyApp.isEnableSavePosition()) {
			long[] lastTimeAndPostion = MyApp.getLastPosition(categoryId);
			lastPosition = (int) lastTimeAndPostion[1];
			Log.d("APP", "load from channel lastPosition=" + lastPosition
					+ ",categoryId=" + categoryId);
			loadData(0, lastTimeAndPostion[0]);
		} else {// 否则直接加载最新的数据
			lastPosition = 0;
			loadData(0, 0);
		}

	}

	public void refresh() {
		if (null != listView) {
			preLoadData(false);
		}
	}

	/**
	 * Load of articles newer than afterDate. Its result count is shown by the refresh banner, and
	 * the list jumps to the top.
	 */
	public void refresh(long afterDate) {
		loadFrom = LOAD_FROM_CLICK;
		lastPosition = 0;
		loadData(afterDate, 0);
	}

	@Override
	public void onPause() {
		if (MyApp.isEnableSavePosition()) {
			saveLastPosition();
		}
		super.onPause();
	}

	/**
	 * With no articles nothing is written, so an earlier saved position stays.
	 */
	private void saveLastPosition() {
		if (articleList != null && articleList.size() > 0) {
			// Subtracting the header views (the pull-to-refresh header, the closable ad pager and
			// the banner) maps the first visible list row to an index in articleList; the result is
			// clamped to 0..size-1, e.g. first visible row 5 gives article index 2.
			int position = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
			if (position < 0)
				position = 0;
			if (position >= articleList.size())
				position = articleList.size() - 1;
			// Stores one millisecond past the article's Pubtime together with the raw list
			// position. preLoadData reads these back as the beforeDate and the lastPosition.
			MyApp.setLastPosition(categoryId, articleList.get(position).Pubtime
					.getTime() + 1, listView.getFirstVisiblePosition());
		}
	}

	/**
	 * Only one task runs at a time: a running task is cancelled before the new one is created.
	 * Because the constructor reads loadFrom, callers must set it first.
	 */
	private void loadData(long afterDate, long beforeDate) {

		if (taskLoadData != null
				&& taskLoadData.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskLoadData.cancel(true);
		}
		taskLoadData = new AsyncTaskLoad(afterDate, beforeDate);
		taskLoadData.executeExt();
	}

	/**
	 * With articles present, the list first passes through three MyApp helpers, then an existing
	 * adapter is refreshed or a new one is built. An empty list only shows the empty panel.
	 */
	private void bindList() {

		if (articleList.size() > 0) {
			pullToRefreshListView.setVisibility(View.VISIBLE);
			pnlEmpty.setVisibility(View.GONE);

			MyApp.interWXAttention(articleList, categoryId);
			MyApp.interSubjectRecomment(articleList, categoryId, getActivity());
			MyApp.interCutAd(articleList);
			if (adapter != null) {
				adapter.setFontSize(fontSize);
				adapter.notifyDataSetChanged();
			} else {

				// The classes match showPage's choice by category. Here 1, 16, 29 and 30 are
				// tested by id, and essence through MyApp.
				if (categoryId == 16) {
					adapter = new PicAdapter(getActivity(), articleList);
				} else if (categoryId == 1) {
					adapter = new TextAdapter(getActivity(), articleList);
				} else if (categoryId == 29) {
					adapter = new AudioAdapter(getActivity(), articleList);
				} else if (categoryId == 30) {
					adapter = new ArticleAdapter(getActivity(), articleList);
				} else if (MyApp.isEssenceCategory(categoryId)) {
					adapter = new ArticleAdapter(getActivity(), articleList);
				}

				adapter.setFontSize(fontSize);
				listView.setAdapter(adapter);
			}
		} else {
			pnlEmpty.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Tapping the empty or offline panel retries as a refresh load, with the spinner shown.
		case R.id.pnlEmpty:
		case R.id.pnlOffline:
			pnlWaiting.setVisibility(View.VISIBLE);
			preLoadData(false);
			break;
		// Closing the pager is stored in the parent, so the other pages stop showing it too.
		case R.id.imgClose: {
			pnlHeader.setVisibility(View.GONE);
			((TabArticleBaseFragment) getParentFragment()).setClosed(true);
			break;
		}
		// Posting and auditing both need a login ticket. Without one the user gets a toast and the
		// listener is asked to start a login.
		case R.id.btnPost:
			if (MyApp.getTicket() != null) {
				showPostNewDialog(getActivity());
			} else {
				Utility.showToast(getActivity().getApplicationContext(),
						R.string.alert_please_login, Toast.LENGTH_SHORT);
				if (onStatusChanged != null) {
					onStatusChanged.onPageRequestLogin();
				}

			}
			break;
		case R.id.btnAudit: {
			if (MyApp.getTicket() != null) {

				Intent Intent = new Intent(getActivity(),
						AuditArticleActivity.class);
				startActivity(Intent);
			} else {
				Utility.showToast(getActivity().getApplicationContext(),
						R.string.alert_please_login, Toast.LENGTH_SHORT);
				if (onStatusChanged != null) {
					onStatusChanged.onPageRequestLogin();
				}
			}
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Loads the page before the last row's Pubtime. For example, a last row at 10:00:00 asks for
	 * articles published before that time. The footer stays visible until the task reports back.
	 */
	protected void onFooterRefresh(View view) {
		if (adapter != null && adapter.getCount() > 0 && hasMore) {
			loadFrom = LOAD_FROM_MORE;
			lastPosition = 0;
			view.setVisibility(View.VISIBLE);
			Article lastItem = adapter.getItem(adapter.getCount() - 1);

			Utility.println("load next page from "
					+ StringUtils.formatDateTime(lastItem.Pubtime,
							"yyyy-MM-dd HH:mm:ss"));
			loadData(0, lastItem.Pubtime.getTime());
			// The login prompt and pop animation only run while the list is still at most
			// PAGE_SIZE + 1 rows long.
			if (adapter.getCount() <= PAGE_SIZE + 1) {
				if (MyApp.getTicket() == null) {
					alertLogin();
				}
				if (null != onStatusChanged) {
					onStatusChanged.onPlayPopAnim();
				}
			}
		}
	}

	/**
	 * Asks the listener for the login dialog when it has never been shown, or at least three days
	 * ago. The product 3*24*60*60*1000 is 259,200,000 ms, which fits in an int.
	 */
	private void alertLogin() {
		final long lastAlertLoginTime = MyApp.getLastAlertLoginTime();
		if (lastAlertLoginTime <= 0
				|| (System.currentTimeMillis() - lastAlertLoginTime) >= 3 * 24 * 60 * 60 * 1000) {
			if (onStatusChanged != null) {
				onStatusChanged.onShowLoginDialog();
			}
		}

	}

	/**
	 * Static so it can be called without an instance. The dialog is cancelable by the back key and
	 * by a touch outside it.
	 */
	public static void showPostNewDialog(Context context) {
		PostNewDialog postNewDialog = new PostNewDialog(context,
				R.style.MyDialog);
		postNewDialog.setCancelable(true);
		postNewDialog.setCanceledOnTouchOutside(true);

		postNewDialog.show();
		// The width is set after show so the dialog's own sizing doesn't override it. It is the
		// display width less the pixel value returned for 40 dp, with the height wrapping the
		// content.
		postNewDialog.getWindow().setLayout(
				postNewDialog.getWindow().getWindowManager()
						.getDefaultDisplay().getWidth()
						- Utility.dip2px(context, 40), ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void onDestroyView() {
		Log.d("APP", "ArticlePageFragment#" + categoryId + ".onDestroyView");
		// Hands the article list to the listener before the list view goes away, while getChildAt
		// can still report the top offset.
		saveArticlesToCache();
		super.onDestroyView();
	}

	/**
	 * Passes categoryId, the list, lastPosition and the pixel top of the first visible child, or 0
	 * if none, to the listener. Nothing is passed when the list is empty or no listener is
	 * attached.
	 */
	private void saveArticlesToCache() {
		if (onStatusChanged != null && articleList.size() > 0) {
			View v = listView.getChildAt(0);
			int top = (v == null) ? 0 : v.getTop();
			onStatusChanged.onPageStateSaveing(categoryId, articleList,
					lastPosition, top);

		}
	}

	@Override
	public void onDestroy() {
		// Lets the adapter release its resources and drops the listener, so no callback reaches a
		// destroyed fragment.
		if (adapter != null) {
			adapter.onDestroy();
		}
		onStatusChanged = null;
		super.onDestroy();
	}

	/**
	 * Returns the Pubtime of the first visible article, with header rows subtracted and the index
	 * clamped into the list. It returns Long.MAX_VALUE when the list is empty.
	 */
	public long getLastPosition() {
		long lastTime = Long.MAX_VALUE;
		if (articleList != null && articleList.size() > 0) {
			int position = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
			if (position >= articleList.size())
				position = articleList.size() - 1;
			if (position < 0)
				position = 0;
			lastTime = articleList.get(position).Pubtime.getTime();
		}
		return lastTime;
	}

	/**
	 * Zero or fewer new articles shows the "no update" text. Otherwise the text is formatted with
	 * the count.
	 */
	private void playRefreshOkAmin(int count) {

		labRefreshOk.setVisibility(View.VISIBLE);
		if (count <= 0) {
			labRefreshOk.setText(R.string.news_refresh_no);
		} else {
			labRefreshOk.setText(getString(R.string.news_refresh_yes, count));
		}

		// Fades from 0.9 to fully transparent over 5 seconds, and the end listener hides the label
		// so it takes no space.
		final AlphaAnimation alphaAnimation = new AlphaAnimation(0.9f, 0f);
		alphaAnimation.setDuration(5000);
		alphaAnimation.setFillAfter(false);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				labRefreshOk.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		labRefreshOk.startAnimation(alphaAnimation);
	}

	@Override
	public void onAttach(Activity activity) {
		// Only an activity that implements ArticlePageStatusListener gets callbacks. All callback
		// sites check for null.
		if (activity != null && activity instanceof ArticlePageStatusListener) {
			onStatusChanged = (ArticlePageStatusListener) activity;
		}
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		onStatusChanged = null;
		super.onDetach();
	}

	/**
	 * Loads one page. Network results reach the UI through publishProgress and onProgressUpdate,
	 * while DB results come back in onPostExecute. The result array holds the article list or
	 * null, then an error message or null.
	 */
	class AsyncTaskLoad extends
			com.dalrotia.xiaobao.util.AsyncTask<Void, List<Article>, Object[]> {
		private long afterDate;
		private long beforeDate;
		private int refreshCount = 0;

		public AsyncTaskLoad(long afterDate, long beforeDate) {
			this.afterDate = afterDate;
			this.beforeDate = beforeDate;

			// lastPubtime is captured here, on the UI thread before the task runs, because the
			// adapter is read from the main thread; it is later used to count how many returned
			// articles are new. It is the newest shown article's: the hot list is not in time order.
			if (loadFrom == LOAD_FROM_REFRESH || loadFrom == LOAD_FROM_CLICK) {
				if (adapter != null && adapter.getCount() > 0) {
					lastPubtime = adapter.getItem(0).Pubtime.getTime();
					for (int i = 1; i < adapter.getCount(); i++) {
						lastPubtime = Math.max(lastPubtime, adapter.getItem(i).Pubtime.getTime());
					}
				}
			}
		}

		@Override
		protected void onPreExecute() {
			// Every load starts by assuming more pages exist and tells the listener that loading
			// has begun.
			hasMore = true;
			if (onStatusChanged != null) {
				onStatusChanged.onPageLoading(categoryId, true);
			}
		}

		@Override
		protected Object[] doInBackground(Void... params) {
			// A detached fragment returns null. onPostExecute then does nothing because
			// getActivity is also null.
			if (getActivity() == null) {
				return null;
			}
			String error = null;
			boolean fromNetwork = false;
			Log.d("APP", "AsyncTaskLoad beforeDate=" + beforeDate);
			List<Article> result = null;
			DBArticle db = DBHelper.getInstance().getDBArticle();

			// && binds tighter than ||, so the DB is read for every channel load, but for a
			// next-page load only when there is no network.
			if (loadFrom == LOAD_FROM_CHANNEL || (loadFrom == LOAD_FROM_MORE)
					&& !NetworkUtil.isNetworkConnected(getActivity())) {
				result = db.getList(categoryId, beforeDate, PAGE_SIZE);
				Log.d("APP",
						"AsyncTaskLoadFromCache from db categoryId=" + categoryId
								+ " result.size=" + result.size());
			}

			// Reaching the server needs a missing or empty DB result, so a channel load with
			// nothing cached falls through to the network.
			if (result == null || result.size() == 0) {

				final RequestPacket request = new RequestPacket();
				// Hot and essence share the hot endpoint. Only essence sends its categoryId, and
				// only a pull-down refresh allows random ordering.
				if (MyApp.isHotCategory(categoryId)
						|| MyApp.isEssenceCategory(categoryId)) {
					request.api = "/?json=gender/category_article_list_hot_v2";
					if (MyApp.isEssenceCategory(categoryId)) {
						request.addArgument("categoryId", categoryId);
					}
					if (loadFrom == LOAD_FROM_REFRESH) {
						request.addArgument("allowRandom", 1);
					} else {
						request.addArgument("allowRandom", 0);
					}
				} else {
					request.api = "/?json=gender/category_article_list_new_v2";
					request.addArgument("categoryId", categoryId);
				}

				// A refresh replaces afterDate with the newest shown Pubtime, so only newer
				// articles are asked for. A click load keeps its caller's afterDate, and a
				// next-page load sends beforeDate instead.
				if (loadFrom != LOAD_FROM_MORE) {
					if (loadFrom == LOAD_FROM_REFRESH) {
						afterDate = lastPubtime;
					}

					request.addArgument("afterDate", afterDate);
				} else {
					request.addArgument("beforeDate", beforeDate);
				}

				final ResponsePacket response = new ResponsePacket();
				TransServer server = new TransServer(MyApp.getWebServerHost());
				ApiUtils.packagingArgument(request);
				fromNetwork = true;
				// The response is read right after request returns, so this code depends on one of
				// these handler methods having run by then.
				server.request(request, new ResponseHandler() {
					@Override
					public void onError(Object source, RequestPacket request,
							Exception ex) {
						response.Error = new ResponseError();
						if (getActivity() != null) {

							// Only the exact ServerException class gets the server message, and
							// every other exception counts as a network error. onPostExecute later
							// tells the cases apart by comparing these message strings.
							if (ex.getClass().equals(ServerException.class)) {
								response.Error.Code = R.string.alert_ServerErr;
								response.Error.Message = getString(R.string.alert_ServerErr);
							} else {
								response.Error.Code = R.string.alert_NetWorkErr;
								response.Error.Message = getString(R.string.alert_NetWorkErr);
							}
						}

					}

					@Override
					public void onReceive(Object source, RequestPacket request,
							String responseHtml) {
						response.Error = ResponseError.parseJson(responseHtml);
						if (response.Error == null) {
							response.ResponseHTML = responseHtml;
						}
					}
				});

				if (getActivity() == null) {
					return new Object[] { null, error };
				}

				// The server's text counts as an article list only if it starts with "[". Any
				// other text is reported as a network error.
				if (response.Error == null) {
					if (response.ResponseHTML.startsWith("[")) {
						result = Article.parseJsonArray(response.ResponseHTML);
						if (result != null && result.size() >= 0) {
							for (Article article : result) {
								article.CategoryId = categoryId;
							}
							// The count is taken against lastPubtime before saving, so the refresh
							// banner shows only the truly new articles. The tagged articles are
							// saved to the DB and then sent to the UI.
							refreshCount = getRefreshCount(result);
							db.saveList(result);
							publishProgress(result);

						} else {
							error = getString(R.string.news_nodata);
						}
					} else {
						error = getString(R.string.alert_NetWorkErr);
					}
				} else {
					error = response.Error.Message;
				}
			}

			// Network results already went out through publishProgress, so the list slot is null
			// and only the error travels on. This stops onPostExecute from adding them a second
			// time.
			if (!fromNetwork) {
				return new Object[] { result, error };
			} else {
				return new Object[] { null, error };
			}
		}

		@Override
		protected void onProgressUpdate(List<Article>... values) {
			Log.d("APP", "ArticlePageFragment.onProgressUpdate:"
					+ values[0].size());
			if (getActivity() != null) {
				pnlWaiting.setVisibility(View.GONE);
				if (onStatusChanged != null) {
					onStatusChanged.onPageLoading(categoryId, false);
				}
				pullToRefreshListView.onRefreshComplete();
				footerWaiting.setVisibility(View.GONE);

				// Non-paging loads put results at the top. A batch of 10 or more replaces the
				// list; for example 3 new articles are prepended while 12 replace everything.
				// Pages are appended at the end.
				if (loadFrom != LOAD_FROM_MORE) {
					if (values[0].size() >= 10) {
						articleList.clear();
					}
					articleList.addAll(0, values[0]);
				} else {
					articleList.addAll(values[0]);
				}
				// An empty next page is the last: paging stops until the next load.
				hasMore = loadFrom != LOAD_FROM_MORE || values[0].size() > 0;
				bindList();

				if ((loadFrom == LOAD_FROM_REFRESH || loadFrom == LOAD_FROM_CHANNEL)
						&& onStatusChanged != null) {
				}

				if (loadFrom == LOAD_FROM_REFRESH || loadFrom == LOAD_FROM_CLICK) {
					playRefreshOkAmin(refreshCount);
				}

				// Only non-paging loads jump to the top. A next page keeps the reading position.
				if (loadFrom != LOAD_FROM_MORE) {
					listView.setSelection(0);
				}
			}
		}

		@Override
		protected void onPostExecute(Object[] objs) {
			Log.d("APP",
					"ArticlePageFragment.onPostExecute:loadFrom="
							+ loadFrom);
			if (getActivity() != null) {
				pnlWaiting.setVisibility(View.GONE);
				if (onStatusChanged != null) {
					onStatusChanged.onPageLoading(categoryId, false);
				}
				List<Article> result = (List<Article>) objs[0];
				String error = (String) objs[1];
				pullToRefreshListView.onRefreshComplete();
				footerWaiting.setVisibility(View.GONE);

				// Both null means a network load that already went through onProgressUpdate, so
				// nothing more happens.
				if (result != null || error != null) {
					if (error == null && result != null) {
						if (result.size() > 0) {
							// DB results replace the list on refresh and channel loads and are
							// appended for a next page. The click case has no break because it is
							// last.
							if (loadFrom == LOAD_FROM_REFRESH
									|| loadFrom == LOAD_FROM_CHANNEL) {
								articleList.clear();
							}
							articleList.addAll(result);
							bindList();

							switch (loadFrom) {
							case LOAD_FROM_REFRESH: {
								listView.setSelection(0);
								break;

							}
							case LOAD_FROM_CHANNEL: {
								listView.setSelection(0);
								Log.d("APP", "categoryId=" + categoryId
										+ ",loadFrom=" + loadFrom
										+ ",lastPosition=" + lastPosition);
								break;
							}
							case LOAD_FROM_CLICK:
								listView.setSelection(0);
							}

						} else {
							if (articleList.size() <= 0) {
								pnlEmpty.setVisibility(View.VISIBLE);
								pnlOffline.setVisibility(View.GONE);
								pullToRefreshListView.setVisibility(View.GONE);
							}
							// An empty DB or server result ends paging. The empty panel shows only
							// if nothing was listed before.
							if (result.size() <= 0) {
								hasMore = false;
							}
						}
					} else if (error != null) {
						// A network error keeps the articles already shown and only shows a toast.
						// With nothing listed it shows the offline panel, whose tap retries.
						if (getString(R.string.alert_NetWorkErr).equals(error)) {
							if (articleList != null && articleList.size() > 0) {

								Utility.showToast(getActivity()
										.getApplicationContext(),
										R.string.alert_NetWorkErr,
										Toast.LENGTH_SHORT);
							} else {
								pnlOffline.setVisibility(View.VISIBLE);
							}
						} else if (getString(R.string.news_nodata).equals(error)) {
							// No data ends paging. For a non-paging load it also swaps the list
							// for the empty panel.
							hasMore = false;
							if (loadFrom != LOAD_FROM_MORE) {
								pnlEmpty.setVisibility(View.VISIBLE);
								pullToRefreshListView.setVisibility(View.GONE);
							}

						} else {
							Utility.showToast(getActivity()
									.getApplicationContext(), error,
									Toast.LENGTH_SHORT);
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println(this + " Canceled");
		}

		/**
		 * Counts articles strictly newer than lastPubtime. For example, with lastPubtime 1000,
		 * times 1200, 1000 and 900 give 1. For channel and next-page loads lastPubtime keeps its
		 * last value, but their count is never shown.
		 */
		private int getRefreshCount(List<Article> list) {
			int result = 0;
			for (Article article : list) {
				if (article.Pubtime.getTime() > lastPubtime) {
					result++;
				}
			}
			return result;
		}
	}

	/**
	 * Pager adapter over the ad list. Each page is inflated fresh with the fragment's inflater,
	 * and the ad item rides on its button tag for the click listener.
	 */
	public class NorviVexADAdapter extends PagerAdapter {

		private List<AdItem> pageData = null;
		private ImageLoader imageLoader = null;

		public NorviVexADAdapter(List<AdItem> pageData) {
			this.pageData = pageData;
			imageLoader = ImageLoader.getInstance();
		}

		@Override
		public int getCount() {
			return pageData.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = getView(container, pageData.get(position));
			container.addView(v);
			return v;
		}

		private View getView(ViewGroup container, AdItem data) {
			View view = inflater.inflate(R.layout.list_item_ad_banner, null);
			ImageView imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
			imageLoader.displayImage(data.Icon, imgIcon,
					MyApp.userIconOptions, MyApp.imageLoadingListener);

			TextView labName = (TextView) view.findViewById(R.id.labName);
			labName.setText(data.Name);
			TextView labAd = (TextView) view.findViewById(R.id.labAd);
			// The ad label is shown unless the Url starts with "xiaobaad", so a missing Url also
			// shows it.
			if (null == data.Url || !data.Url.startsWith("xiaobaad")) {
				labAd.setVisibility(View.VISIBLE);
			} else {
				labAd.setVisibility(View.GONE);
			}

			TextView labIntro = (TextView) view.findViewById(R.id.labIntro);
			labIntro.setText(data.Intro);

			Button btnDownload = (Button) view.findViewById(R.id.btnDownload);
			btnDownload.setOnClickListener(onClickListener);

			// App items get the download label and other items get the view label.
			if (data.IsApp) {
				btnDownload.setText("下载");
			} else {
				btnDownload.setText("查看");
			}
			btnDownload.setTag(data);

			return view;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the ViewPager rebuild every page after notifyDataSetChanged,
			// instead of keeping the old page views.
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			container.removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == (View) object;
		}

		private View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AdItem item = (AdItem) v.getTag();

				// Hides the pager header if the fragment's ad list is empty, and rebuilds the
				// pages before any navigation.
				if (null == listAd || listAd.size() == 0) {
					pnlHeader.setVisibility(View.GONE);
				}
				adAdapter.notifyDataSetChanged();
				
				// An item without a Url has nothing to open.
				if (null == item.Url) {
					return;
				}
				// Opens the ad screen with the item's Url as the intent data and the whole item as
				// the "item" extra.
				Intent i = new Intent(getActivity(), NorviVexAdActivity.class);
				i.setData(Uri.parse(item.Url));
				i.putExtra("item", item);
				startActivity(i);
			}
		};

	}

	/**
	 * Items that have a Platform go to the Data download call as a native list ad. All others
	 * start an AppDownloader with the trimmed Url and Name, so those two must be non-null.
	 */
	private void downloadAd(AdItem item) {
		if (null != item.Platform) {
			Data.download(getActivity(), item.Name, AdType.NATIVEADLIST);
		} else {
			AppDownloader appDownloader = new AppDownloader(getActivity(),
					item.Url.trim(), item.Name.trim(), item.Icon, item.AdId,
					item.Package);
			appDownloader.download();
		}
	}
}
