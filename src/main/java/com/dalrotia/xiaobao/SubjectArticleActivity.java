/*
 * Shows the article feed for one subject, whose name, banner and icon arrive as intent extras. Two
 * tabs, newest and hottest, each keep their own list, adapter and has-more flag. The checked tab
 * sets `type`, which getAdapter, getHasMore, loadData and onFooterRefresh all read. Loads run
 * through AsyncTaskLoad: a refresh asks the server and falls back to the local article table,
 * while paging only reads the table; results are merged into that tab's list before its adapter is
 * notified. Alongside, the header shows the subject banner, a member strip and an ad area picked
 * by the app's current banner type, and subject details are read from cache or the server to feed
 * sharing.
 */
package com.dalrotia.xiaobao;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.umeng.analytics.MobclickAgent;
import com.dalrotia.xiaobao.adapter.ArticleAdapter;
import com.dalrotia.xiaobao.entity.AdItem;
import com.dalrotia.xiaobao.entity.Article;
import com.dalrotia.xiaobao.entity.Fans;
import com.dalrotia.xiaobao.entity.ResponseError;
import com.dalrotia.xiaobao.entity.Subject;
import com.dalrotia.xiaobao.sqlite.DBArticle;
import com.dalrotia.xiaobao.sqlite.DBHelper;
import com.dalrotia.xiaobao.sqlite.DBSubject;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponseHandler;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.trans.ServerException;
import com.dalrotia.xiaobao.trans.TransServer;
import com.dalrotia.xiaobao.util.AdUtils;
import com.dalrotia.xiaobao.util.ApiUtils;
import com.dalrotia.xiaobao.util.AsyncTask;
import com.dalrotia.xiaobao.util.ShareUtils;
import com.dalrotia.xiaobao.util.StringUtils;
import com.dalrotia.xiaobao.util.Utility;
import com.dalrotia.xiaobao.view.AutoScrollViewPager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SubjectArticleActivity extends BaseActivity implements OnClickListener {
	private static final int TYPE_NEW = 0;
	private static final int TYPE_HOT = 1;
	/**
	 * Page length used for requests, for the database read and for deciding whether another page
	 * exists; a page shorter than this ends paging for its tab.
	 */
	private static final int PAGE_SIZE = 20;
	private List<Article> newList = new ArrayList<Article>();
	private List<Article> hotList = new ArrayList<Article>();
	/**
	 * Both flags start true so the first scroll to the bottom may page. Each load sets them from
	 * the size of the page it got.
	 */
	private boolean newHasMore = true;
	private boolean hotHasMore = true;
	private LayoutInflater inflater;
	private PullToRefreshListView pullToRefreshListView;
	private View pnlHeader;
	private RadioGroup rdoGroup;
	private ProgressBar progHeader;
	private ListView listView;
	private ArticleAdapter newAdapter;
	private ArticleAdapter hotAdapter;
	private ImageView imgBanner;
	private TextView labMembers;
	private ViewFlipper flpMembers;
	private int fontSize = 18;
	/**
	 * Selects which list, adapter and flag the shared helpers use. It changes only in the radio
	 * group listener.
	 */
	private int type = TYPE_NEW;
	/**
	 * Besides showing progress, its visibility guards paging: onScroll starts a new page only
	 * while it is GONE, and every finished load hides it again.
	 */
	private View footerWaiting;
	private LinearLayout pnlEmpty, pnlWaiting;
	private Button btnShare, btnWrite;
	private String subject = null;
	private String banner = null;
	private String icon = null;
	private String intro = null;
	/**
	 * Holds the last CanPostArticle value from the member list response; only 1 makes the write
	 * button visible.
	 */
	private int canPostArticle;
	
	private View pnlAd;
	private View pnlAdHeader;
	/**
	 * Ad list taken from MyApp at creation. The same list object is handed to NorviVexADAdapter,
	 * so removals in its click handler shrink the pager's data too.
	 */
	private List<AdItem> listAd;
	//广告
	private RelativeLayout bannercontainer;
	private LinearLayout pnlbanner;
	private View header;
	private AutoScrollViewPager viewPager;
	private NorviVexADAdapter adAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initView looks up views.
		setContentView(R.layout.subject_article);
		
		subject = this.getIntent().getStringExtra("Subject");
		banner = this.getIntent().getStringExtra("Banner");
		icon = this.getIntent().getStringExtra("Icon");
		// initView runs before any load because loadData touches pnlEmpty and AsyncTaskLoad uses
		// listView. loadBannerAd runs last because bannercontainer, pnlAd and pnlAdHeader are only
		// assigned during initView. Long.MAX_VALUE marks a first-page load, and true makes it ask
		// the server.
		listAd= MyApp.getNorviVexAdList();
		initView();
		loadData(Long.MAX_VALUE,true);
		loadMembers();
		requestSubject();
		loadBannerAd();
	}
	
	/**
	 * 加载BannerAd
	 */
	private void loadBannerAd() {		
		//是否在当前渠道展示广告
		if(!MyApp.isChannelShield()){
			// bannercontainer is assigned in initHeader, so this check only passes after initView
			// has run.
			if(bannercontainer!=null){
				String[] gdtStr = MyApp.getShowGDTAD().split(",");
				
				int adPlatform = MyApp.getAdPlatform();
				
				if(adPlatform==333){
					if (!"true".equals(gdtStr[15])) {
						if ("1".equals(gdtStr[7])) {
							adPlatform = 343;
						} else if("1".equals(gdtStr[11])){
							adPlatform = 434;
						}else {
							adPlatform = -1;
						}
					}
				}else if(adPlatform==343){
					if (!"1".equals(gdtStr[7])) {
						if ("1".equals(gdtStr[11])) {
							adPlatform = 434;
						} else if("true".equals(gdtStr[15])){
							adPlatform = 333;
						}else {
							adPlatform = -1;
						}
					}					
				}else if(adPlatform==434){
					if (!"1".equals(gdtStr[11])) {
						if ("true".equals(gdtStr[15])) {
							adPlatform = 333;
						} else if("1".equals(gdtStr[7])){
							adPlatform = 343;
						}else {
							adPlatform = -1;
						}
					}
				}
				
				
				// adPlatform above is derived from the split flag string, but the branch taken
				// here depends on the current banner type alone.
				int bannerType = MyApp.getCurBannerType();
				// The branch is chosen by the current banner type. Type 0 shows the app's own ads.
				switch (bannerType) {
					case 0:		
						// Both panels are assigned in bindHeaderAd; this case shows them, then
						// hides the header panel again when there are no ads.
						pnlAd.setVisibility(View.VISIBLE);
						pnlAdHeader.setVisibility(View.VISIBLE);
						//展示小八广告
						if (listAd != null && listAd.size() > 0){							
							bindNorviVexAd(listAd);					
						} else {
							if(pnlAdHeader!=null){
								pnlAdHeader.setVisibility(View.GONE);
							}
						}						
						break;
					case 1:
						//展示腾讯广告
						AdUtils.showGDTBannerAd(this,bannercontainer,"YOUR_GDT_BANNER_ID");
						pnlbanner.setVisibility(View.VISIBLE);
						pnlAd.setVisibility(View.VISIBLE);
						break;
					case 2:
						//展示豌豆荚广告
						AdUtils.showWDJBannerAd(this,bannercontainer,"YOUR_WDJ_BANNER_ID");
						pnlbanner.setVisibility(View.VISIBLE);
						pnlAd.setVisibility(View.VISIBLE);
						break;
					case 3:
						//展示百度广告
						AdUtils.showBaiduBannerAd(this,bannercontainer,"YOUR_BAIDU_BANNER_ID");
						pnlbanner.setVisibility(View.VISIBLE);
						pnlAd.setVisibility(View.VISIBLE);
						break;
					default:
						break;
				}
			}
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Reports the session to Umeng analytics; paired with onPause below.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * 初始化视图
	 */
	private void initView() {
		// Font modes 0, 1 and 2 map to 16, 18 and 22. Any other mode keeps the field default of
		// 18, which later goes to each adapter.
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
		}
		
		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		TextView labTitle = (TextView) findViewById(R.id.labTitle);
		labTitle.setText(subject);
		progHeader = (ProgressBar) findViewById(R.id.progHeader);
		btnShare = (Button) findViewById(R.id.btnShare);
		btnShare.setOnClickListener(this);
		btnWrite = (Button) findViewById(R.id.btnWrite);
		btnWrite.setOnClickListener(this);
		
		pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.main_refresh_list);
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Audio from either tab is stopped before the reload, since the lists they play
				// from may be cleared when the new first page arrives.
				if(newAdapter!=null){
					newAdapter.stopAudio();
				}
				if(hotAdapter!=null){
					hotAdapter.stopAudio();
				}
				// A pull always reloads the current tab's first page from the server.
				loadData(Long.MAX_VALUE,true);
			}

        });
		pullToRefreshListView.onRefreshComplete();
		
		listView=pullToRefreshListView.getRefreshableView();
		// The header carries the banner, member strip, tab buttons, empty and waiting panels and
		// the ad pager. It is added as a list row, so list positions and totalItemCount include
		// it.
		header = getLayoutInflater().inflate(R.layout.subject_header2, null);
		listView.addHeaderView(header);
		footerWaiting = getLayoutInflater().inflate(R.layout.list_item_refresh_footer, null);
		// The footer stays hidden until a page load starts; see onScroll.
		footerWaiting.setVisibility(View.GONE);
		listView.addFooterView(footerWaiting);
		
		initHeader();
		bindHeaderAd(header);
		
		listView.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Paging needs an adapter, a tab with more pages, no load in flight and at least
				// one visible row.
				BaseAdapter adapter = getAdapter();
				if (adapter != null && getHasMore() && footerWaiting.getVisibility() == View.GONE && visibleItemCount >= 1) {
					// Loading starts once the last visible row is within the last two rows.
					// Example: header + 20 articles + footer gives totalItemCount 22; first 15 and
					// 6 visible gives last row 20, and 20 >= 20 so the next page is requested.
					int lastItemPosition = firstVisibleItem + visibleItemCount - 1;
					if (lastItemPosition >= totalItemCount - 2) {
						onFooterRefresh(footerWaiting);
					}
				}
			}
		});
	}
	
	/**
	 * 初始化头部视图
	 */
	private void initHeader() {
		imgBanner = (ImageView) header.findViewById(R.id.imgBanner);
		imgBanner.setClickable(true);
		imgBanner.setOnClickListener(this);
		// Only http(s) addresses are loaded; otherwise the layout's own image stays until
		// AsyncTaskLoadSubject supplies a banner.
		if (banner != null && banner.startsWith("http")) {
			ImageLoader.getInstance().displayImage(banner, imgBanner, MyApp.userIconOptions, MyApp.imageLoadingListener);
		}
		
		View pnlMembers =  header.findViewById(R.id.pnlMembers);
		pnlMembers.setClickable(true);
		pnlMembers.setOnClickListener(this);
		labMembers = (TextView) header.findViewById(R.id.labMembers);
		flpMembers = (ViewFlipper) header.findViewById(R.id.flpMembers);
		
		pnlEmpty = (LinearLayout) header.findViewById(R.id.pnlEmpty);
		// Both panels start hidden; loadData and the bind methods switch them later. Tapping the
		// empty panel retries the load in onClick.
		pnlEmpty.setVisibility(View.GONE);
		pnlEmpty.setOnClickListener(this);
		pnlWaiting = (LinearLayout) header.findViewById(R.id.pnlWaiting);
		pnlWaiting.setVisibility(View.GONE);
		
		rdoGroup = (RadioGroup) header.findViewById(R.id.rdoGroup);
		rdoGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				Utility.println("onCheckedChanged:" + checkedId);
				switch (checkedId) {
				case R.id.rdoNew:
					type = TYPE_NEW;
					// An existing adapter means the tab was loaded before, so its cached rows are
					// shown again without a request, and the empty panel reflects its count.
					if (newAdapter != null) {
						pnlWaiting.setVisibility(View.GONE);
						listView.setAdapter(newAdapter);
						if(newAdapter.getCount()<=0){
							pnlEmpty.setVisibility(View.VISIBLE);
						} else {
							pnlEmpty.setVisibility(View.GONE);
						}
					} else {
						// First visit to a tab: with isRefresh false AsyncTaskLoad reads the local
						// table only and does not ask the server.
						loadData(Long.MAX_VALUE,false);
					}
					break;
				case R.id.rdoHot:
					type = TYPE_HOT;
					if (hotAdapter != null) {
						pnlWaiting.setVisibility(View.GONE);
						listView.setAdapter(hotAdapter);
						if(hotAdapter.getCount()<=0){
							pnlEmpty.setVisibility(View.VISIBLE);
						} else {
							pnlEmpty.setVisibility(View.GONE);
						}
					} else {
						loadData(Long.MAX_VALUE,false);
					}
					break;
				}
			}
		});
		
		bannercontainer = (RelativeLayout) header.findViewById(R.id.bannercontainer);
		pnlbanner = (LinearLayout) header.findViewById(R.id.pnlBanner);
		// The banner panel stays hidden until a third-party banner type shows it in loadBannerAd.
		pnlbanner.setVisibility(View.GONE);
	}
	
	/**
	 * 绑定圈成员
	 * @param members 圈子成员
	 * @param count 成员总数
	 */
	private void bindMembers(List<Fans> members, int count) {
		// The label shows the server's total, which may exceed the members actually drawn.
		labMembers.setText(String.valueOf(count));
		
		int itemSize = Utility.dip2px(this, 45);
		int windowSize = getWindowManager().getDefaultDisplay().getWidth() - Utility.dip2px(this, 16);
		// Slots per page are the usable width divided by the 45dp slot, rounded down, plus one.
		// Example: width 1080px at density 3 gives itemSize 135 and windowSize 1032; 1032/135 =
		// 7.6 rounds to 7, so pageSize is 8.
		int pageSize = (int)((float)windowSize / itemSize) + 1;
		// Pages rounded up: 20 members with pageSize 8 gives 19/8 + 1 = 3. With no members, -1/8
		// truncates to 0, so pageCount is 1 and an empty page is still added.
		int pageCount = (members.size() - 1) / pageSize + 1;
		flpMembers.removeAllViews();
		// 只生成第一页成员
		int p = 0;
		if (p < pageCount) {
			LinearLayout page = new LinearLayout(this);
			// The page is added to the flipper before its layout params are read, since the params
			// only exist once it has a parent.
			flpMembers.addView(page);
			page.getLayoutParams().width = ViewGroup.LayoutParams.FILL_PARENT;
			page.setOrientation(LinearLayout.HORIZONTAL);
			for (int i = 0; i < pageSize; i++) {
				int index = p * pageSize + i;
				if (index >= members.size())
					break;
				View subv = getLayoutInflater().inflate(R.layout.list_item_icon, null);
				page.addView(subv);
				ImageView imgIcon = (ImageView) subv.findViewById(R.id.imgIcon);
				// Members without an http icon address get the default user image.
				if (members.get(index).UserIcon != null && members.get(index).UserIcon.startsWith("http")) {
					ImageLoader.getInstance().displayImage(members.get(index).UserIcon, imgIcon, MyApp.userIconOptions, MyApp.imageLoadingListener);
				} else {
					imgIcon.setImageResource(R.drawable.icon_user_default);
				}
			}
		}
	}
	
	/**
	 * 开始成员动画
	 */
	private void startMemberAnim() {
		// Reschedules itself every 4200 ms, wrapping from the last child back to the first, and
		// stops once the activity is finishing.
		flpMembers.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!SubjectArticleActivity.this.isFinishing()) {
					if (flpMembers.getDisplayedChild() == flpMembers.getChildCount() - 1) {
						flpMembers.setDisplayedChild(0);
					} else {
						flpMembers.showNext();
					}
					startMemberAnim();
				}
			}
		}, 4200);
	}
	
	/**
	 * 判断是否还有下一页
	 * @return
	 */
	private boolean getHasMore() {
		// Any type other than the two tabs yields false, which blocks paging.
		boolean result = false;
		switch (type) {
			case TYPE_NEW:
				result = newHasMore;
				break;
			case TYPE_HOT:
				result = hotHasMore;
				break;
		}
		return result;
	}
	
	/**
	 * 底部刷新
	 */
	protected void onFooterRefresh(View view) {
		BaseAdapter adapter = getAdapter();
		// Paging needs at least one row already loaded; the empty case is left to the refresh
		// path.
		if (adapter != null && adapter.getCount() > 0 && getHasMore()) {
			footerWaiting.setVisibility(View.VISIBLE);
			long lastTime = Long.MAX_VALUE;
			switch (type) {
			case TYPE_NEW:
				if (newList.size() > 0)
					lastTime = newList.get(newList.size() - 1).Pubtime.getTime();
				break;
			case TYPE_HOT:
				if (hotList.size() > 0)
					lastTime = hotList.get(hotList.size() - 1).Pubtime.getTime();
				break;
			}
			loadData(lastTime,false);
		}
	}
	
	/**
	 * 获取当前投稿列表适配器
	 * @return adapter
	 */
	private ArticleAdapter getAdapter() {
		// Returns null for an unknown type or before the tab's first load has created its adapter.
		ArticleAdapter result = null;
		switch (type) {
			case TYPE_NEW:
				result = newAdapter;
				break;
			case TYPE_HOT:
				result = hotAdapter;
				break;
		}
		return result;
	}
	
	/**
	 * 加载初始数据
	 * @param startTime 
	 * @param isRefresh 
	 */
	private void loadData(long startTime, boolean isRefresh) {
		// Hiding the empty panel first stops a stale "no data" view from showing while the new
		// load runs.
		pnlEmpty.setVisibility(View.GONE);
		Utility.println("loadData:" + type + "," + startTime);
		switch (type) {
		case TYPE_NEW:
			loadNewData(startTime,isRefresh);
			break;
		case TYPE_HOT:
			loadPostData(startTime,isRefresh);
			break;
		}
	}
	
	/**
	 * 加载最新结果
	 * @param startTime 起始时间
	 */
	private void loadNewData(long startTime,boolean isRefresh) {
		// false selects the newest list; the hottest list uses the same task with true.
		AsyncTaskLoad task = new AsyncTaskLoad(startTime, false,isRefresh);
		task.executeExt();
	}
	
	/**
	 * 加载最热结果
	 * @param startTime 起始时间
	 */
	private void loadPostData(long startTime,boolean isRefresh) {
		AsyncTaskLoad task = new AsyncTaskLoad(startTime, true,isRefresh);
		task.executeExt();
	}
	
	/**
	 * 绑定最新列表
	 */
	private void bindNewList() {
		if (newList != null && newList.size() > 0) {
			// MyApp.interCutAd receives the list before the adapter is notified, so the adapter
			// sees the list as that call leaves it.
			MyApp.interCutAd(newList);
			pnlEmpty.setVisibility(View.GONE);
			newAdapter.notifyDataSetChanged();
		} else {
			// An empty list shows the empty panel but leaves the adapter as it was.
			pnlEmpty.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 绑定最热列表
	 */
	private void bindHotList() {
		if (hotList != null && hotList.size() > 0) {
			MyApp.interCutAd(hotList);
			pnlEmpty.setVisibility(View.GONE);
			hotAdapter.notifyDataSetChanged();
		} else {
			pnlEmpty.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 加载圈子成员
	 */
	private void loadMembers() {
		AsyncTaskRequestAPI taskRequest = new AsyncTaskRequestAPI(getApplicationContext());
		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/get_subject_member_list";
		request.addArgument("name", subject);
		// The user id is only sent when a login ticket exists.
		if (MyApp.getTicket() != null)
			request.addArgument("userId", MyApp.getTicket().UserId);
		request.addArgument("startTime", Long.MAX_VALUE);
		request.addArgument("pageSize", 20);
		taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				// Results arriving after the activity is finishing are dropped so no views of a
				// closing screen are touched.
				if (SubjectArticleActivity.this.isFinishing())
					return;
				if (response.Error != null) {
					Utility.showToast(getApplicationContext(), response.Error.Message, Toast.LENGTH_LONG);
				} else if (!response.ResponseHTML.startsWith("{")) {
					Utility.showToast(getApplicationContext(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
				} else {
					try {
						int count = 0;
						JSONObject obj = new JSONObject(response.ResponseHTML);
						// Missing keys keep their defaults: count 0, no member strip, and the
						// write button hidden.
						if (!obj.isNull("count"))
							count = obj.getInt("count");
						if (!obj.isNull("result")) {
							List<Fans> members = Fans.parseJsonArray(obj.getJSONArray("result"));
							if (members != null)
								bindMembers(members, count);
						}
						if(!obj.isNull("CanPostArticle")){
							canPostArticle = obj.getInt("CanPostArticle");
							if(canPostArticle == 1){
								btnWrite.setVisibility(View.VISIBLE);
							} else {
								btnWrite.setVisibility(View.GONE);
							}
						} else {
							btnWrite.setVisibility(View.GONE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		taskRequest.executeExt(request);
	}

	/**
	 * 请求标签内容
	 */
	private void requestSubject() {
		AsyncTaskLoadSubject task = new AsyncTaskLoadSubject();
		task.executeExt();
	}
	
	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		// Dispatches on view id for the buttons, the empty panel, the banner and the member panel
		// registered in initView and initHeader.
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnWrite:
			Intent intent = new Intent(this, PostArticleActivity.class);
			if(subject != null){
				intent.putExtra("Subject", subject);
			}
			startActivity(intent);
			break;
		case R.id.btnShare:
			ShareUtils.openShare(SubjectArticleActivity.this, subject, intro,icon);
			break;
		case R.id.pnlEmpty:
			pnlWaiting.setVisibility(View.VISIBLE);
			// Retrying from the empty panel shows the waiting panel and reloads the current tab's
			// first page from the server.
			loadData(Long.MAX_VALUE,true);
			break;
		case R.id.imgBanner:
			Intent intent2 = new Intent(this,SubjectDetailActivity.class);
			intent2.putExtra("Subject", subject);
			intent2.putExtra("Banner", banner);
			startActivity(intent2);
			break;
		case R.id.pnlMembers:
			Intent intent3 = new Intent(this,SubjectMemberActivity.class);
			intent3.putExtra("Subject", subject);
			startActivity(intent3);
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Each adapter that was created is told the activity is ending; tabs never opened have
		// none.
		if (newAdapter != null) {
			newAdapter.onDestroy();
		}
		if (hotAdapter != null) {
			hotAdapter.onDestroy();
		}
		super.onDestroy();
	}
	
	@Override
	public void onDetachedFromWindow() {
		//防止它的flpMembers:bad child error exception
		try {
			super.onDetachedFromWindow();
		} catch (IllegalArgumentException e) {
			// Only IllegalArgumentException from the superclass is absorbed here, and the flipper
			// is stopped in that case.
			flpMembers.stopFlipping();
		}
	}
	
	/**
	 * 绑定广告
	 */
	private void bindHeaderAd(View pnlHeaderView){
		
		// Only looks up the pager and the two ad panels; pages are bound later by bindNorviVexAd
		// when banner type 0 has ads.
		viewPager = (AutoScrollViewPager) pnlHeaderView.findViewById(R.id.viewPager);
		
		pnlAdHeader = pnlHeaderView.findViewById(R.id.pnlHeader);
		pnlAd = pnlHeaderView.findViewById(R.id.pnlAd);
		
		// The ad header stays hidden until loadBannerAd decides what to show.
		pnlAdHeader.setVisibility(View.GONE);
	}
	
	
	/**
	 * 绑定广告
	 * @param listAd 
	 */
	private void bindNorviVexAd(List<AdItem> listAd) {
		if(listAd!=null && listAd.size()>0){
			// Makes the whole list header visible; the click handler hides it again once every ad
			// has been removed.
			header.setVisibility(View.VISIBLE);
			adAdapter=new NorviVexADAdapter(listAd);		
			viewPager.setAdapter(adAdapter);
			// A single ad is shown without auto-scroll.
			if(listAd.size()>1){
				viewPager.startAutoScroll();
			}
		}	
	}
	
	public class NorviVexADAdapter extends PagerAdapter {
		private List<AdItem> pageData = null;
		private ImageLoader imageLoader = ImageLoader.getInstance();
		/** 点击广告：移除该条并打开广告页 **/
		private OnClickListener onClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag holds the AdItem bound in getView. It is removed before the Url check,
				// so even an ad with nothing to open leaves the pager.
				AdItem item =(AdItem) v.getTag();			
				listAd.remove(item);
				if(listAd==null ||listAd.size()==0){
					header.setVisibility(View.GONE);
				}				
				// Combined with getItemPosition returning POSITION_NONE, this rebuilds every page
				// so the removed ad disappears at once.
				adAdapter.notifyDataSetChanged();
				
				// An item without a Url has nothing to open.
				if (null == item.Url) {
					return;
				}
				Intent i = new Intent(SubjectArticleActivity.this,NorviVexAdActivity.class);	
				// The ad's Url becomes the intent data, and the whole item also goes along as an
				// extra.
				i.setData(Uri.parse(item.Url));
				i.putExtra("item", item);
				startActivity(i);					
			}
		};

		public NorviVexADAdapter(List<AdItem> pageData) {
			this.pageData =pageData;
		}
		

		@Override
		public int getCount() {
			return pageData.size();
		}
		
		@Override
        public Object instantiateItem(ViewGroup container, int position) {
            
            // Each call inflates a fresh page from the item at that position and adds it to the
            // container, which destroyItem later removes.
            View v = getView(container, pageData.get(position));

            container.addView(v);

            return v;
        }

		
		/** 生成单页广告视图 **/
		private View getView(final ViewGroup container,final AdItem data) {				
			
			View view = View.inflate(SubjectArticleActivity.this, R.layout.list_item_ad_banner,null);
			ImageView imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
			imageLoader.displayImage(data.Icon, imgIcon, MyApp.userIconOptions, MyApp.imageLoadingListener);
			TextView labName = (TextView) view.findViewById(R.id.labName);
			labName.setText(data.Name);
			TextView labAd = (TextView) view.findViewById(R.id.labAd);
			// The ad label is hidden for items whose Url starts with "xiaobaad" and shown for
			// every other item, including ones without a Url.
			if(data.Url!= null && data.Url.startsWith("xiaobaad")){
				labAd.setVisibility(View.GONE);
			}else {
				labAd.setVisibility(View.VISIBLE);
			}
			TextView labIntro = (TextView) view.findViewById(R.id.labIntro);
			labIntro.setText(data.Intro);
			Button btnDownload = (Button) view.findViewById(R.id.btnDownload);
			btnDownload.setOnClickListener(onClickListener);
			// The button text differs for app items and other items.
			if (data.IsApp)
				btnDownload.setText("下载");
			else
				btnDownload.setText("查看");
			btnDownload.setTag(data);
			return view;
		}
		
		@Override
        public int getItemPosition(Object object) {
			// Marks every page as changed, so the pager recreates all pages on each
			// notifyDataSetChanged rather than reusing them.
			return PagerAdapter.POSITION_NONE;
        }
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object view){
			container.removeView((View)view);	
		}
		
		@Override
		public boolean isViewFromObject(View v, Object o){
			// Pages are the views themselves, so identity comparison is enough.
			return v == (View)o;
		}
		
		
	}
	
	class AsyncTaskLoadSubject extends AsyncTask<Void, Void, Subject> {
		@Override
		protected Subject doInBackground(Void... args) {
			Subject result = null;
			// The local subject table is tried first; the server is asked only when no row is
			// cached for this subject name.
			if (!SubjectArticleActivity.this.isFinishing()) {
				DBSubject db = DBHelper.getInstance().getDBSubject();
				result = db.getSubject(subject);
				if (result == null) {
					RequestPacket request = new RequestPacket();
					request.api = "/?json=gender/get_subject_info";
					request.addArgument("name", subject);
					final ResponsePacket response = new ResponsePacket();
					TransServer server = new TransServer(MyApp.getWebServerHost());
					ApiUtils.packagingArgument(request);
					// The handler fills the shared response object, which the code reads right
					// after request returns.
					server.request(request, new ResponseHandler() {
						@Override
						public void onError(Object source, RequestPacket request, Exception e) {
							response.Error = new ResponseError();
							if (SubjectArticleActivity.this.isFinishing())
								return;
							if (e.getClass().equals(ServerException.class)) {
								response.Error.Code = R.string.alert_ServerErr;
								response.Error.Message = getString(R.string.alert_ServerErr);
							} else {
								response.Error.Code = R.string.alert_NetWorkErr;
								response.Error.Message = getString(R.string.alert_NetWorkErr);
							}
						}
						
						@Override
						public void onReceive(Object source, RequestPacket request, final String responseHtml) {
							response.Error = ResponseError.parseJson(responseHtml);
							if (response.Error == null)
								response.ResponseHTML = responseHtml;
						}
					});
					if (SubjectArticleActivity.this.isFinishing())
						return null;
					String error = null;
					if (response.Error != null) {
						error = response.Error.Message;
					} else if (response.ResponseHTML.startsWith("{")) {
						result = Subject.parseJson(response.ResponseHTML);
						if (result != null) {
							List<Subject> subjects = new ArrayList<Subject>();
							subjects.add(result);
							db.saveList(subjects, false);
						} else {
							error = getString(R.string.news_nodata);
						}
					} else {
						error = getString(R.string.alert_NetWorkErr);
					}
				}
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Subject result) {
			if (SubjectArticleActivity.this.isFinishing())
				return;
			// Nothing changes on screen when neither the table nor the server gave a subject.
			if (result == null)
				return;
			banner = result.Banner;
			icon = result.Icon;
			// These fields replace the intent values and are what the share button sends.
			intro = result.Intro;
			if (banner != null && banner.startsWith("http")) {
				// These options disable scaling and use ARGB_8888 for the banner image, replacing
				// the shared icon options used when the activity was created.
				DisplayImageOptions userIconOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
						.bitmapConfig(Bitmap.Config.ARGB_8888).imageScaleType(ImageScaleType.NONE).resetViewBeforeLoading(false).considerExifParams(false).build();
				ImageLoader.getInstance().displayImage(banner, imgBanner, userIconOptions, MyApp.imageLoadingListener);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println(this + " Canceled");
		}
	}
	
	/**
	 * 异步加载
	 */
	class AsyncTaskLoad extends AsyncTask<Void, List<Article>, Object[]> {
		private long beforeTime;
		private boolean isHot;
		private boolean isRefresh;
		private long lastPubtime = Long.MAX_VALUE;

		public AsyncTaskLoad(long beforeTime, boolean isHot,boolean isRefresh) {
			this.beforeTime = beforeTime;
			this.isHot = isHot;
			this.isRefresh = isRefresh;
			// For a pull refresh the publish time of the newest row held is sent as lastTime.
			// getAdapter follows the current tab, which matches isHot because loadData picks the
			// task from the same type.
			if(isRefresh && getAdapter()!= null && getAdapter().getCount() > 0){//下拉刷新加载最新列表时，要传最新时间过去
				lastPubtime = getAdapter().getItem(0).Pubtime.getTime();
			}
		}
		
		@Override
		protected void onPreExecute() {
			if (isHot) {
				// The adapter is created lazily on a tab's first load and bound to that tab's
				// list, so later loads only change the list. The waiting panel appears on this
				// first load only.
				if (hotAdapter == null) {
					hotAdapter = new ArticleAdapter(SubjectArticleActivity.this, hotList);
					hotAdapter.setFontSize(fontSize);
					listView.setAdapter(hotAdapter);
					pnlWaiting.setVisibility(View.VISIBLE);
				} else {
					pnlWaiting.setVisibility(View.GONE);
				}
			} else {
				if (newAdapter == null) {
					newAdapter = new ArticleAdapter(SubjectArticleActivity.this, newList);
					newAdapter.setFontSize(fontSize);
					listView.setAdapter(newAdapter);
					pnlWaiting.setVisibility(View.VISIBLE);
				} else {
					pnlWaiting.setVisibility(View.GONE);
				}
			}
		}
		
		@Override
		protected Object[] doInBackground(Void... args) {
			Object[] output = null;
			if (!SubjectArticleActivity.this.isFinishing()) {
				List<Article> result = null;
				boolean fromNetwork = false;
				String error = null;
				Log.d("APP", "AsyncTaskLoad beforeTime=" + StringUtils.formatDateTime(new Date(beforeTime), "yyyy-MM-dd HH:mm:ss"));
				DBArticle db = DBHelper.getInstance().getDBArticle();
				// Only refresh loads contact the server; paging loads go straight to the local
				// table below.
				if (isRefresh) {
					RequestPacket request = new RequestPacket();
					request.api = "/?json=gender/category_article_list";
					request.addArgument("subject", subject);
					// beforeDate is the day part of beforeTime, while lastTime carries the exact
					// newest time captured in the constructor.
					request.addArgument("beforeDate", StringUtils.formatDateTime(new Date(beforeTime), "yyyy-MM-dd"));
					request.addArgument("lastTime", lastPubtime);
					request.addArgument("fields", "ArticleId,Title,UserId,UserNick,UserIcon,Content,Pic,Pubtime,Hits,Goods,Shares,Comments");
					if (isHot)
						request.addArgument("order", 1);
					final ResponsePacket response = new ResponsePacket();
					TransServer server = new TransServer(MyApp.getWebServerHost());
					ApiUtils.packagingArgument(request);
					server.request(request, new ResponseHandler() {
						@Override
						public void onError(Object source, RequestPacket request, Exception e) {
							response.Error = new ResponseError();
							if (SubjectArticleActivity.this.isFinishing())
								return;
							if (e.getClass().equals(ServerException.class)) {
								response.Error.Code = R.string.alert_ServerErr;
								response.Error.Message = getString(R.string.alert_ServerErr);
							} else {
								response.Error.Code = R.string.alert_NetWorkErr;
								response.Error.Message = getString(R.string.alert_NetWorkErr);
							}
						}

						@Override
						public void onReceive(Object source, RequestPacket request, final String responseHtml) {
							response.Error = ResponseError.parseJson(responseHtml);
							if (response.Error == null)
								response.ResponseHTML = responseHtml;
						}
					});
					if (SubjectArticleActivity.this.isFinishing())
						return new Object[] { result, error };
					if (response.Error != null) {
						error = response.Error.Message;
					} else if (response.ResponseHTML.startsWith("[")) {
						result = Article.parseJsonArray(response.ResponseHTML);
						if (result != null && result.size() > 0) {
							fromNetwork = true;
							// At most PAGE_SIZE rows are shown at once through onProgressUpdate,
							// while the full result is saved to the table on the next line.
							publishProgress(result.subList(0, result.size() > PAGE_SIZE ? PAGE_SIZE : result.size()) );
							// 保存数据库;
							db.saveList(result);
						} else {
							error = getString(R.string.news_nodata);
						}
					} else {
						error = getString(R.string.alert_NetWorkErr);
					}
				}
				if (result == null || result.size() <= 0) {
					// Runs when the server was not asked or gave no rows. The call passes 30 for
					// the hottest list and 0 for the newest, and error is cleared because cached
					// rows replace the failed request.
					result = db.getList(subject, beforeTime,(isHot ? 30: 0), PAGE_SIZE);
					Log.d("APP", "AsyncTaskLoadFromCache from db subject=" + subject + " isHot=" + isHot + " result=" + result.size());
					error = null;
				}
				// Network rows were already shown through onProgressUpdate, so the result slot is
				// left null and onPostExecute adds nothing more.
				if (fromNetwork)
					output = new Object[] { null, error };
				else
					output = new Object[] { result, error };
			}
			return output;
		}
		
		@Override
		protected void onProgressUpdate(List<Article>... values) {
			Log.d("APP", "SubjectArticleActivity.onProgressUpdate:" + values[0].size());
			if (SubjectArticleActivity.this.isFinishing())
				return;
			pnlWaiting.setVisibility(View.GONE);
			pullToRefreshListView.onRefreshComplete();
			footerWaiting.setVisibility(View.GONE);
			// 无论是否有数据都需要清空;
			if (beforeTime >= Long.MAX_VALUE) {
				if (isHot) {
					hotList.clear();
				} else {
					newList.clear();
				}
			}
			if (isHot) {
				hotList.addAll(values[0]);
				bindHotList();
				// A full page keeps paging on. Example: 20 rows with PAGE_SIZE 20 sets true, while
				// 13 rows set false and stop onScroll from loading more.
				if (values[0].size() >= PAGE_SIZE)
					hotHasMore = true;
				else
					hotHasMore = false;
			} else {
				newList.addAll(values[0]);
				bindNewList();
				if (values[0].size() >= PAGE_SIZE)
					newHasMore = true;
				else
					newHasMore = false;
			}
			// After a refresh the list jumps back to its top.
			if (isRefresh)
				listView.setSelection(0);
		}
		
		@Override
		protected void onPostExecute(Object[] output) {
			Log.d("APP", "SubjectArticleActivity.onPostExecute:isHot=" + isHot);
			if (SubjectArticleActivity.this.isFinishing())
				return;
			List<Article> result = (List<Article>) output[0];
			String error = (String) output[1];

			// Both slots null means the rows were already shown through onProgressUpdate, or the
			// activity was finishing during the request; the views are left alone.
			if (result == null && error == null)
				return;
			pnlWaiting.setVisibility(View.GONE);
			pullToRefreshListView.onRefreshComplete();
			footerWaiting.setVisibility(View.GONE);
			// This path binds rows read from the local table, with the same first-page clear and
			// has-more rule as onProgressUpdate.
			if (error == null && result != null) {
				// 无论是否有数据都需要清空;
					if (beforeTime >= Long.MAX_VALUE) {
						if (isHot) {
							hotList.clear();
						} else {
							newList.clear();
						}
					}
					if (isHot) {
						hotList.addAll(result);
						bindHotList();
						if (result.size() >= PAGE_SIZE)
							hotHasMore = true;
						else
							hotHasMore = false;
					} else {
						newList.addAll(result);
						bindNewList();
						if (result.size() >= PAGE_SIZE)
							newHasMore = true;
						else
							newHasMore = false;
					}
					if (isRefresh)
						listView.setSelection(0);
			} else if (error != null) {
				// The no-data message ends paging for that tab and shows the empty panel on a
				// first-page load; any other message is shown as a short toast.
				if (getString(R.string.news_nodata).equals(error)) {
					if (isHot) {
						hotHasMore = false;
					} else {
						newHasMore = false;
					}
					if (beforeTime >= Long.MAX_VALUE) {
						pnlEmpty.setVisibility(View.VISIBLE);
					}
				} else {
					Utility.showToast(getApplicationContext(), error, Toast.LENGTH_SHORT);
				}
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println(this + " Canceled");
		}
	}
}
