/*
 * Shows one category's articles in a pull-to-refresh list and pages through them by publish time.
 * A fresh page comes from a FragmentCache argument if one is given. Otherwise preLoadData or a
 * scroll near the end calls loadData, which starts an AsyncTaskLoad. That task reads the local
 * database first and asks the server only when the database gives nothing. Network rows reach the
 * list through onProgressUpdate, and database rows and errors through onPostExecute. Both
 * callbacks share loadFrom, lastPosition, articleList, hasMore and adapter with the fragment, so
 * loadFrom must be set before each loadData call.
 */
package com.dalrotia.xiaobao.Fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.dalrotia.xiaobao.AuditArticleActivity;
import com.dalrotia.xiaobao.MyApp;
import com.dalrotia.xiaobao.R;
import com.dalrotia.xiaobao.adapter.ArticleAdapter;
import com.dalrotia.xiaobao.adapter.AudioAdapter;
import com.dalrotia.xiaobao.adapter.PicAdapter;
import com.dalrotia.xiaobao.adapter.TextAdapter;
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
import com.dalrotia.xiaobao.util.ApiUtils;
import com.dalrotia.xiaobao.util.StringUtils;
import com.dalrotia.xiaobao.util.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BaseArticlePageFragment extends Fragment implements View.OnClickListener {

	/**
	 * These values tell the task callbacks what to do with new rows. REFRESH and CHANNEL clear
	 * articleList first and scroll to the top; MORE appends rows to the end.
	 */
	private static final int LOAD_FROM_REFRESH=0;
	private static final int LOAD_FROM_CHANNEL=1;
	private static final int LOAD_FROM_MORE=2;
	
	/**
	 * Page size for a normal load; onFooterRefresh also uses it to tell the first page from later
	 * ones.
	 */
	private static final int PAGE_SIZE=20;

	private ArticleAdapter adapter;
	private TextView labRefreshOk;
	private LinearLayout pnlOffline,pnlWaiting,pnlEmpty;
	private View footerWaiting = null;
	private View pnlHeader;
	private PullToRefreshListView mRefreshableListView;
	public ListView listView;

	private AsyncTaskLoad taskLoadData;

	/**
	 * The single list that every adapter here is built on; the load callbacks clear it or append
	 * to it and then call bindList.
	 */
	private List<Article> articleList = new ArrayList<>();

	/**
	 * Set to true when a task starts and to false when a load ends with no data; while false,
	 * scrolling no longer asks for more.
	 */
	private boolean hasMore = true;
	private int fontSize=18;
	private int categoryId;

	/**
	 * First visible row, recorded when scrolling stops and saved with the cache; preLoadData and
	 * onFooterRefresh reset it to 0 before loading.
	 */
	private int lastPosition=0;
	private int loadFrom=LOAD_FROM_CHANNEL;
	/**
	 * Rows and scroll offset passed in through newInstance; if present, showPage builds the list
	 * from it instead of loading.
	 */
	private FragmentCache fragmentCache;

	private ArticlePageStatusListener onStatusChanged;

	/**
	 * Finger Y positions from the last touch down and up, compared on a fling to choose showRadio
	 * or hideRadio.
	 */
	private float currentY=0;
	private float lastY=0;

	/**
	 * Arguments set here are read back in onCreate, so the category and cache come back when the
	 * fragment is recreated. The cache must be Serializable to fit in the Bundle.
	 */
	public static BaseArticlePageFragment newInstance(int categoryId,FragmentCache data) {
		BaseArticlePageFragment articleFragment = new BaseArticlePageFragment();
		Bundle args = new Bundle();
		args.putInt("CategoryId", categoryId);
		args.putSerializable("Data", data);
		articleFragment.setArguments(args);
		return articleFragment;
	}
	public BaseArticlePageFragment() {
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			categoryId = getArguments().getInt("CategoryId");
			fragmentCache=(FragmentCache)getArguments().getSerializable("Data");
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.article_page, container, false);
		initView(view);

		return view;
	}
	/**
	 * Wires up the views and hides every panel at first; showPage later decides which one to show.
	 * A pull gives a refresh load (preLoadData(false)), and the footer row shows a wait state
	 * during a load-more.
	 */
	protected void initView(View view){
		labRefreshOk=(TextView)view.findViewById(R.id.labRefreshOk);
		pnlWaiting=(LinearLayout)view.findViewById(R.id.pnlWaiting);
		pnlWaiting.setVisibility(View.GONE);

		pnlEmpty=(LinearLayout)view.findViewById(R.id.pnlEmpty);
		pnlEmpty.setVisibility(View.GONE);

		pnlOffline=(LinearLayout)view.findViewById(R.id.pnlOffline);
		pnlOffline.setVisibility(View.GONE);

		pnlEmpty.setOnClickListener(this);
		pnlOffline.setOnClickListener(this);

		mRefreshableListView = (PullToRefreshListView)view.findViewById(R.id.main_refresh_list);
		mRefreshableListView.setVisibility(View.GONE);
		mRefreshableListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				preLoadData(false);
			}
		});
		mRefreshableListView.onRefreshComplete();

		listView = mRefreshableListView.getRefreshableView();

		pnlHeader= LayoutInflater.from(getActivity()).inflate(R.layout.list_item_post,null);
		bindHeader();

		footerWaiting = getActivity().getLayoutInflater().inflate(R.layout.list_item_refresh_footer,null);
		footerWaiting.setVisibility(View.GONE);

		listView.addFooterView(footerWaiting);
		// Returns false so the list still handles the touch itself; only the Y values are recorded
		// for the fling check below.
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()){
					case MotionEvent.ACTION_DOWN:
						lastY=event.getY();
						break;
					case MotionEvent.ACTION_UP:
						currentY=event.getY();
						break;
				}
				return false;
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (adapter != null && hasMore && footerWaiting.getVisibility() == View.GONE) {
					if (visibleItemCount >= 1) {
						int lastItemPosition = firstVisibleItem + visibleItemCount;
						// This fires once the last visible row is within five of the total. For
						// example, 40 rows with first 30 and 5 visible gives 35. The
						// footer check above keeps it from starting a second load while one is
						// showing.
						if (lastItemPosition >= (totalItemCount - 5)) {
							onFooterRefresh(footerWaiting);
						}
					}
				}

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// The first visible row is saved only when scrolling stops, so saveArticlesToCache
				// gets a settled position.
				if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					lastPosition=listView.getFirstVisiblePosition();
				}

				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					// Up and down give the direction. For example, down at y=300 and up at y=500
					// makes currentY > lastY, a downward drag, which calls showRadio. This assumes
					// the parent fragment is a TabArticleBaseFragment.
					if (currentY > lastY) {
						((TabArticleBaseFragment) getParentFragment()).showRadio();
					} else if (currentY < lastY) {
						((TabArticleBaseFragment) getParentFragment()).hideRadio();
					}
					// The values are reset so a later fling with no new touch pair matches neither
					// branch.
					currentY=0;
					lastY=0;
				}
			}
		});

	}
	private void bindHeader(){
		LinearLayout btnPost=(LinearLayout)pnlHeader.findViewById(R.id.btnPost);
		btnPost.setOnClickListener(this);

		LinearLayout btnAudit=(LinearLayout)pnlHeader.findViewById(R.id.btnAudit);
		btnAudit.setOnClickListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Log.d("APP", "PicPageFragment#" + categoryId + ".onActivityCreated");
		// Maps the font mode to a text size: 0 gives 16, 1 gives 18 and 2 gives 22. Any other mode
		// keeps the current value, 18 by default.
		switch (MyApp.getFontMode()){
			case 0:
				fontSize=16;
				break;
			case 1:
				fontSize=18;
				break;
			case 2:
				fontSize=22;
				break;
			default:
				break;
		}
	}
	/**
	 * 显示板块 
	 */
	public void showPage() {

		ImageLoader.getInstance().clearMemoryCache();
		// Returns early if the views are not built yet or the fragment is detached, because the
		// steps below touch both.
		if(pnlWaiting==null ||getActivity()==null)
			return;

		// An adapter already exists, but it is attached again only when the list has none. The
		// scroll position then comes from the cache, or else from lastPosition.
		if (adapter != null) {
			if(listView.getAdapter()==null) {
				listView.setAdapter(adapter);
				adapter.setFontSize(fontSize);
				pnlWaiting.setVisibility(View.GONE);
				pnlEmpty.setVisibility(View.GONE);
				pnlOffline.setVisibility(View.GONE);
				mRefreshableListView.setVisibility(View.VISIBLE);

				listView.setAdapter(adapter);
				if(fragmentCache!=null){
					listView.setSelectionFromTop(fragmentCache.position, fragmentCache.top);
				}else if(lastPosition>0){
					listView.setSelection(lastPosition);
				}
			}
		}else{
			if(fragmentCache!=null){ //恢复缓存
				Utility.println("showPage from cache,position="+fragmentCache.position);
				articleList=fragmentCache.articleList;
				// The adapter type depends on which MyApp category test matches; if none matches,
				// a plain ArticleAdapter is used.
				if(MyApp.isTextCategory(categoryId)){
					adapter=new TextAdapter(getActivity(),articleList);
				}else if(MyApp.isPicCategory(categoryId)){
					adapter=new PicAdapter(getActivity(), articleList);
				}else if(MyApp.isAudioCategory(categoryId)){
					adapter=new AudioAdapter(getActivity(), articleList);
				}else{
					adapter = new ArticleAdapter(getActivity(), articleList);
				}

				adapter.setFontSize(fontSize);
				listView.setAdapter(adapter);

				pnlWaiting.setVisibility(View.GONE);
				pnlEmpty.setVisibility(View.GONE);
				pnlOffline.setVisibility(View.GONE);
				mRefreshableListView.setVisibility(View.VISIBLE);
				listView.setSelectionFromTop(fragmentCache.position,fragmentCache.top);
			}else {
				// With no adapter and no cache, the waiting panel is shown and a channel load
				// starts.
				pnlWaiting.setVisibility(View.VISIBLE);
				pnlEmpty.setVisibility(View.GONE);
				pnlOffline.setVisibility(View.GONE);
				mRefreshableListView.setVisibility(View.GONE);
				loadFrom=LOAD_FROM_CHANNEL;
				preLoadData(true);
			}
		}

		// Records this category as the last one shown, but only when position saving is on.
		if(MyApp.isEnableSavePosition()){
			MyApp.setLastCategory(categoryId);
		}
	}
	/**
	 * Turns a refresh or channel switch into a loadData call. It first saves the current position
	 * and hides the offline and empty panels. It also sets loadFrom, which the task callbacks read
	 * to decide whether to replace the list.
	 */
	private void preLoadData(boolean fromChannel){
		if(MyApp.isEnableSavePosition()){
			saveLastPosition();
		}

		pnlOffline.setVisibility(View.GONE);
		pnlEmpty.setVisibility(View.GONE);


		if(fromChannel){
			loadFrom=LOAD_FROM_CHANNEL;
		}else{
			loadFrom=LOAD_FROM_REFRESH;
		}

		// Category 16 also sends an analytics event.
		switch (categoryId){
			case 16:
				MobclickAgent.onEvent(getActivity(),"PicNew");
				break;
		}


		if(fromChannel && MyApp.isEnableSavePosition()) { //从其他板块切换时,恢复上次位置
			// Element 0 of the saved pair is the cutoff time that saveLastPosition stored; it
			// becomes beforeTime for the load.
			long[] lastTimeAndPostion=MyApp.getLastPosition(categoryId);
			lastPosition=0;
			Log.d("APP","load from channel lastPosition="+lastPosition+",categoryId="+categoryId);
			loadData(lastTimeAndPostion[0]);
		}else{
			lastPosition= 0;
			// The cutoff is 172800000 ms, which is two days, after now, so all rows published up
			// to that point count as before it.
			loadData(System.currentTimeMillis()+172800000L);
		}
	}
	public void refresh() {
		if(listView!=null) {
			preLoadData(false);
		}
	}
	@Override
	public void onPause() {
		if(MyApp.isEnableSavePosition()){
			saveLastPosition();
		}
		super.onPause();
	}
	/**
	 * Saves a cutoff time and the first visible row. For example, first visible row 5 gives
	 * article index 3, and the saved time is that article's Pubtime plus 1 ms. A first visible row
	 * below 2 clamps to index 0.
	 */
	private void saveLastPosition() {
		if (articleList != null && articleList.size() > 0) {
			int position = listView.getFirstVisiblePosition()-2;
			position=position<0?0:position;
			MyApp.setLastPosition(categoryId,articleList.get(position).Pubtime.getTime() + 1, listView.getFirstVisiblePosition());
		}
	}
	/**
	 * A task that is still RUNNING is cancelled before the new one starts, so results from an
	 * older request are not mixed in.
	 */
	private void loadData(long beforeTime) {
		if (taskLoadData != null && taskLoadData.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskLoadData.cancel(true);
		}
		// Asks for PAGE_SIZE rows when lastPosition is 0 or less, or else enough to reach past it.
		// For example, lastPosition 15 asks for 25.
		taskLoadData=new AsyncTaskLoad(beforeTime,lastPosition<=0?PAGE_SIZE:lastPosition+10);
		taskLoadData.executeExt();
	}

	/**
	 * Makes the list visible when it has rows, or shows the empty panel when it has none. The
	 * three MyApp calls run on articleList before the adapter is told about the change. A new
	 * adapter type is chosen here by fixed category ids 16, 1 and 29.
	 */
	private void bindList() {
		if (articleList.size() > 0) {
			mRefreshableListView.setVisibility(View.VISIBLE);
			pnlEmpty.setVisibility(View.GONE);

			MyApp.interWXAttention(articleList, categoryId);
			MyApp.interSubjectRecomment(articleList, categoryId, getActivity());
			MyApp.interCutAd(articleList);
			// An existing adapter already holds articleList, so a data-changed notice is enough.
			if (adapter != null) {
				adapter.setFontSize(fontSize);
				adapter.notifyDataSetChanged();
			}else{
				if(categoryId==16) {
					adapter = new PicAdapter(getActivity(), articleList);
				}else if(categoryId==1) {
					adapter = new TextAdapter(getActivity(), articleList);
				}else if(categoryId==29) {
					adapter = new AudioAdapter(getActivity(), articleList);
				}else{
					adapter = new ArticleAdapter(getActivity(), articleList);
				}
				adapter.setFontSize(fontSize);
				listView.setAdapter(adapter);
			}
		} else {
			pnlEmpty.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The empty and offline panels act as retry buttons and start a refresh load. Post and audit
	 * both need a login ticket; without one, the user gets a toast and the listener is asked to
	 * start a login.
	 */
	@Override
	public void onClick(View sender) {
		switch(sender.getId()){
			case R.id.pnlEmpty:
			case R.id.pnlOffline:
				pnlWaiting.setVisibility(View.VISIBLE);
				preLoadData(false);
				break;
			case R.id.btnPost:
				if (MyApp.getTicket() != null) {
					showPostNewDialog(getActivity());
				} else {
					Utility.showToast(getActivity().getApplicationContext(),R.string.alert_please_login,Toast.LENGTH_SHORT);
					if(onStatusChanged!=null){
						onStatusChanged.onPageRequestLogin();
					}
				}

				break;
			case R.id.btnAudit:
				if (MyApp.getTicket() != null ) {
					Intent pickerIntent = new Intent(getActivity(), AuditArticleActivity.class);
					startActivity(pickerIntent);
				} else {
					Utility.showToast(getActivity().getApplicationContext(),R.string.alert_please_login,Toast.LENGTH_SHORT);
					if(onStatusChanged!=null){
						onStatusChanged.onPageRequestLogin();
					}
				}
				break;
		}
	}

	/**
	 * Loads the next page older than the last row in the adapter. The footer stays visible until a
	 * task callback hides it, and the scroll listener checks that to avoid starting a second load.
	 */
	protected void onFooterRefresh(View view){
		if(adapter!=null && adapter.getCount()>0 && hasMore){
			loadFrom=LOAD_FROM_MORE;
			lastPosition=0;
			view.setVisibility(View.VISIBLE);
			// The oldest row's Pubtime becomes beforeTime for the next page.
			Article lastItem=adapter.getItem(adapter.getCount()-1);

			Utility.println("load next page from "+ StringUtils.formatDateTime(lastItem.Pubtime,"yyyy-MM-dd HH:mm:ss"));
			loadData(lastItem.Pubtime.getTime());

			// With PAGE_SIZE 20, a first page of 20 rows gives a count of 20, which is 21 or less,
			// so the prompt runs. After a second page the count is 40, and it does not.
			if(adapter.getCount()<=(PAGE_SIZE+1)) { //仅第一页时提示登录
				if(MyApp.getTicket()==null){
					alertLogin();
				}
				if(onStatusChanged!=null){
					onStatusChanged.onPlayPopAnim();
				}
			}
		}
	}
	/**
	 * Asks for the login dialog only if it was never shown, or if at least 259200000 ms, which is
	 * three days, have passed since the last one.
	 */
	private void alertLogin(){
		long lastAlertLoginTime = MyApp.getLastAlertLoginTime();
		if (lastAlertLoginTime <= 0 || System.currentTimeMillis() - lastAlertLoginTime >= 259200000L) {
			if(onStatusChanged!=null) {
				onStatusChanged.onShowLoginDialog();
			}
		}
	}
	/**
	 * Opens the post dialog, which can be closed with back or by touching outside it.
	 */
	public static void showPostNewDialog(Context context) {
		PostNewDialog dialog=new PostNewDialog(context,R.style.MyDialog);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		// The width is set after show(), to the display width minus 40dp, with height wrapping the
		// content.
		dialog.getWindow().setLayout(dialog.getWindow().getWindowManager().getDefaultDisplay().getWidth() - Utility.dip2px(context, 40), ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	@Override
	public void onDestroyView() {
		Log.d("APP", "ArticlePageFragment#" + categoryId + ".onDestroyView");
		saveArticlesToCache();
		super.onDestroyView();
	}

	/**
	 * Hands the rows, lastPosition and the first child's top offset to the listener, which can
	 * pass them back as a FragmentCache. Nothing is saved when there is no listener or no rows.
	 */
	private void saveArticlesToCache(){
		if(onStatusChanged!=null && articleList.size()>0){
			int top=0;
			View firstChild=listView.getChildAt(0);
			if(firstChild!=null){
				top=firstChild.getTop();
			}
			onStatusChanged.onPageStateSaveing(categoryId, articleList, lastPosition, top);
		}
	}
	@Override
	public void onDestroy() {
		if (adapter != null) {
			adapter.onDestroy();
		}
		onStatusChanged = null;
		super.onDestroy();
	}

	/**
	 * Returns the Pubtime of the row two above the first visible one, clamped to the list's
	 * bounds. For example, first visible 1 gives -1, which clamps to index 0. An empty list
	 * returns Long.MAX_VALUE.
	 */
	public long getLastPosition(){
		long result;
		if (articleList != null && articleList.size() > 0) {
			int position = listView.getFirstVisiblePosition()-2;
			if (position >= articleList.size()) position = articleList.size() - 1;
			 if(position<0){
				position = 0;
			}
			result=articleList.get(position).Pubtime.getTime();
		}else{
			result=Long.MAX_VALUE;
		}
		return result;
	}

	/**
	 * Loads up to count rows older than beforeTime for one category. Database rows come back from
	 * doInBackground; network rows are sent through publishProgress.
	 */
	class AsyncTaskLoad extends com.dalrotia.xiaobao.util.AsyncTask<Void, List<Article>, Object[]> {
		private long beforeTime;
		private int refreshCount=0;
		private long lastPubtime=0;

		private int count;

		public AsyncTaskLoad(long beforeTime,int count) {
			super();
			this.beforeTime = beforeTime;
			this.count=count;

			// Only on a refresh with rows already shown, the newest row's time is kept and sent to
			// the server as lastTime; otherwise it stays 0.
			if(BaseArticlePageFragment.this.loadFrom==LOAD_FROM_REFRESH && adapter!=null && adapter.getCount()>0){//可计算刷新数
				lastPubtime=adapter.getItem(0).Pubtime.getTime();
			}
		}

		@Override
		protected void onPreExecute() {
			// hasMore is reset at each start, so a list that earlier ran out can page again after
			// a refresh.
			hasMore=true;
			if(onStatusChanged!=null){
				onStatusChanged.onPageLoading(categoryId,true);
			}
		}
		/**
		 * Refresh loads skip the database and always go to the network. Other loads go to the
		 * network only when the database gives null or no rows.
		 */
		@Override
		protected Object[] doInBackground(Void... params) {
			if (getActivity() == null) {
				return null;
			}
			
			String error = null;
			List<Article> result = null;
			boolean fromNetwork=false;

			Log.d("APP", "AsyncTaskLoad beforeTime=" + StringUtils.formatDateTime(new Date(beforeTime), "yyyy-MM-dd HH:mm:ss"));
			{
				DBArticle db = DBHelper.getInstance().getDBArticle();
				if(loadFrom!=LOAD_FROM_REFRESH){
					result=db.getList(categoryId,beforeTime,count);
					Log.d("APP", "AsyncTaskLoadFromCache from db categoryId="+categoryId+" count="+count+" result="+result.size());
				}
				if(result==null || result.size()==0) {

					RequestPacket request = new RequestPacket();
					request.api = "/?json=gender/category_article_list";

					request.addArgument("categoryId", categoryId);
					request.addArgument("beforeDate", StringUtils.formatDateTime(new Date(beforeTime), "yyyy-MM-dd"));
					request.addArgument("lastTime", lastPubtime);

					request.addArgument("fields", "ArticleId,Title,UserId,UserNick,UserIcon,Content,Pic,Pubtime,Hits,Goods,Shares,Comments");
					ResponsePacket response = new ResponsePacket();
					TransServer server = new TransServer(MyApp.getWebServerHost());
					ApiUtils.packagingArgument(request);
					fromNetwork = true;
					// The response fields read below are the ones these handler methods fill. A
					// server exception and any other failure map to different error messages. A
					// reply that parses as an error sets Error, and any other reply is kept as
					// ResponseHTML.
					server.request(request, new ResponseHandler() {
						@Override
						public void onError(Object source, RequestPacket request, Exception e) {
							response.Error = new ResponseError();
							if (getActivity() == null)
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
						public void onReceive(Object source, RequestPacket request, String responseHtml) {
							response.Error = ResponseError.parseJson(responseHtml);
							if (response.Error == null) {
								response.ResponseHTML = responseHtml;
							}
						}
					});

					// If the fragment was detached during the request, no rows are parsed; only
					// the error value is returned.
					if (getActivity() == null)
						return new Object[]{null,error};
					if (response.Error == null) {
						// Only a body starting with "[" is parsed as an article array; any other
						// body counts as a network error.
						if (response.ResponseHTML.startsWith("[")) {
							result = Article.parseJsonArray(response.ResponseHTML);
							if (result != null && result.size() > 0) {
								for(Article article:result) {
									article.CategoryId=categoryId;
								}
								// Each row gets this category id, then the rows go to the UI
								// thread through onProgressUpdate.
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
			}
			// Network rows were already published, so only database rows go to onPostExecute. That
			// way no row is added twice.
			return !fromNetwork?new Object[]{result,error}:new Object[]{null,error};
		}

		@Override
		protected void onProgressUpdate(List<Article>... values) {
			Log.d("APP", "ArticlePageFragment.onProgressUpdate:" + values[0].size());
			if(getActivity()==null)
				return;

			pnlWaiting.setVisibility(View.GONE);
			if(onStatusChanged!=null){
				onStatusChanged.onPageLoading(categoryId,false);
			}

			mRefreshableListView.onRefreshComplete();
			footerWaiting.setVisibility(View.GONE);

			if(loadFrom==LOAD_FROM_REFRESH || loadFrom==LOAD_FROM_CHANNEL) {
				articleList.clear();
			}
			articleList.addAll(values[0]);

			hasMore = true;
			bindList();

			if(loadFrom==LOAD_FROM_REFRESH || loadFrom==LOAD_FROM_CHANNEL){
				if(onStatusChanged!=null) {
					onStatusChanged.onRefreshed(categoryId, articleList.get(0).Pubtime.getTime());
				}
			}
			if(loadFrom==LOAD_FROM_REFRESH ) {
				playRefreshOkAmin(refreshCount);
			}
			if(loadFrom!=LOAD_FROM_MORE){
				listView.setSelection(0);
			}else{
				Utility.showToast(getActivity().getApplicationContext(),getString(R.string.news_random_to, StringUtils.formatDateTime(new Date(beforeTime), "yyyy年M月d日")),Toast.LENGTH_SHORT);
			}
		}

		@Override
		protected void onPostExecute(Object[] data) {
			Log.d("APP", "ArticlePageFragment.onPostExecute:loadFrom=" + loadFrom);
			if(getActivity()==null)
				return;

			List<Article> result=(List<Article>)data[0];
			String error=(String)data[1];


			// Null rows with no error mean a network load succeeded and onProgressUpdate already
			// handled it, so nothing more is done.
			if(result==null && error==null){
				return;
			}
			pnlWaiting.setVisibility(View.GONE);
			if(onStatusChanged!=null){
				onStatusChanged.onPageLoading(categoryId,false);
			}

			mRefreshableListView.onRefreshComplete();
			footerWaiting.setVisibility(View.GONE);

			if (error == null && result!=null) {
				if (result.size() > 0) {
					if(loadFrom==LOAD_FROM_REFRESH || loadFrom==LOAD_FROM_CHANNEL) {
						articleList.clear();
					}
					articleList.addAll(result);
					bindList();


					switch (loadFrom) {
						case LOAD_FROM_REFRESH:
							listView.setSelection(0);
							break;
						case LOAD_FROM_MORE:
							break;
						case LOAD_FROM_CHANNEL:
							listView.setSelection(0);
							Log.d("APP", "categoryId=" + categoryId + ",loadFrom=" + loadFrom + ",lastPosition=" + lastPosition);
							if (lastPosition > 0) {
								listView.setSelection(0);
							}
							break;
					}
				}else{
					if(articleList.size()<=0) {
						pnlEmpty.setVisibility(View.VISIBLE);
						pnlOffline.setVisibility(View.GONE);
						mRefreshableListView.setVisibility(View.GONE);
					}
					if (result.size() < PAGE_SIZE) {
						hasMore = false;
					}
				}
			} else if (error!=null) {
				// Errors are classed by comparing the message with string resources. A network
				// error shows a toast if rows are shown, or else the offline panel. No data stops
				// paging and, except on a load-more, shows the empty panel. Anything else is shown
				// as a toast.
				if (getString(R.string.alert_NetWorkErr).equals(error)) {
					if(articleList!=null && articleList.size()>0) {
						Utility.showToast(getActivity().getApplicationContext(),R.string.alert_NetWorkErr, Toast.LENGTH_SHORT);
					}else{
						pnlOffline.setVisibility(View.VISIBLE);
					}
				} else if (getString(R.string.news_nodata).equals(error)) {
					hasMore = false;
					if(loadFrom!=LOAD_FROM_MORE) {
						pnlEmpty.setVisibility(View.VISIBLE);
						mRefreshableListView.setVisibility(View.GONE);
					}
				} else {
					Utility.showToast(getActivity().getApplicationContext(), error, Toast.LENGTH_SHORT);
				}
			}
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println(this+" Canceled");
		}
		private int getRefreshCount(List<Article> list){
			int result=0;
			for(Article article:list){
				if(article.Pubtime.getTime()>lastPubtime){
					result++;
				}
			}
			return result;
		}
	}

	/**
	 * Shows a refresh result label, either a no-new-items message or a count.
	 */
	private void playRefreshOkAmin(int count){
		labRefreshOk.setVisibility(View.VISIBLE);
		if(count<=0){
			labRefreshOk.setText(R.string.news_refresh_no);
		}else{
			labRefreshOk.setText(getString(R.string.news_refresh_yes,count));
		}
		// The label fades from 0.9 to fully clear over 5 seconds and is hidden when the animation
		// ends.
		AlphaAnimation am=new AlphaAnimation(0.90f,0f);
		am.setDuration(5000);
		am.setFillAfter(false);
		am.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			@Override
			public void onAnimationEnd(Animation arg0) {
				labRefreshOk.setVisibility(View.GONE);
			}
		});
		labRefreshOk.startAnimation(am);
	}
	@Override
	public void onAttach(Activity activity) {
		// The activity becomes the status listener only if it implements
		// ArticlePageStatusListener; otherwise every listener callback in this class is skipped.
		if(activity!=null && activity instanceof ArticlePageStatusListener) {
			onStatusChanged=(ArticlePageStatusListener)activity;
		}
		super.onAttach(activity);
	}
	@Override
	public void onDetach() {
		onStatusChanged=null;
		super.onDetach();
	}

}
