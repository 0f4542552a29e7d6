/*
 * Shows a pull-to-refresh list of audio articles for one category, loading pages on a background
 * task from the local article database or, when that yields nothing, from the web server. The load
 * path is showPage or a click or a pull or a scroll, then preLoadData or onFooterRefresh, then
 * loadData, then AsyncTaskLoad, whose callbacks fill articleList and call bindList to create or
 * refresh the adapter. The loadFrom field is shared state: callers set it before starting a task,
 * and the task's callbacks read it to decide whether to replace the list or append to it. The
 * waiting, empty and offline panels and the list view are switched so that mostly one of them
 * shows at a time. The scroll position can be saved on pause or view destruction as a publish time
 * plus an index, and read back on the next channel load.
 */
package com.dalrotia.xiaobao.Fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.dalrotia.xiaobao.AuditArticleActivity;
import com.dalrotia.xiaobao.MainActivity;
import com.dalrotia.xiaobao.MyApp;
import com.dalrotia.xiaobao.R;
import com.dalrotia.xiaobao.adapter.AudioAdapter;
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

public class AudioFragment extends Fragment implements View.OnClickListener,
		MainActivity.OnPageListener {
	/**
	 * Number of articles shown per page, and the default request size for loadData.
	 */
	private static final int PAGE_SIZE = 20;
	/**
	 * LOAD_FROM_REFRESH and LOAD_FROM_CHANNEL make the task callbacks clear articleList before
	 * adding results; LOAD_FROM_MORE appends instead.
	 */
	private static final int LOAD_FROM_REFRESH = 0;
	private static final int LOAD_FROM_CHANNEL = 1;
	private static final int LOAD_FROM_MORE = 2;

	private MainActivity parent;
	private LinearLayout pnlWaiting;
	private LinearLayout pnlEmpty;
	private LinearLayout pnlOffline;
	private Button btnRefresh;
	private ProgressBar progHeader;
	private TextView labRefreshOk;
	private View pnlHeader;
	private Button btnUser;
	private PullToRefreshListView pullToRefreshListView;
	private ListView listView;
	private View footerWaiting = null;
	private List<Article> articleList = new ArrayList<Article>();
	private AudioAdapter adapter;
	/**
	 * Cleared when a load reports no data, and set again on every successful bind or pull; it
	 * gates the scroll-triggered load-more.
	 */
	private boolean hasMore = true;
	private AsyncTaskLoad taskLoadData;
	/**
	 * Category queried from the database and sent as the categoryId request argument.
	 */
	private int categoryId = 29;
	private int fontSize = 18;
	/**
	 * Index of the first visible row, updated whenever scrolling stops.
	 */
	private int lastPosition = 0;
	private int loadFrom = LOAD_FROM_CHANNEL;
	private FragmentCache fragmentCache;

	/**
	 * Stores the cache in the arguments under "Data", which onCreate reads back.
	 */
	public static AudioFragment newInstance(FragmentCache cache) {
		AudioFragment f = new AudioFragment();

		// Supply index input as an argument.
		Bundle args = new Bundle();
		args.putSerializable("Data", cache);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		// The cast requires the host activity to be a MainActivity; any other host throws
		// ClassCastException here.
		parent = (MainActivity) activity;

		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d("APP", "AudioFrament.onCreate");
		if (getArguments() != null)
			fragmentCache = (FragmentCache) getArguments().getSerializable(
					"Data");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tab_audio, container, false);
		initView(view);
		Log.d("APP", "TabAudioFrament.onCreateView");

		return view;
	}

	@SuppressLint("InflateParams")
	private void initView(View view) {
		// toolbar
		ImageView imgAdd = (ImageView) view.findViewById(R.id.imgAdd);
		imgAdd.setOnClickListener(this);
		btnUser = (Button) view.findViewById(R.id.btnUser);
		btnUser.setOnClickListener(this);

		btnRefresh = (Button) view.findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(this);
		progHeader = (ProgressBar) view.findViewById(R.id.progHeader);
		labRefreshOk = (TextView) view.findViewById(R.id.labRefreshOk);

		// Items
		pnlWaiting = (LinearLayout) view.findViewById(R.id.pnlWaiting);
		// The waiting panel starts visible, so the first preLoadData hides the header spinner and
		// shows this full-screen panel instead.
		pnlWaiting.setVisibility(View.VISIBLE);

		pnlEmpty = (LinearLayout) view.findViewById(R.id.pnlEmpty);
		pnlEmpty.setVisibility(View.GONE);
		pnlEmpty.setOnClickListener(this);

		// 网络断开的提示
		pnlOffline = (LinearLayout) view.findViewById(R.id.pnlOffline);
		pnlOffline.setVisibility(View.GONE);
		pnlOffline.setOnClickListener(this);

		pullToRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.main_refresh_list);
		pullToRefreshListView.setVisibility(View.GONE);
		pullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Stops any playing audio before the list content is replaced.
						if (adapter != null)
							adapter.stopAudio();
						preLoadData(false);
						// The pull-to-refresh view shows its own indicator, so the header spinner
						// that preLoadData may have shown is hidden again.
						progHeader.setVisibility(View.GONE);

						hasMore = true;
					}
				});
		// Ensures the pull view does not start in its refreshing state.
		pullToRefreshListView.onRefreshComplete();

		// init the list
		listView = pullToRefreshListView.getRefreshableView();
		// The header view is inflated and its buttons wired, but it is not added to the list here.
		pnlHeader = LayoutInflater.from(getActivity()).inflate(
				R.layout.list_item_post, null);
		bindHeader();

		footerWaiting = getActivity().getLayoutInflater().inflate(
				R.layout.list_item_refresh_footer, null);
		footerWaiting.setVisibility(View.GONE);

		listView.addFooterView(footerWaiting);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (adapter == null)
					return;
				// Requiring the footer to be hidden stops repeated triggers while a page is
				// loading, because onFooterRefresh shows it and the task callbacks hide it again.
				if (hasMore && footerWaiting.getVisibility() == View.GONE
						&& visibleItemCount >= 1) {

					// 滑到距列表末尾5项时触发加载更多
					if (firstVisibleItem + visibleItemCount >= totalItemCount - 5) {
						onFooterRefresh(footerWaiting);
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					lastPosition = listView.getFirstVisiblePosition();
				}
			}
		});
	}

	private void bindHeader() {
		LinearLayout btnPost = (LinearLayout) pnlHeader
				.findViewById(R.id.btnPost);
		btnPost.setOnClickListener(this);
		LinearLayout btnAudit = (LinearLayout) pnlHeader
				.findViewById(R.id.btnAudit);
		btnAudit.setOnClickListener(this);
	}

	// check have new point
	public void showNewPoint(long newPubtime, int news, long hotPubtime,
			int hots) {
		Utility.println("TabAudioFragment.showNewPoint:" + news + ","
				+ hots);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d("APP", "TabAudioFrament.onActivityCreated");

		// Font modes 0, 1 and 2 map to sizes 16, 18 and 22; any other mode keeps the current size,
		// 18 by default.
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

		showPage();
	}

	@Override
	public void onPause() {
		Log.d("APP", "TabAudioFragment.onPause" + " lastPosition="
				+ lastPosition);
		if (MyApp.isEnableSavePosition())
			saveLastPosition();
		super.onPause();
	}

	@Override
	public void onPageShowed() {

	}

	/**
	 * If the adapter already exists but is not attached to the recreated list, it is reattached
	 * and the last row restored without reloading; if no adapter exists yet, a channel load starts
	 * behind the waiting panel.
	 */
	private void showPage() {
		if (pnlWaiting != null && getActivity() != null) {
			if (adapter != null) {
				if (listView.getAdapter() == null) {
					listView.setAdapter(adapter);
					adapter.setFontSize(fontSize);
					pnlWaiting.setVisibility(View.GONE);
					pnlEmpty.setVisibility(View.GONE);
					pnlOffline.setVisibility(View.GONE);
					pullToRefreshListView.setVisibility(View.VISIBLE);

					listView.setAdapter(adapter);
					if (lastPosition > 0)
						listView.setSelection(lastPosition);
				}
			} else { // adapter==null
				pnlWaiting.setVisibility(View.VISIBLE);
				pnlEmpty.setVisibility(View.GONE);
				pnlOffline.setVisibility(View.GONE);
				pullToRefreshListView.setVisibility(View.GONE);
				loadFrom = LOAD_FROM_CHANNEL;
				preLoadData(true);
			}
			if (MyApp.isEnableSavePosition())
				MyApp.setLastCategory(categoryId);
		}
	}

	/**
	 * Chooses between the header spinner and the full waiting panel based on whether the waiting
	 * panel is showing, hides the refresh button and status panels, and picks the time bound for
	 * loadData.
	 */
	private void preLoadData(boolean fromChannel) {
		if (pnlWaiting.getVisibility() == View.GONE)
			progHeader.setVisibility(View.VISIBLE);
		else
			progHeader.setVisibility(View.GONE);
		btnRefresh.setVisibility(View.GONE);
		pnlOffline.setVisibility(View.GONE);
		pnlEmpty.setVisibility(View.GONE);

		if (fromChannel)
			loadFrom = LOAD_FROM_CHANNEL;
		else
			loadFrom = LOAD_FROM_REFRESH;
		switch (categoryId) {
		case 16:
			MobclickAgent.onEvent(getActivity(), "PicNew");
			break;
		}

		// A channel load with position saving enabled uses the publish time stored by
		// saveLastPosition as the upper bound; lastPosition is still reset to 0, so loadData asks
		// for one normal page.
		if (fromChannel && MyApp.isEnableSavePosition()) {
			long lastTimeAndPostion[] = MyApp.getLastPosition(categoryId);
			this.lastPosition = 0;
			Log.d("APP", "load from channel lastPosition=" + lastPosition
					+ ",categoryId=" + categoryId);
			loadData(lastTimeAndPostion[0]);
		} else {
			this.lastPosition = 0;
			// A refresh uses a bound two days past now, 2 * 24 * 3600 * 1000 = 172,800,000 ms
			// ahead.
			loadData(System.currentTimeMillis() + 2 * 24 * 3600 * 1000L);
		}
	}

	/**
	 * Only one load task runs at a time: a running one is cancelled before the new one starts.
	 */
	private void loadData(long beforeTime) {
		if (taskLoadData != null
				&& taskLoadData.getStatus().equals(AsyncTask.Status.RUNNING))
			taskLoadData.cancel(true);
		taskLoadData = new AsyncTaskLoad(beforeTime,
				lastPosition <= 0 ? PAGE_SIZE : lastPosition
						+ PAGE_SIZE / 2);
		taskLoadData.executeExt();
	}

	/**
	 * Loads one batch of articles off the main thread. Database results come back through
	 * onPostExecute; network results are published through onProgressUpdate and saved to the
	 * database, while the final result then carries no list.
	 */
	class AsyncTaskLoad extends com.dalrotia.xiaobao.util.AsyncTask<Void, List<Article>, Object[]> {
		private long beforeTime;
		private int count;
		private int refreshCount = 0;
		private long lastPubtime = Long.MAX_VALUE;

		public AsyncTaskLoad(long beforeTime, int count) {
			this.beforeTime = beforeTime;
			this.count = count;

			// For a refresh over a non-empty list, the newest shown item's publish time becomes
			// the baseline for counting new articles; otherwise it stays Long.MAX_VALUE, so
			// getRefreshCount returns 0.
			if (loadFrom == LOAD_FROM_REFRESH && adapter != null
					&& adapter.getCount() > 0) {
				lastPubtime = adapter.getItem(0).Pubtime.getTime();
			}
		}

		@Override
		protected Object[] doInBackground(Void... args) {
			Object result[] = null;
			if (getActivity() == null)
				return null;

			String error = null;
			Log.d("APP",
					"AsyncTaskLoad beforeTime="
							+ StringUtils.formatDateTime(
									new Date(beforeTime), "yyyy-MM-dd HH:mm:ss"));
			List<Article> articles = null;
			DBArticle db = DBHelper.getInstance().getDBArticle();
			boolean isExecuteRequest = false;

			// load from db
			if (loadFrom != LOAD_FROM_REFRESH) {
				// Every load except a pull or button refresh reads the database first, newest
				// before beforeTime, up to count rows.
				articles = db.getList(categoryId, beforeTime, count);
				Log.d("APP", "AsyncTaskLoadFromCache from db categoryId="
						+ categoryId + " count=" + count+" result="+articles.size());
			}

			// load from network
			if (articles == null || articles.size() == 0) {
				RequestPacket request = new RequestPacket();
				request.api = "/?json=gender/category_article_list";
				request.addArgument("categoryId", categoryId);
				request.addArgument("beforeDate", StringUtils.formatDateTime(
						new Date(beforeTime), "yyyy-MM-dd"));
				// Sends the newest publish time already shown, or Long.MAX_VALUE when there is
				// none.
				request.addArgument("lastTime", lastPubtime);
				request.addArgument(
						"fields",
						"ArticleId,Title,UserId,UserNick,UserIcon,Content,Pic,Audio,Pubtime,Hits,Goods,Shares,Comments");

				final ResponsePacket response = new ResponsePacket();
				TransServer server = new TransServer(MyApp.getWebServerHost());
				ApiUtils.packagingArgument(request);
				isExecuteRequest = true;
				server.request(request, new ResponseHandler() {
					@Override
					public void onError(Object sender, RequestPacket request,
							Exception e) {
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
					public void onReceive(Object sender, RequestPacket request,
							String responseHtml) {
						response.Error = ResponseError.parseJson(responseHtml);
						if (response.Error == null) {
							response.ResponseHTML = responseHtml;
						}
					}
				});
				// The response object is read right after request returns, so its fields must
				// already be filled by the handler at that point.
				if (getActivity() == null)
					return new Object[] { null, error };

				if (response.Error == null) {
					// Only a body starting with "[" is parsed as an article array; any other body
					// is reported as a network error.
					if (response.ResponseHTML.startsWith("[")) {
						articles = Article.parseJsonArray(response.ResponseHTML);
						if (articles != null && articles.size() > 0) {
							// set the categroyId to article;
							for (Article article : articles)
								article.CategoryId = categoryId;

							refreshCount = getRefreshCount(articles);
							// Shows at most the first PAGE_SIZE articles at once, while the whole
							// array is saved to the database on the next line.
							publishProgress(articles.subList(0, articles.size() > PAGE_SIZE ? PAGE_SIZE
									: articles.size()));
							db.saveList(articles);
						} else {
							error = getString(R.string.news_nodata);
						}
					} else {
						error = getString(R.string.alert_NetWorkErr);
					}
				} else
					error = response.Error.Message;
			}

			// After a network request the list is never returned, since it was already published;
			// onPostExecute then sees a null list and, without an error, returns early.
			if (!isExecuteRequest)
				result = new Object[] { articles, error };
			else
				result = new Object[] { null, error };
			return result;
		}

		@Override
		protected void onProgressUpdate(List<Article>... values) {
			Log.d("APP", "TabAudioFragment.onProgressUpdate:"
					+ values[0].size());
			if (getActivity() == null)
				return;

			pnlWaiting.setVisibility(View.GONE);
			progHeader.setVisibility(View.GONE);
			btnRefresh.setVisibility(View.VISIBLE);
			pullToRefreshListView.onRefreshComplete();
			footerWaiting.setVisibility(View.GONE);

			// clear list
			if (loadFrom == LOAD_FROM_REFRESH || loadFrom == LOAD_FROM_CHANNEL)
				articleList.clear();
			articleList.addAll(values[0]);
			hasMore = true;
			bindList();
			// The new-article label is shown only after a pull or button refresh, with the count
			// found by getRefreshCount.
			if (loadFrom == LOAD_FROM_REFRESH)
				playRefreshOkAmin(refreshCount);
			if (loadFrom != LOAD_FROM_MORE)
				listView.setSelection(0);
		}

		@Override
		protected void onPostExecute(Object[] result) {
			Log.d("APP", "TabAudioFragment.onPostExecute");
			if (getActivity() == null)
				return;

			List<Article> articles = (List<Article>) result[0];
			String error = (String) result[1];

			// A null list with no error means the rows arrived through onProgressUpdate, so
			// nothing is left to do here.
			if (articles == null && error == null) // 异步加载中，不处理
				return;

			pnlWaiting.setVisibility(View.GONE);
			progHeader.setVisibility(View.GONE);
			btnRefresh.setVisibility(View.VISIBLE);
			pullToRefreshListView.onRefreshComplete();
			footerWaiting.setVisibility(View.GONE);

			if (error == null && articles != null) {
				if (articles.size() > 0) {

					// clear list
					if (loadFrom == LOAD_FROM_REFRESH
							|| loadFrom == LOAD_FROM_CHANNEL)
						articleList.clear();
					articleList.addAll(articles);
					bindList();

					switch (loadFrom) {
					case LOAD_FROM_CHANNEL:
						listView.setSelection(0);
						Log.d("APP", "categoryId=" + categoryId
								+ ",loadFrom=" + loadFrom + ",lastPosition="
								+ lastPosition);
						listView.setSelection(0);
						break;
					case LOAD_FROM_REFRESH:
						listView.setSelection(0);
						break;
					}
				} else {
					if (articleList.size() <= 0) {
						// 显示暂无数据
						pnlEmpty.setVisibility(View.VISIBLE);
						pullToRefreshListView.setVisibility(View.GONE);
					}
					// 返回少于PAGE_SIZE条时认为没有更多数据了
					if (articles.size() < PAGE_SIZE)
						hasMore = false;
				}
			} else { // 提示出错
				if (error != null) {
					// A network error shows only a toast when rows are already on screen, and the
					// offline panel when the list is empty.
					if (getString(R.string.alert_NetWorkErr).equals(error)) {
						if (articleList != null && articleList.size() > 0)
							Utility.showToast(getActivity()
									.getApplicationContext(),
									R.string.alert_NetWorkErr, Toast.LENGTH_SHORT);
						else
							pnlOffline.setVisibility(View.VISIBLE);
					} else if (getString(R.string.news_nodata).equals(error)) {
						// The server reported no data, so scrolling stops asking for more; the
						// empty panel replaces the list except during load-more, where existing
						// rows stay.
						hasMore = false; // 没有更多了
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

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println(this + " Canceled");
		}

		/**
		 * 在执行下拉刷新时，得到新刷的文章数
		 */
		private int getRefreshCount(List<Article> articles) {
			int result = 0;

			for (Article item : articles) {
				if (item.Pubtime.getTime() > this.lastPubtime)
					result++;
			}

			return result;
		}
	}

	/**
	 * Creates the adapter on the first non-empty bind and only notifies it afterwards, so adapter
	 * stays null until data has loaded once; an empty list shows the empty panel.
	 */
	private void bindList() {
		if (articleList != null && articleList.size() > 0) {
			pullToRefreshListView.setVisibility(View.VISIBLE);
			pnlEmpty.setVisibility(View.GONE);
			// 插播广告
			MyApp.interCutAd(articleList);

			if (adapter != null) {
				adapter.setFontSize(fontSize);
				adapter.notifyDataSetChanged();
			} else {
				adapter = new AudioAdapter(getActivity(), articleList);
				adapter.setFontSize(fontSize);
				listView.setAdapter(adapter);
			}
		} else {
			pnlEmpty.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pnlEmpty: // 空列表的展位点击
		case R.id.pnlOffline:
		case R.id.btnRefresh: // 刷新
			// Showing the waiting panel first makes preLoadData hide the header spinner, so the
			// full panel acts as the indicator.
			pnlWaiting.setVisibility(View.VISIBLE);
			if (adapter != null)
				adapter.stopAudio();
			preLoadData(false);
			break;
		case R.id.btnUser: // 显示用户信息
			parent.showMenu();
			break;
		case R.id.imgAdd:
			ArticlePageFragment.showPostNewDialog(getActivity());
			break;
		case R.id.btnPost:
			// Posting and auditing need a login ticket; without one a toast asks the user to log
			// in and the side menu opens.
			if (MyApp.getTicket() != null)
				ArticlePageFragment.showPostNewDialog(getActivity());
			else {
				Utility.showToast(getActivity().getApplicationContext(), R.string.alert_please_login, Toast.LENGTH_SHORT);
				parent.showMenu();
			}
			break;
		case R.id.btnAudit:
			if (MyApp.getTicket() != null) {
				Intent intent = new Intent(getActivity(),
						AuditArticleActivity.class);
				startActivity(intent);
			} else {
				Utility.showToast(getActivity().getApplicationContext(), R.string.alert_please_login, Toast.LENGTH_SHORT);
				parent.showMenu();
			}
			break;
		}
	}

	/**
	 * Loads the page older than the last adapter item by using that item's publish time as the
	 * upper bound, and shows the footer so the scroll listener does not trigger again until the
	 * load finishes.
	 */
	protected void onFooterRefresh(View view) {
		if (adapter == null || adapter.getCount() <= 0 || !hasMore)
			return;

		loadFrom = LOAD_FROM_MORE;
		this.lastPosition = 0;
		view.setVisibility(View.VISIBLE);
		Article lastArticle = adapter.getItem(adapter.getCount() - 1);
		Utility.println("load next page from "
				+ StringUtils.formatDateTime(lastArticle.Pubtime,
						"yyyy-MM-dd HH:mm:ss"));
		loadData(lastArticle.Pubtime.getTime());

		Utility.println("adapter.getCount()=" + adapter.getCount());

		// With at most one page plus one item loaded, a user without a ticket may get the login
		// prompt, and the pop animation plays in any case.
		if (adapter.getCount() <= PAGE_SIZE + 1) {
			if (MyApp.getTicket() == null)
				alertLogin();
			parent.playPopAnim();
		}
	}

	private void alertLogin() {
		long lastTime = MyApp.getLastAlertLoginTime();
		// The prompt shows when no alert time is stored, or when 259,200,000 ms (three days) have
		// passed since it; this method does not update that stored time.
		if (lastTime <= 0 || System.currentTimeMillis() - lastTime >= 259200000L)
			parent.showLoginDialog();
	}

	@Override
	public void onDestroyView() {
		if (MyApp.isEnableSavePosition())
			saveLastPosition();
		Log.d("APP", "TabAudioFrament.onDestroyView " + this
				+ " lastPosition=" + listView.getFirstVisiblePosition());

		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Lets the adapter release its resources before the fragment goes away.
		if (adapter != null)
			adapter.onDestroy();

		super.onDestroy();
	}

	/**
	 * Stores a time bound and the first visible index for this category. Example: first visible
	 * row 10 stores the publish time of article 8 plus 1 ms, so a later channel load can start
	 * from just past that article; rows 0 and 1 clamp to article 0.
	 */
	private void saveLastPosition() {
		if (articleList != null && articleList.size() > 0) {
			int pos = listView.getFirstVisiblePosition() - 2;
			if (pos < 0)
				pos = 0;
			MyApp.setLastPosition(categoryId, articleList.get(pos).Pubtime
					.getTime() + 1, listView.getFirstVisiblePosition());
		}
	}

	/**
	 * Shows how many articles the refresh added, or a no-new-articles message, then fades the
	 * label from 0.9 to full transparency over 5 seconds.
	 */
	private void playRefreshOkAmin(int count) {
		labRefreshOk.setVisibility(View.VISIBLE);
		if (count <= 0)
			labRefreshOk.setText(R.string.news_refresh_no);
		else
			labRefreshOk
					.setText(getString(R.string.news_refresh_yes, count));
		// 渐隐动画
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.9f, 0.0f); // 从近乎不透明渐变到全透明
		alphaAnimation.setDuration(5000); // 动画持续时间

		alphaAnimation.setFillAfter(false); // 是否需要回到原来的状态
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// FillAfter is false, so the label would jump back to visible when the animation
				// ends; hiding it here keeps it gone.
				labRefreshOk.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		labRefreshOk.startAnimation(alphaAnimation);
	}
}
