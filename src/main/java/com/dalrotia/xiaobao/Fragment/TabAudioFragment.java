/*
 * Shows a pull-to-refresh list of audio articles for one category, taking pages from a local
 * database cache and falling back to a web API when the cache has none. onActivityCreated picks a
 * font size and calls showPage, which either re-attaches the existing adapter or calls
 * preLoadData; preLoadData sets loadFrom and a time cutoff, and loadData starts one AsyncTaskLoad.
 * Network pages reach the list through onProgressUpdate and cache pages through onPostExecute, and
 * both merge into the shared articleList according to loadFrom. Scrolling near the end calls
 * onFooterRefresh for the next page. onPause and onDestroyView can save the first visible row, so
 * a later channel load starts from that row's time.
 */
package com.dalrotia.xiaobao.Fragment;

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

public class TabAudioFragment extends Fragment implements View.OnClickListener, MainActivity.OnPageListener {

	/**
	 * Modes for loadFrom: refresh skips the cache and replaces the list, channel replaces it from
	 * cache or network, and more appends rows after the current last one.
	 */
	private static final int LOAD_FROM_REFRESH = 0;
	private static final int LOAD_FROM_CHANNEL = 1;
	private static final int LOAD_FROM_MORE = 2;
	/**
	 * Rows asked for per load, and the most rows published from one network reply.
	 */
	private static final int PAGE_SIZE = 20;
	private Button btnUser;
	private Button btnRefresh;
	private TextView labRefreshOk;

	private LinearLayout pnlWaiting;
	private LinearLayout pnlEmpty;
	private LinearLayout pnlOffline;

	private PullToRefreshListView pullToRefreshListView;
	private ListView listView;
	private View pnlHeader;
	private ProgressBar progHeader;

	private MainActivity parent;

	private View footerWaiting = null;

	private AudioAdapter adapter;

	/**
	 * Holds the current load; loadData cancels it if still running before starting another.
	 */
	private AsyncTaskLoad taskLoadData;

	private List<Article> articleList = new ArrayList<Article>();
	/**
	 * Gates paging from onScroll and onFooterRefresh; cleared on a no-data reply or a short cache
	 * page, and set again after network rows arrive or a pull refresh.
	 */
	private boolean hasMore = true;
	/**
	 * Category used for the analytics event, the cache query, the API argument and the
	 * saved-position key.
	 */
	private int categoryId = 29;
	private int fontSize = 18;
	/**
	 * First visible row, recorded when scrolling stops; showPage restores it, and loadData uses it
	 * to size the request.
	 */
	private int lastPosition = 0;
	private int loadFrom = LOAD_FROM_CHANNEL;

	public TabAudioFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		// The host must be a MainActivity, since parent is later used for the menu, the login
		// dialog and the pop animation.
		this.parent = (MainActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("APP", "TabAudioFrament.onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tab_audio, container, false);
		initView(view);
		Log.d("APP", "TabAudioFrament.onCreateView");
		return view;
	}

	private void initView(View view) {
		ImageView imgAdd = (ImageView) view.findViewById(R.id.imgAdd);
		imgAdd.setOnClickListener(this);
		btnUser = (Button) view.findViewById(R.id.btnUser);
		btnUser.setOnClickListener(this);
		btnRefresh = (Button) view.findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(this);

		progHeader = (ProgressBar) view.findViewById(R.id.progHeader);
		labRefreshOk = (TextView) view.findViewById(R.id.labRefreshOk);

		pnlWaiting = (LinearLayout) view.findViewById(R.id.pnlWaiting);
		pnlWaiting.setVisibility(View.VISIBLE);

		pnlEmpty = (LinearLayout) view.findViewById(R.id.pnlEmpty);
		pnlEmpty.setVisibility(View.GONE);
		pnlEmpty.setOnClickListener(this);

		pnlOffline = (LinearLayout) view.findViewById(R.id.pnlOffline);
		pnlOffline.setVisibility(View.GONE);
		pnlOffline.setOnClickListener(this);

		pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.main_refresh_list);
		pullToRefreshListView.setVisibility(View.GONE);
		// A pull refresh stops playback and reloads in refresh mode, which goes straight to the
		// network.
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (adapter != null) {
					adapter.stopAudio();
				}
				preLoadData(false);
				progHeader.setVisibility(View.GONE);
				hasMore = true;
			}
		});
		pullToRefreshListView.onRefreshComplete();

		listView = pullToRefreshListView.getRefreshableView();
		// The header's post and audit buttons are wired to onClick through bindHeader.
		pnlHeader = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_post, null);
		bindHeader();

		footerWaiting = getActivity().getLayoutInflater().inflate(R.layout.list_item_refresh_footer, null);
		footerWaiting.setVisibility(View.GONE);
		// The footer spinner is added before any adapter is set, as older ListView versions
		// require, and starts hidden.
		listView.addFooterView(footerWaiting);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// load the next page shortly before the end of the list is reached
				if (adapter != null && hasMore && footerWaiting.getVisibility() == View.GONE && visibleItemCount >= 1) {
					// Example: with 20 rows plus the footer (total 21), first visible 10 and 6
					// visible, 16 >= 16 starts a load.
					int lastItemPosition = firstVisibleItem + visibleItemCount;
					// The test fires once the last visible index is five or fewer short of the
					// total, and the footer counts in totalItemCount. The
					// footer-visibility check above stops repeated triggers while a page is
					// loading.
					if (lastItemPosition >= totalItemCount - 5) {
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
		LinearLayout btnPost = (LinearLayout) pnlHeader.findViewById(R.id.btnPost);
		btnPost.setOnClickListener(this);
		LinearLayout btnAudit = (LinearLayout) pnlHeader.findViewById(R.id.btnAudit);
		btnAudit.setOnClickListener(this);
	}

	/**
	 * Only logs the counts it is given.
	 */
	public void showNewPoint(long newPubtime, int news, long hotPubtime, int hots) {
		Utility.println("TabAudioFragment.showNewPoint:" + news + "," + hots);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d("APP", "TabAudioFrament.onActivityCreated");

		// Font mode 0, 1 and 2 map to 16, 18 and 22; any other mode keeps the default of 18.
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
		}

		showPage();
	}

	@Override
	public void onPause() {
		Log.d("APP", "TabAudioFragment.onPause lastPosition=" + lastPosition);
		if (MyApp.isEnableSavePosition()) {
			saveLastPosition();
		}
		super.onPause();
	}

	@Override
	public void onPageShowed() {
	}

	/**
	 * Returns early when the view is not built yet or the fragment is detached, because the panels
	 * it touches would be null.
	 */
	private void showPage() {
		if (pnlWaiting == null || getActivity() == null) {
			return;
		}

		// When the view was rebuilt but the adapter survived, the rows are re-attached and the old
		// scroll row restored without loading again.
		if (this.adapter != null) {
			if (listView.getAdapter() == null) {
				listView.setAdapter(this.adapter);
				adapter.setFontSize(fontSize);
				pnlWaiting.setVisibility(View.GONE);
				pnlEmpty.setVisibility(View.GONE);
				pnlOffline.setVisibility(View.GONE);
				pullToRefreshListView.setVisibility(View.VISIBLE);
				listView.setAdapter(this.adapter);

				if (lastPosition > 0) {
					listView.setSelection(lastPosition);
				}
			}
		} else {
			// With no adapter yet, the full-screen waiting panel shows while the first channel
			// load runs.
			pnlWaiting.setVisibility(View.VISIBLE);
			pnlEmpty.setVisibility(View.GONE);
			pnlOffline.setVisibility(View.GONE);
			pullToRefreshListView.setVisibility(View.GONE);
			loadFrom = LOAD_FROM_CHANNEL;
			preLoadData(true);
		}

		if (MyApp.isEnableSavePosition()) {
			MyApp.setLastCategory(categoryId);
		}
	}

	/**
	 * The header spinner shows only when the list is already visible (waiting panel gone), so both
	 * spinners never show at once.
	 */
	private void preLoadData(boolean fromChannel) {
		if (pnlWaiting.getVisibility() == View.GONE) {
			progHeader.setVisibility(View.VISIBLE);
		} else {
			progHeader.setVisibility(View.GONE);
		}
		btnRefresh.setVisibility(View.GONE);

		pnlOffline.setVisibility(View.GONE);
		pnlEmpty.setVisibility(View.GONE);
		if (fromChannel) {
			loadFrom = LOAD_FROM_CHANNEL;
		} else {
			loadFrom = LOAD_FROM_REFRESH;
		}

		// One analytics event per known category; other ids send nothing.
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
		}

		// A channel load with position saving uses the saved time as its cutoff; lastPosition is
		// zeroed, so one page of PAGE_SIZE rows is asked for.
		if (fromChannel && MyApp.isEnableSavePosition()) {
			long[] lastTimeAndPostion = MyApp.getLastPosition(categoryId);
			lastPosition = 0;
			Log.d("APP", "load from channel lastPosition=" + lastPosition + ",categoryId=" + categoryId);
			loadData(lastTimeAndPostion[0]);
		} else {
			lastPosition = 0;
			// Cutoff of now plus two days: 1000*60*60*24*2 = 172,800,000 ms, which still fits in
			// int arithmetic.
			loadData(System.currentTimeMillis() + (1000 * 60 * 60 * 24 * 2));
		}
	}

	private void loadData(long beforeTime) {
		if (taskLoadData != null && taskLoadData.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskLoadData.cancel(true);
		}
		// Both callers zero lastPosition first, so count is PAGE_SIZE (20) here; a lastPosition of
		// 40 would ask for 40 + 20/2 = 50 rows.
		taskLoadData = new AsyncTaskLoad(beforeTime, lastPosition <= 0 ? PAGE_SIZE : lastPosition + PAGE_SIZE / 2);
		taskLoadData.executeExt();
	}

	/**
	 * Shows the list when articleList has rows; the adapter is built once over articleList itself,
	 * so later changes show after notifyDataSetChanged.
	 */
	private void bindList() {
		if (this.articleList != null && articleList.size() > 0) {
			pullToRefreshListView.setVisibility(View.VISIBLE);
			pnlEmpty.setVisibility(View.GONE);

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
			// With no rows only the empty panel is shown; the list's own visibility is left as it
			// was.
			pnlEmpty.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// Empty, offline and refresh taps reload in refresh mode; showing the waiting panel first
		// keeps preLoadData from also showing the header spinner.
		switch (v.getId()) {
		case R.id.pnlEmpty:
		case R.id.pnlOffline:
		case R.id.btnRefresh:
			pnlWaiting.setVisibility(View.VISIBLE);
			if (adapter != null) {
				adapter.stopAudio();
			}
			preLoadData(false);
			break;
		case R.id.btnUser:
			parent.showMenu();
			break;
		case R.id.imgAdd:
			ArticlePageFragment.showPostNewDialog(getActivity());
			break;
		case R.id.btnPost:
			// Posting and auditing need a login ticket; without one a toast shows and the side
			// menu opens.
			if (MyApp.getTicket() == null) {
				Utility.showToast(getActivity().getApplicationContext(), R.string.alert_please_login, Toast.LENGTH_SHORT);
				parent.showMenu();
			} else {
				ArticlePageFragment.showPostNewDialog(getActivity());
			}
			break;
		case R.id.btnAudit:
			if (MyApp.getTicket() == null) {
				Utility.showToast(getActivity().getApplicationContext(), R.string.alert_please_login, Toast.LENGTH_SHORT);
				parent.showMenu();
			} else {
				Intent intent = new Intent(getActivity(), AuditArticleActivity.class);
				startActivity(intent);
			}
			break;

		}
	}

	/**
	 * Loads the next page using the last row's publish time as the cutoff, and shows the footer,
	 * which also blocks further triggers from onScroll.
	 */
	protected void onFooterRefresh(View view) {
		if (adapter != null && adapter.getCount() > 0 && hasMore) {
			loadFrom = LOAD_FROM_MORE;
			lastPosition = 0;
			view.setVisibility(View.VISIBLE);

			Article lastItem = adapter.getItem(adapter.getCount() - 1);
			Utility.println("load next page from " + StringUtils.formatDateTime(lastItem.Pubtime, "yyyy-MM-dd HH:mm:ss"));
			loadData(lastItem.Pubtime.getTime());
			Utility.println("adapter.getCount()=" + adapter.getCount());
			// While the list holds at most 21 rows, i.e. on the first load-more after one page, a
			// logged-out user may get the login prompt and the pop animation plays.
			if (adapter.getCount() <= PAGE_SIZE + 1) {
				if (MyApp.getTicket() == null) {
					alertLogin();
				}
				parent.playPopAnim();
			}
		}
	}

	/**
	 * A stored time of zero or less means no prompt was shown yet; 1000L keeps the three-day span
	 * of 259,200,000 ms in long arithmetic.
	 */
	private void alertLogin() {
		long lastAlertLoginTime = MyApp.getLastAlertLoginTime();
		// ask again at most every three days
		if (lastAlertLoginTime <= 0 || System.currentTimeMillis() - lastAlertLoginTime >= 1000L * 60 * 60 * 24 * 3) {
			parent.showLoginDialog();
		}
	}

	@Override
	public void onDestroyView() {
		if (MyApp.isEnableSavePosition()) {
			saveLastPosition();
		}
		Log.d("APP", "TabAudioFrament.onDestroyView " + this + " lastPosition=" + listView.getFirstVisiblePosition());
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		if (adapter != null) {
			// The adapter gets its own destroy call before the fragment's.
			adapter.onDestroy();
		}
		super.onDestroy();
	}

	/**
	 * Saves the time of a row two above the first visible one, plus 1 ms, with the visible index;
	 * e.g. first visible 7 stores row 5's time, and first visible 1 clamps to row 0.
	 */
	private void saveLastPosition() {
		if (articleList != null && articleList.size() > 0) {
			int position = listView.getFirstVisiblePosition() - 2;
			if (position < 0) {
				position = 0;
			}
			MyApp.setLastPosition(categoryId, articleList.get(position).Pubtime.getTime() + 1, listView.getFirstVisiblePosition());
		}
	}

	/**
	 * Shows how many new rows a refresh brought (or a no-news text for zero or less), then fades
	 * the label from 0.9 to 0 over 5 s and hides it.
	 */
	private void playRefreshOkAmin(int count) {
		labRefreshOk.setVisibility(View.VISIBLE);
		if (count <= 0) {
			labRefreshOk.setText(R.string.news_refresh_no);
		} else {
			labRefreshOk.setText(getString(R.string.news_refresh_yes, count));
		}

		AlphaAnimation animation = new AlphaAnimation(0.9f, 0.0f);
		animation.setDuration(5000);
		animation.setFillAfter(false);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				labRefreshOk.setVisibility(View.GONE);
			}
		});
		labRefreshOk.startAnimation(animation);
	}

	/**
	 * Loads one page off the UI thread; the result array is {cached list or null, error text or
	 * null}.
	 */
	class AsyncTaskLoad extends com.dalrotia.xiaobao.util.AsyncTask<Void, List<Article>, Object[]> {
		private int refreshCount = 0;
		private long lastPubtime = Long.MAX_VALUE;
		private long beforeTime;
		private int count;

		public AsyncTaskLoad(long beforeTime, int count) {
			this.beforeTime = beforeTime;
			this.count = count;

			// In refresh mode with rows shown, lastPubtime is the top row's time; otherwise
			// Long.MAX_VALUE, so getRefreshCount counts nothing newer. It is also sent to the API
			// as lastTime.
			if (loadFrom == LOAD_FROM_REFRESH && adapter != null && adapter.getCount() > 0) {
				lastPubtime = adapter.getItem(0).Pubtime.getTime();
			}
		}

		@Override
		protected Object[] doInBackground(Void... args) {
			if (getActivity() == null) {
				return null;
			}

			String error = null;
			List<Article> result = null;
			boolean fromNetwork = false;
			Log.d("APP", "AsyncTaskLoad beforeTime=" + StringUtils.formatDateTime(new Date(beforeTime), "yyyy-MM-dd HH:mm:ss"));
			DBArticle db = DBHelper.getInstance().getDBArticle();
			// Refresh mode never reads the cache.
			if (loadFrom != LOAD_FROM_REFRESH) {
				result = db.getList(categoryId, beforeTime, count);
				Log.d("APP", "AsyncTaskLoadFromCache from db categoryId=" + categoryId + " count=" + count + " result=" + result.size());
			}

			// The network is asked only when the cache returned nothing.
			if (result == null || result.size() == 0) {
				final RequestPacket request = new RequestPacket();
				request.api = "/?json=gender/category_article_list";
				request.addArgument("categoryId", categoryId);
				request.addArgument("beforeDate", StringUtils.formatDateTime(new Date(beforeTime), "yyyy-MM-dd"));
				request.addArgument("lastTime", lastPubtime);
				request.addArgument("fields", "ArticleId,Title,UserId,UserNick,UserIcon,Content,Pic,Audio,Pubtime,Hits,Goods,Shares,Comments");

				final ResponsePacket response = new ResponsePacket();
				TransServer server = new TransServer(MyApp.getWebServerHost());
				ApiUtils.packagingArgument(request);
				fromNetwork = true;
				// The code reads response right after this call, so the handlers must have filled
				// it by the time request returns.
				server.request(request, new ResponseHandler() {

					@Override
					public void onError(Object sender, RequestPacket request, Exception ex) {
						response.Error = new ResponseError();
						if (getActivity() == null) {
							return;
						}
						// Only the exact ServerException class counts as a server error; any other
						// exception, subclasses included, is reported as a network error.
						if (ex.getClass().equals(ServerException.class)) {
							response.Error.Code = R.string.alert_ServerErr;
							response.Error.Message = getString(R.string.alert_ServerErr);
						} else {
							response.Error.Code = R.string.alert_NetWorkErr;
							response.Error.Message = getString(R.string.alert_NetWorkErr);
						}
					}

					@Override
					public void onReceive(Object sender, RequestPacket request, String responseHTML) {
						response.Error = ResponseError.parseJson(responseHTML);
						if (response.Error == null) {
							response.ResponseHTML = responseHTML;
						}
					}
				});

				// error is still null here, so a detached fragment gets {null, null} and
				// onPostExecute does nothing.
				if (getActivity() == null) {
					return new Object[] { null, error };
				}

				if (response.Error == null) {
					// A body not starting with '[' is treated as a network error.
					if (response.ResponseHTML.startsWith("[")) {
						result = Article.parseJsonArray(response.ResponseHTML);
						if (result != null && result.size() > 0) {
							for (Article article : result) {
								article.CategoryId = categoryId;
							}
							refreshCount = getRefreshCount(result);
							// At most PAGE_SIZE rows go to the screen but all are cached; a 35-row
							// reply shows 20 and saves 35.
							publishProgress(result.subList(0, result.size() > PAGE_SIZE ? PAGE_SIZE : result.size()));
							db.saveList(result);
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
			// Network rows already went out through publishProgress, so only cached rows are
			// returned as the list.
			if (!fromNetwork) {
				return new Object[] { result, error };
			} else {
				return new Object[] { null, error };
			}
		}

		@Override
		protected void onProgressUpdate(List<Article>... items) {
			Log.d("APP", "TabAudioFragment.onProgressUpdate:" + items[0].size());

			if (getActivity() == null) {
				return;
			}
			pnlWaiting.setVisibility(View.GONE);
			progHeader.setVisibility(View.GONE);
			btnRefresh.setVisibility(View.VISIBLE);
			pullToRefreshListView.onRefreshComplete();
			footerWaiting.setVisibility(View.GONE);

			// Refresh and channel loads replace the list, while more appends.
			if (loadFrom == LOAD_FROM_REFRESH || loadFrom == LOAD_FROM_CHANNEL) {
				articleList.clear();
			}
			articleList.addAll(items[0]);
			hasMore = true;
			bindList();
			if (loadFrom == LOAD_FROM_REFRESH) {
				playRefreshOkAmin(refreshCount);
			}

			// Refresh and channel loads jump to the top; appended pages keep the scroll.
			if (loadFrom != LOAD_FROM_MORE) {
				listView.setSelection(0);
			}
		}

		@Override
		protected void onPostExecute(Object[] data) {
			Log.d("APP", "TabAudioFragment.onPostExecute");
			if (getActivity() == null) {
				return;
			}
			List<Article> result = (List<Article>) data[0];
			String error = (String) data[1];
			// {null, null} means network rows were already shown, so nothing is done.
			if (result != null || error != null) {
				pnlWaiting.setVisibility(View.GONE);
				progHeader.setVisibility(View.GONE);
				btnRefresh.setVisibility(View.VISIBLE);
				pullToRefreshListView.onRefreshComplete();
				footerWaiting.setVisibility(View.GONE);

				if (error != null || result == null) {
					if (error != null) {
						// Errors are told apart by comparing their text with the string resources.
						if (getString(R.string.alert_NetWorkErr).equals(error)) {
							// 网络错误
							if (articleList != null && articleList.size() > 0) {
								Utility.showToast(getActivity().getApplicationContext(), R.string.alert_NetWorkErr, Toast.LENGTH_SHORT);
							} else {
								pnlOffline.setVisibility(View.VISIBLE);
							}
						} else if (getString(R.string.news_nodata).equals(error)) {
							// 没有数据
							hasMore = false;
							// When appending, the rows already shown stay; only a first load swaps
							// to the empty panel.
							if (loadFrom != LOAD_FROM_MORE) {
								pnlEmpty.setVisibility(View.VISIBLE);
								pullToRefreshListView.setVisibility(View.GONE);
							}
						} else {
							Utility.showToast(getActivity().getApplicationContext(), error, Toast.LENGTH_SHORT);
						}
					}
				} else if (result.size() > 0) {
					if (loadFrom == LOAD_FROM_REFRESH || loadFrom == LOAD_FROM_CHANNEL) {
						articleList.clear();
					}
					articleList.addAll(result);
					bindList();

					switch (loadFrom) {
					case LOAD_FROM_REFRESH:
						listView.setSelection(0);
						break;
					case LOAD_FROM_CHANNEL:
						listView.setSelection(0);
						Log.d("APP", "categoryId=" + categoryId + ",loadFrom=" + loadFrom + ",lastPosition=" + lastPosition);
						listView.setSelection(0);
						break;
					}
				} else {
					if (articleList.size() <= 0) {
						// 没有数据
						pnlEmpty.setVisibility(View.VISIBLE);
						pullToRefreshListView.setVisibility(View.GONE);
					}
					// A short page ends paging; an empty cache list never gets here, since it
					// triggers the network load.
					if (result.size() < PAGE_SIZE) {
						hasMore = false;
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
		 * Counts rows newer than lastPubtime; with lastPubtime T and rows at T+5, T+1, T and T-3,
		 * the count is 2.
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

}
