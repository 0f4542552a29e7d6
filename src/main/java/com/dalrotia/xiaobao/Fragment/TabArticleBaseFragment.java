/*
 * Hosts a swipeable set of article category pages with a radio-button tab strip, keeps the strip,
 * the pager and categoryId in step, and polls the server for new articles. onCreate reads the
 * category ids and MainActivity settings, onCreateView builds and wires the views, and
 * onActivityCreated builds the pages, selects the starting tab and schedules the first update
 * check after 8 seconds. From then on, checkArticleUpdate and the handler repeat the check about
 * every five minutes. When enough new articles exist, a fading clickable label appears, and
 * tapping it refreshes the current page from the tagged pubtime.
 */
package com.dalrotia.xiaobao.Fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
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
import com.dalrotia.xiaobao.util.Utility;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TabArticleBaseFragment extends Fragment implements OnClickListener {

	private static final int CHECK_UPDATE = 0;
	private static final int PRE_CHECK_UPDATE = 1;
	
	// 新文章数达到该值时显示更新提示
	private static int ARTICLE_REFRESH_TIPS = 10;
	
	protected ViewPager viewPager1;
	protected MyFragmentPagerAdapter adapter;
	
	protected RadioGroup rdoGroup;
	protected RadioButton rdoHot,rdoEssence,rdoPic,rdoText,rdoAudio,rdoBayouShow,rdoSubjectRecommend;
	private String[] titles = new String[] {"最热","精华","图片","段子","声音"};

	protected RadioGroup pnlTabs;
	private HorizontalScrollView hScrollView;
	private View pnlRdoGroup;
	private RadioGroup pnlPagerPoint;
	private TextView tvTitle;
	private TextView labTitle;
	private View llTitle;//标题区容器
	private RelativeLayout bannercontainer;
	private LinearLayout pnlbanner;

	public int categoryId;
	protected int[] categoryIds;
	
	private TextView labRefreshCount;
	/**
	 * Index of the selected tab; hideRadio uses it to pick the title and pager dot.
	 */
	private int currentIndex=1;
	/**
	 * Passed to each article page's showPage when that page is shown.
	 */
	private boolean isClosed=false;
	public void setClosed(boolean isClosed){
		this.isClosed=isClosed;
	}
	public boolean getClosed(){
		return isClosed;
	}
	
	protected ArrayList<Fragment> tabPages;
	protected ProgressBar progHeader;//标题提示刷新图标
	protected Button btnUser, btnRefresh;
	protected ImageView imgNewPoint, imgHotPoint;//最新热门按钮提示图标
	
	private boolean isShow=false;//是否显示霸友秀及专题列表
	private int width=0;//频道导航宽度
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	/**
	 * Drives the periodic check: CHECK_UPDATE always checks, while PRE_CHECK_UPDATE checks only
	 * once 300000 ms have passed since checkArticleUpdateTime. Otherwise it reposts itself for
	 * 300005 ms later. Because checkArticleUpdate posts PRE_CHECK_UPDATE right after stamping the
	 * time, the first pass finds a gap near 0 and waits, and the next pass finds over 300000 and
	 * checks again, giving a loop of roughly five minutes.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHECK_UPDATE:
				checkArticleUpdate();
				break;
			case PRE_CHECK_UPDATE:
				long timer = System.currentTimeMillis();
				if (timer - checkArticleUpdateTime >= 300000) {// 5分钟内不重复检测
					checkArticleUpdate();
				} else {// 下次检测
					handler.sendEmptyMessageDelayed(PRE_CHECK_UPDATE, 300005);
				}
				break;
			}
		}
	};

	/**
	 * Keeps the tab strip, categoryId and the visible page in step when the user swipes.
	 */
	private OnPageChangeListener onPageChangeListener = new OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			// A new-article tip belongs to the page it was shown on, so it is removed on any page
			// change.
			if (labRefreshCount != null && labRefreshCount.getVisibility() == View.VISIBLE) {
				labRefreshCount.setAnimation(null);
				labRefreshCount.setVisibility(View.GONE);
				labRefreshCount.setOnClickListener(null);
			}
			
			// With the two extra tabs shown, the strip is wider than the screen and is nudged a
			// quarter screen per step. Forward from page 2 to 3 scrolls right. When swiping back,
			// ViewPager reports the left page to onPageScrolled, so going from 3 to 2 gives
			// position == oldPageIndex == 2 and scrolls left.
			if(isShow){
				if(position==oldPageIndex+1&&oldPageIndex>=2&&position<=4){
					hScrollView.scrollBy(width/4, 0);
				}else if(position==oldPageIndex&&oldPageIndex<=2&&position>0){
					hScrollView.scrollBy(-width/4, 0);
				}
			}
			switch (position) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				// Every position takes the same path.
				default:
					// The listener is detached while checking the radio so onChannelChanged does
					// not call setCurrentItem again for a page that is already selected.
					rdoGroup.setOnCheckedChangeListener(null);
					checkRadio(position);
					rdoGroup.setOnCheckedChangeListener(onChannelChanged);
					// Posted so the page fragment exists by the time it is looked up. Pages 0–4
					// are article pages and are told to show, while pages 5 and 6 only log an
					// analytics event.
					viewPager1.post(new Runnable() {
						@Override
						public void run() {
							int pos = viewPager1.getCurrentItem();
							if(pos<5){
								ArticlePageFragment fragment = (ArticlePageFragment) adapter.instantiateItem(viewPager1, pos);
								if(fragment!=null){
									fragment.showPage(getClosed());
								}
							}else{
								if(pos==5){//霸友秀
									MobclickAgent.onEvent(getActivity(), "BayouShow");
								}
								if(pos==6){
									MobclickAgent.onEvent(getActivity(), "RecommendSubject");
								}
							}
						}
					});
					
					break;
			}
		}
		
		// Updated on each scroll callback with the leftmost visible page, so onPageSelected can
		// tell forward from backward moves.
		private int oldPageIndex=0;
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			oldPageIndex=arg0;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	/**
	 * Maps the tapped radio button to its categoryId and pager page. The two extra tabs change
	 * only the page and leave categoryId as it was.
	 */
	private OnCheckedChangeListener onChannelChanged = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (labRefreshCount.getVisibility() == View.VISIBLE) {
				labRefreshCount.setAnimation(null);
				labRefreshCount.setVisibility(View.GONE);
				labRefreshCount.setOnClickListener(null);
			}
			switch (checkedId) {
				case R.id.rdoText:
					categoryId = 1;
					viewPager1.setCurrentItem(3);
					break;
				case R.id.rdoPic:
					categoryId = 16;
					viewPager1.setCurrentItem(2);
					break;
				case R.id.rdoAudio:
					categoryId = 29;
					viewPager1.setCurrentItem(4);
					break;
				case R.id.rdoHot:
					categoryId = 30;
					viewPager1.setCurrentItem(0);
					break;
				case R.id.rdoEssence:
					categoryId = 32;
					viewPager1.setCurrentItem(1);
					break;
				case R.id.rdoBayouShow:
					viewPager1.setCurrentItem(5);
					break;
				case R.id.rdoSubjectRecommend:
					viewPager1.setCurrentItem(6);
					break;
			}
			currentIndex=viewPager1.getCurrentItem();
		}
	};

	/**
	 * Time of the previous title tap, used to detect a double tap within 600 ms.
	 */
	private long lastClickTime=0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// categoryId indexes this array at 0 and onwards, and initData indexes it up to 4, so
		// initCategory must return at least five ids.
		categoryIds = initCategory();
		categoryId=categoryIds[0];
		// When position saving is on, the last category viewed replaces the default first one.
		if(MyApp.isEnableSavePosition()){
			categoryId=MyApp.getLastCategory();
		}
		// The host must be MainActivity, or the cast throws. Its showSubject flag decides whether
		// the two extra pages exist, and screenWidth sizes the tabs.
		MainActivity main=(MainActivity)this.getActivity();
		isShow=main.showSubject;
		width=main.screenWidth;
	}
	
	/**
	 * Returns null here, so onCreate fails unless an override supplies the ids.
	 */
	public int[] initCategory(){
		return null;
	}
	
	public boolean isHotTabFragment() {
		return viewPager1.getCurrentItem() == 0;
	}

	public boolean isEssenceTabFragment() {
		return viewPager1.getCurrentItem() == 1;
	}

	public boolean isPicTabFragment() {
		return viewPager1.getCurrentItem() == 2;
	}

	public boolean isTextTabFragment() {
		return viewPager1.getCurrentItem() == 3;
	}
	
	public boolean isAudioTabFragment() {
		return viewPager1.getCurrentItem() == 4;
	}

	/**
	 * Returns null when the fragment is not attached to an activity.
	 */
	public FragmentCache getFragmentCache(int categoryId) {
		MainActivity main=(MainActivity)this.getActivity();
		if(main!=null){
			return main.getFragmentCache(categoryId);
		}
		return null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tab_pic, container, false);
		initView(view);
		return view;
	}
	
	/**
	 * Swaps the tab strip for a single title showing titles[currentIndex], and checks only the
	 * visible pager dot at currentIndex.
	 */
	public void hideRadio(){
		tvTitle.setVisibility(View.GONE);
		pnlRdoGroup.setVisibility(View.GONE);
		llTitle.setVisibility(View.VISIBLE);
		labTitle.setText(titles[currentIndex]);
		for(int i=0;i<pnlPagerPoint.getChildCount();i++){
			if(pnlPagerPoint.getChildAt(i).getVisibility()==View.VISIBLE){
				RadioButton rdo = (RadioButton) pnlPagerPoint.getChildAt(i);
				if(i==currentIndex){
					rdo.setChecked(true);
				}else{
					rdo.setChecked(false);
				}
			}
		}
	}
	
	public void showRadio(){
		pnlRdoGroup.setVisibility(View.VISIBLE);
		tvTitle.setVisibility(View.VISIBLE);
		llTitle.setVisibility(View.GONE);
	}

	/**
	 * 初始化视图元素
	 */
	protected void initView(View view) {
		hScrollView=(HorizontalScrollView)view.findViewById(R.id.hScrollView);
		pnlTabs = (RadioGroup) view.findViewById(R.id.pnlTabs);
		rdoGroup = (RadioGroup) view.findViewById(R.id.rdoGroup);
		rdoHot = (RadioButton) view.findViewById(R.id.rdoHot);
		rdoEssence = (RadioButton) view.findViewById(R.id.rdoEssence);
		rdoPic = (RadioButton) view.findViewById(R.id.rdoPic);
		rdoText = (RadioButton) view.findViewById(R.id.rdoText);
		rdoAudio = (RadioButton) view.findViewById(R.id.rdoAudio);
		rdoBayouShow = (RadioButton) view.findViewById(R.id.rdoBayouShow);
		rdoSubjectRecommend = (RadioButton) view.findViewById(R.id.rdoSubjectRecommend);
		// One LayoutParams object is shared by all the buttons. Each tab is a quarter of the
		// screen wide, for example 270 px on a 1080 px screen, or 80 dp each when the extra tabs
		// are shown so all seven fit in the scroll view.
		LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)rdoHot.getLayoutParams();
		params.height=LayoutParams.MATCH_PARENT;
		params.width=width/4;
		if(!isShow){
			rdoBayouShow.setVisibility(View.GONE);
			rdoSubjectRecommend.setVisibility(View.GONE);
		}else{
			rdoBayouShow.setVisibility(View.VISIBLE);
			rdoSubjectRecommend.setVisibility(View.VISIBLE);
			params.width=Utility.dip2px(getActivity(), 80);
			rdoBayouShow.setLayoutParams(params);
			rdoSubjectRecommend.setLayoutParams(params);
		}
		rdoHot.setLayoutParams(params);
		rdoEssence.setLayoutParams(params);
		rdoPic.setLayoutParams(params);
		rdoText.setLayoutParams(params);
		rdoAudio.setLayoutParams(params);

		pnlPagerPoint = (RadioGroup) view.findViewById(R.id.pnlPagerPoint);
		tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		tvTitle.setOnClickListener(this);
		labTitle = (TextView) view.findViewById(R.id.labTitle);
		labRefreshCount = (TextView) view.findViewById(R.id.labRefreshCount);
		llTitle = view.findViewById(R.id.llTitle);
		llTitle.setOnClickListener(this);
		pnlRdoGroup=view.findViewById(R.id.pnlRdoGroup);
		ImageView imgAdd=(ImageView)view.findViewById(R.id.imgAdd);
		imgAdd.setOnClickListener(this);
		
		rdoGroup.setOnCheckedChangeListener(onChannelChanged);
		imgNewPoint = (ImageView) view.findViewById(R.id.imgNewPoint);
		imgHotPoint = (ImageView) view.findViewById(R.id.imgHotPoint);
		btnUser = (Button) view.findViewById(R.id.btnUser);
		btnUser.setOnClickListener(this);
		btnRefresh = (Button) view.findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(this);
		progHeader = (ProgressBar) view.findViewById(R.id.progHeader);
		
		viewPager1 = (ViewPager) view.findViewById(R.id.viewPager1);
		viewPager1.setOnPageChangeListener(onPageChangeListener);
	}
	
	/**
	 * Builds a quarter-screen-wide button whose text depends on type 1 or 2. Any other type leaves
	 * it without text.
	 */
	private RadioButton getRadioButton(int type){
		RadioButton radioButton=new RadioButton(this.getActivity());
		radioButton.setWidth(width/4);
		switch(type){
		case 1:radioButton.setText("霸友秀");break;
		case 2:radioButton.setText("专题活动");break;
		}
		return radioButton;
	}
	
	/**
	 * Scrolls the strip for the given page, checks the matching visible button and sets
	 * categoryId.
	 */
	protected void checkRadio(int position) {
		currentIndex=position;
		// Pages 0–2 reset the strip to the left and pages 4 and above shift it half a screen,
		// while page 3 leaves it where it is.
		if(isShow){
			if(position<3){
				hScrollView.scrollTo(0, 0);
			}else if(position>3){
				hScrollView.scrollBy(width/2,0);
			}
		}
		// position counts only visible buttons, so hidden extra tabs are skipped. For example,
		// with the extra tabs hidden, position 4 selects the fifth visible child.
		int usableIndex=0;
		for(int i=0;i<rdoGroup.getChildCount();i++){
			if(rdoGroup.getChildAt(i).getVisibility()==View.VISIBLE){
				if(usableIndex==position){
					rdoGroup.check(rdoGroup.getChildAt(i).getId());
					break;
				}else{
					usableIndex++;
				}
			}
		}
		// Only pages 0–4 have their own category, and the extra pages fall back to the first id.
		if (position < 5) {
			categoryId = categoryIds[position];
		} else {
			categoryId=categoryIds[0];
		}
	}

	/**
	 * 显示最新热门图标提示是否有新的文章
	 */
	public void refreshNewPoint() {
	}

	/**
	 * 隐藏最新或最热图标提示
	 */
	public void hideNewPoint(int categoryId) {
		
	}

	/**
	 * 显示等待
	 */
	public void showWaitingView(boolean waiting) {
		// Skipped once detached, when the views may no longer be in use.
		if(getActivity()!=null){
			if(waiting){
				progHeader.setVisibility(View.VISIBLE);
				btnRefresh.setVisibility(View.GONE);
			}else{
				progHeader.setVisibility(View.GONE);
				btnRefresh.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d("APP", this.getClass().getSimpleName() + ".onActivityCreated");
		initData();
	}

	public void initData() {

		// Pages 0–4 line up with categoryIds[0..4], each seeded with its cached state, and the two
		// subject pages follow only when isShow is set.
		tabPages = new ArrayList<Fragment>();
		tabPages.add(ArticlePageFragment.newInstance(categoryIds[0], getFragmentCache(categoryIds[0])));
		tabPages.add(ArticlePageFragment.newInstance(categoryIds[1], getFragmentCache(categoryIds[1])));
		tabPages.add(ArticlePageFragment.newInstance(categoryIds[2], getFragmentCache(categoryIds[2])));
		tabPages.add(ArticlePageFragment.newInstance(categoryIds[3], getFragmentCache(categoryIds[3])));
		tabPages.add(ArticlePageFragment.newInstance(categoryIds[4], getFragmentCache(categoryIds[4])));
		if(isShow){
			tabPages.add(new TopSubjectFragment());
			tabPages.add(new SubjectListFragment());
		}

		adapter = new MyFragmentPagerAdapter(getChildFragmentManager(), tabPages);
		viewPager1.setAdapter(adapter);

		// The pager already shows page 0, so setCurrentItem(0) would not fire onPageSelected. That
		// page is therefore told to show directly once layout has run.
		if (categoryId == categoryIds[0]) {
			currentIndex=0;
			viewPager1.post(new Runnable() {
				@Override
				public void run() {
					ArticlePageFragment fragment = (ArticlePageFragment) adapter.instantiateItem(viewPager1, 0);
					if (fragment != null) {
						fragment.showPage(getClosed());
					}
				}
			});
		} else if (categoryId == categoryIds[1]) {
			currentIndex=1;
			viewPager1.setCurrentItem(1);
		} else if (categoryId == categoryIds[2]) {
			currentIndex=2;
			viewPager1.setCurrentItem(2);
		} else if (categoryId == categoryIds[3]) {
			currentIndex=3;
			viewPager1.setCurrentItem(3);
		} else if (categoryId == categoryIds[4]) {
			currentIndex=4;
			viewPager1.setCurrentItem(4);
		} else {
			currentIndex=0;
			viewPager1.setCurrentItem(0);
		}
		
		// Checking a radio fires onChannelChanged, which sets categoryId and the pager page again
		// from the saved or default category.
		if(MyApp.isEnableSavePosition()){
			int lastCategoryId=MyApp.getLastCategory();
			Log.d("APP", "Main.lastCategoryId="+lastCategoryId);
			if(MyApp.isEssenceCategory(lastCategoryId)){
				rdoGroup.check(R.id.rdoEssence);
			}else if(MyApp.isPicCategory(lastCategoryId)){
				rdoGroup.check(R.id.rdoPic);
			}else if(MyApp.isTextCategory(lastCategoryId)){
				rdoGroup.check(R.id.rdoText);
			}else if(MyApp.isAudioCategory(lastCategoryId)){
				rdoGroup.check(R.id.rdoAudio);
			}else{
				rdoGroup.check(R.id.rdoHot);
			}
		}else{
			rdoGroup.check(R.id.rdoHot);
		}

		// 定时检测是否有新更新
		checkArticleUpdateTime = 0;
		handler.sendEmptyMessageDelayed(CHECK_UPDATE, 8000);
	}
	
	/**
	 * Schedules one check 6 seconds later, but only if more than five minutes have passed since
	 * the last one. The new Handler uses the calling thread's looper, and the getActivity check
	 * skips the run once the fragment is detached.
	 */
	public void preCheckUpdate(){
		long timer = System.currentTimeMillis();
		if (timer - checkArticleUpdateTime > 300000) {// 5分钟内不重复检测
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null) {
						checkArticleUpdate();
					}
				}
			}, 6000);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Returns 0 before the views exist.
	 */
	public int getCurrentTab(){
		if(viewPager1!=null){
			return viewPager1.getCurrentItem();
		}else{
			return 0;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.labRefreshCount://提示
				// The tag is the pubtime Long stored by showNewArticleTips.
				long pubtime = (Long) labRefreshCount.getTag();
				labRefreshCount.setAnimation(null);
				labRefreshCount.setVisibility(View.GONE);
				labRefreshCount.setOnClickListener(null);
				refreshPage(pubtime);
				break;
			case R.id.tvTitle://回到顶部
				// A first tap only records the time. A second tap within 600 ms scrolls article
				// pages 0–3 back to the top.
				if (System.currentTimeMillis() - lastClickTime > 600) {
					lastClickTime = System.currentTimeMillis();
				} else {
					if(viewPager1.getCurrentItem()<4){
						ArticlePageFragment fragment = (ArticlePageFragment) adapter.instantiateItem(viewPager1, viewPager1.getCurrentItem());
						if (fragment != null) {
							fragment.backToTop();
						}
					}
				}
				break;
			case R.id.btnRefresh://刷新
				// Article pages refresh through refreshPage, and the two subject pages have their
				// own refresh.
				if(getCurrentTab()<5){
					refreshPage();
				}else{
					Fragment fragment = (Fragment) adapter.instantiateItem(viewPager1, viewPager1.getCurrentItem());
					if(fragment!=null){
						if(fragment instanceof TopSubjectFragment){
							((TopSubjectFragment)fragment).refresh();
						}else if(fragment instanceof SubjectListFragment){
							((SubjectListFragment)fragment).refresh();
						}
					}
				}
				break;
			case R.id.imgAdd:
				ArticlePageFragment.showPostNewDialog(getActivity());
				break;
			case R.id.btnUser:
				((MainActivity) getActivity()).showMenu();
				break;
		}
	}

	
	/**
	 * Shows the header spinner in place of the refresh button until showWaitingView(false)
	 * reverses it, then refreshes from pubtime. Article pages use the pubtime, while subject pages
	 * ignore it.
	 */
	private void refreshPage(long pubtime) {
		Fragment fragment = (Fragment) adapter.instantiateItem(viewPager1, viewPager1.getCurrentItem());
		if(fragment!=null){
			progHeader.setVisibility(View.VISIBLE);
			btnRefresh.setVisibility(View.GONE);
			if(viewPager1.getCurrentItem()<5){
				ArticlePageFragment fragment1 = (ArticlePageFragment) adapter.instantiateItem(viewPager1, viewPager1.getCurrentItem());
				fragment1.refresh(pubtime);
			}else{
				if(fragment!=null){
					if(fragment instanceof TopSubjectFragment){
						((TopSubjectFragment)fragment).refresh();
					}else if(fragment instanceof SubjectListFragment){
						((SubjectListFragment)fragment).refresh();
					}
				}
			}
		}
	}

	/**
	 * Casts the current page to ArticlePageFragment, so onClick calls it only for pages below 5.
	 */
	private void refreshPage() {
		ArticlePageFragment fragment = (ArticlePageFragment) adapter.instantiateItem(viewPager1, viewPager1.getCurrentItem());
		if(fragment!=null){
			progHeader.setVisibility(View.VISIBLE);
			btnRefresh.setVisibility(View.GONE);
			fragment.refresh();
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		Log.d("APP", this.getClass().getSimpleName() + ".onDestroy");
		// Pending checks are dropped so the handler does not run checkArticleUpdate after
		// destruction, and a running request is cancelled.
		handler.removeMessages(PRE_CHECK_UPDATE);
		handler.removeMessages(CHECK_UPDATE);
		super.onDestroy();
		if (taskRequestArticleUpdate != null && taskRequestArticleUpdate.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequestArticleUpdate.cancel(true);
		}
	}

	/** 获取文章更新任务 */
	private AsyncTaskRequestAPI taskRequestArticleUpdate = null;
	/** 上次检测文章更新时间 */
	private long checkArticleUpdateTime = 0;

	/**
	 * Needs an attached activity for the context. Any request still running is cancelled so only
	 * one check is in flight at a time.
	 */
	public void checkArticleUpdate() {
		if (this.taskRequestArticleUpdate != null && this.taskRequestArticleUpdate.getStatus().equals(AsyncTask.Status.RUNNING)) {
			this.taskRequestArticleUpdate.cancel(true);
		}
		this.taskRequestArticleUpdate = new AsyncTaskRequestAPI(this.getActivity().getApplicationContext());
		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/check_article_update_v2";
		if (MyApp.getTicket() != null) {
			request.addArgument("userId", MyApp.getTicket().UserId);
		}
		DBArticle db = DBHelper.getInstance().getDBArticle();
		// The newest stored pubtime for the current category tells the server which articles count
		// as new.
		long pubtime = db.getLastPubtime(categoryId);
		request.addArgument("pubtime", pubtime);
		request.addArgument("categoryId", categoryId);
		taskRequestArticleUpdate.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				// The response may arrive after the fragment is detached, an error occurs or the
				// body is not a JSON object, and in each case it is ignored.
				if (TabArticleBaseFragment.this.getActivity() == null)
					return;// 页面已经关闭
				if (response.Error != null)
					return;
				String content = response.ResponseHTML.trim();
				if (!content.startsWith("{"))
					return;
				try {
					JSONObject result = new JSONObject(content);
					if (!result.isNull("count")) {
						int count = result.getInt("count");
						// With the threshold of 10, a count of 12 shows the tip and a count of 9
						// does not. It is shown on pages 0–3 only. categoryId is read when the
						// response arrives, while pubtime is the value sent.
						if (count >= ARTICLE_REFRESH_TIPS) {
							if (viewPager1.getCurrentItem() < 4) {
								showNewArticleTips(categoryId, count, pubtime);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		taskRequestArticleUpdate.execute(new RequestPacket[] { request });
		// Stamping the time before posting PRE_CHECK_UPDATE makes that message wait a full
		// interval instead of checking at once.
		this.checkArticleUpdateTime = System.currentTimeMillis();
		handler.sendEmptyMessage(PRE_CHECK_UPDATE);
	}
	/**
	 * 显示更新提示
	 */
	public void showNewArticleTips(int categoryId, int count, long pubtime) {
		labRefreshCount.setOnClickListener(this);
		labRefreshCount.setVisibility(View.VISIBLE);
		// Stored so a tap on the label can refresh from this pubtime.
		labRefreshCount.setTag(pubtime);
		// Callers in this class pass counts of 10 or more, so only the count message is reached
		// from here.
		if (count <= 0) {
			labRefreshCount.setText(R.string.news_refresh_no);
		} else {
			labRefreshCount.setText(this.getString(R.string.news_refresh_count));
		}
		// The label stays fully visible for 6 seconds, then fades over 4 seconds. fillAfter keeps
		// it transparent until onAnimationEnd hides it and removes its click listener.
		AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
		alphaAnimation.setStartOffset(6000);
		alphaAnimation.setDuration(4000);
		alphaAnimation.setFillAfter(true);
		alphaAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				labRefreshCount.setVisibility(View.GONE);
				labRefreshCount.setOnClickListener(null);
			}
		});
		labRefreshCount.startAnimation(alphaAnimation);
	}

	/**
	 * Asks the article page at pageIndex for its last position. Returns 0 when the page is null,
	 * and also when the value is Long.MAX_VALUE, since no larger long exists.
	 */
	protected long getLastPubtime(int pageIndex) {
		ArticlePageFragment fragment = (ArticlePageFragment) adapter.instantiateItem(viewPager1, pageIndex);
		long lastPosition = 0;
		if (fragment != null) {
			lastPosition = fragment.getLastPosition();
		}
		if (lastPosition >= Long.MAX_VALUE) {
			lastPosition = 0;
		}
		return lastPosition;
	}
}
