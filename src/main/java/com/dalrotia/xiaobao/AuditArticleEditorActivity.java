/*
 * Shows a paged, pull-to-refresh list of articles from the editor auditing-list API for the
 * logged-in user, filtered by a content-type tab and by the isPublish value from the launching
 * intent. Every fetch goes through loadData, which cancels any running request and sends a start
 * id. Integer.MAX_VALUE asks for a fresh first page that replaces the list, while the last shown
 * ArticleId asks for the next page, which is appended. The response handler resets the waiting
 * indicators, parses the JSON array into articleList and calls bindList, which creates the adapter
 * once and afterwards only notifies it. hasMore gates scroll-triggered paging.
 */
package com.dalrotia.xiaobao;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.dalrotia.xiaobao.adapter.AuditArticleAdapter;
import com.dalrotia.xiaobao.adapter.MyPostAdapter;
import com.dalrotia.xiaobao.entity.Article;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class AuditArticleEditorActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Sent as pageSize; a reply with fewer rows than this also ends paging.
	 */
	private static final int	PAGE_SIZE	= 20;
	/**
	 * Type codes are sent as the "type" argument and chosen by the tab group; TYPE_ALL applies
	 * until a tab changes it.
	 */
	private static final int	TYPE_ALL	= 0;
	private static final int	TYPE_TEXT	= 1;
	private static final int	TYPE_PIC	= 2;
	private static final int	TYPE_AUDIO	= 3;
	private TextView					tvTitle;
	private PullToRefreshListView	pullToRefreshListView;
	private ListView						listView;
	private AuditArticleAdapter	adapter;
	private List<Article>			articleList;
	private AsyncTaskRequestAPI	taskRequestArticle;
	private LinearLayout			pnlEmpty;
	private LinearLayout			pnlWaiting;
	private ProgressBar				progHeader;
	/**
	 * Starts true, is reset to true by every reply, and turns false on an error, a non-array reply
	 * or a short page.
	 */
	private boolean						hasMore	= true;
	/**
	 * Its visibility also acts as a paging-in-progress flag: onScroll only asks for a page while
	 * it is GONE, and every reply hides it again.
	 */
	private View						footerWaiting	= null;
	private Button						btnRefresh;
	private RadioGroup				pnlTabs;
	private int						type		= TYPE_ALL;
	/**
	 * Read from the intent: 0 shows the audit title, and any other value shows the publish title;
	 * it is also forwarded to the API.
	 */
	private int						isPublish	= 0;
	private int						userId;
	private int						fontSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audit_article_editor);

		// getExtras() must be non-null here, and getInt falls back to 0 when the key is absent.
		isPublish = this.getIntent().getExtras().getInt("isPublish");
		userId = MyApp.getTicket().UserId;
		articleList = new ArrayList<Article>();
		// Must come after isPublish is read, because initView picks the title from it.
		initView();

		// 读取用户的字体设置
		switch (MyApp.getFontMode()) {
		// A font mode other than 0, 1 or 2 leaves fontSize at its default of 0.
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
		// The waiting panel stays up until the first reply hides it.
		pnlWaiting.setVisibility(View.VISIBLE);
		loadData(Integer.MAX_VALUE);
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

	private void initView() {
		final Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		progHeader = (ProgressBar) findViewById(R.id.progHeader);
		pnlTabs = (RadioGroup) findViewById(R.id.pnlTabs);
		pnlTabs.setOnCheckedChangeListener(onChannelChanged);
		pnlWaiting = (LinearLayout) findViewById(R.id.pnlWaiting);
		pnlWaiting.setVisibility(View.GONE);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		if(isPublish == 0)
			tvTitle.setText("审稿专区");
		else
			tvTitle.setText("发布专区");
		btnRefresh = (Button) findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(this);

		pnlEmpty = (LinearLayout) findViewById(R.id.pnlEmpty);
		pnlEmpty.setVisibility(View.GONE);
		pnlEmpty.setOnClickListener(this);
		pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.main_refresh_list);
		pullToRefreshListView.setVisibility(View.GONE);
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Stops any audio the adapter is playing before the rows it belongs to are
				// replaced.
				if(adapter != null)
					adapter.stopAudio();
				loadData(Integer.MAX_VALUE);
			}
		});
		pullToRefreshListView.onRefreshComplete();
		listView = pullToRefreshListView.getRefreshableView();

		// 底部显示“刷新中”
		footerWaiting = getLayoutInflater().inflate(R.layout.list_item_refresh_footer, null);
		footerWaiting.setVisibility(View.GONE);
		// The footer is added here, before bindList ever sets an adapter on the list.
		listView.addFooterView(footerWaiting);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Pages only when an adapter exists, more data is expected, no page load is
				// already showing the footer, and at least one row is visible.
				if (adapter != null && hasMore && (footerWaiting.getVisibility() == View.GONE) && visibleItemCount >= 1) {
					int lastItemPosition = firstVisibleItem + visibleItemCount - 1;
					// Example: firstVisibleItem 14 with 6 visible gives last position 19; with
					// totalItemCount 21 that is ≥ 19, so the next page is requested.
					if (lastItemPosition >= (totalItemCount - 2))
						onFooterRefresh(footerWaiting);
				}
			}
		});
	}

	protected void onFooterRefresh(View view) {
		// Skips paging when the list is empty or exhausted, so an empty screen never triggers a
		// start-id request.
		if (adapter == null || (adapter.getCount() <= 0) || !hasMore || articleList == null)
			return;

		footerWaiting.setVisibility(View.VISIBLE);
		// The last loaded ArticleId becomes startId; MAX_VALUE is only a fallback and would reload
		// the first page.
		int lastId = Integer.MAX_VALUE;
		if (articleList.size() > 0)
			lastId = articleList.get(articleList.size() - 1).ArticleId;
		loadData(lastId);
	}

	private void loadData(final int start) {
		// Only one request is kept in flight, so a tab switch or refresh replaces a stale page
		// load.
		if (taskRequestArticle != null && taskRequestArticle.getStatus().equals(AsyncTask.Status.RUNNING))
			taskRequestArticle.cancel(true);

		taskRequestArticle = new AsyncTaskRequestAPI(getApplicationContext());
		final RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/get_auditing_list_for_editor";
		request.addArgument("fields", "ArticleId,Title,UserId,UserNick,UserIcon,Content,Pic,Pubtime,Hits,Goods,Shares,Comments");
		request.addArgument("userId", userId);
		request.addArgument("type", type);
		request.addArgument("pageSize", PAGE_SIZE);
		request.addArgument("startId", start);
		request.addArgument("isPublish", isPublish);
		taskRequestArticle.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				// Ignores replies that arrive while the activity is finishing, since its views are
				// going away.
				if (AuditArticleEditorActivity.this.isFinishing())
					return;

				hasMore = true;
				pnlWaiting.setVisibility(View.GONE);
				pullToRefreshListView.onRefreshComplete();
				footerWaiting.setVisibility(View.GONE);
				progHeader.setVisibility(View.GONE);
				btnRefresh.setVisibility(View.VISIBLE);
				if (response.Error != null) {
					hasMore = false;
					Utility.showToast(getApplicationContext(), response.Error.Message, Toast.LENGTH_LONG);
				} else {
					// Anything that is not a JSON array is treated as a network error and stops
					// paging.
					if (!response.ResponseHTML.startsWith("[")) {
						Utility.showToast(getApplicationContext(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
						hasMore = false;
					} else {
						List<Article> result = Article.parseJsonArray(response.ResponseHTML);
						if (result != null) {
							// Only a first-page load clears old rows; page loads append.
							if (start == Integer.MAX_VALUE)
								articleList.clear();
							articleList.addAll(result);
							bindList();
							// 分页数据不足
							if (result.size() < PAGE_SIZE)
								hasMore = false;
						}
					}
				}
			}
		});
		taskRequestArticle.executeExt(new RequestPacket[]{request});
	}

	private RadioGroup.OnCheckedChangeListener	onChannelChanged	= new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.rdoAll:
				type = TYPE_ALL;
				break;
			case R.id.rdoText:
				type = TYPE_TEXT;
				break;
			case R.id.rdoPic:
				type = TYPE_PIC;
				break;
			case R.id.rdoAudio:
				type = TYPE_AUDIO;
				break;
			}
			pnlWaiting.setVisibility(View.VISIBLE);
			// Jumps back to the top so the reloaded first page is shown from its start.
			if (listView.getCount() > 0)
				listView.setSelection(0);
			loadData(Integer.MAX_VALUE);
		}
	};

	private void bindList() {
		// With no rows the empty panel is shown, and the list's visibility is left as it was.
		if (articleList == null || articleList.size() <= 0) {
			if (adapter != null)
				adapter.notifyDataSetChanged();
			pnlEmpty.setVisibility(View.VISIBLE);
			return;
		} else {
			pullToRefreshListView.setVisibility(View.VISIBLE);
			pnlEmpty.setVisibility(View.GONE);
		}

		if (adapter != null) {
			// 数据发生变化
			adapter.notifyDataSetChanged();
		} else {
			// The adapter is given articleList itself, so later clear, addAll and remove calls
			// show up after notifyDataSetChanged.
			adapter = new AuditArticleAdapter(this, articleList);
			adapter.setFontSize(fontSize);
			adapter.setOnArticleDelete(new MyPostAdapter.OnArticleDelete() {
				@Override
				public void OnStart(Article articleToDel) {
					progHeader.setVisibility(View.VISIBLE);
					btnRefresh.setVisibility(View.GONE);
				}

				@Override
				public void OnFinish(Article articleToDel) {
					progHeader.setVisibility(View.GONE);
					btnRefresh.setVisibility(View.VISIBLE);
				}

				@Override
				public void OnSuccess(Article articleToDel) {
					// Removes the deleted article by object from the shared list, then refreshes
					// the rows.
					articleList.remove(articleToDel);
					adapter.notifyDataSetChanged();
				}
			});
			listView.setAdapter(adapter);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.pnlEmpty:
		// Tapping the empty panel and tapping the refresh button both reload the first page.
		case R.id.btnRefresh:
			pnlWaiting.setVisibility(View.VISIBLE);
			progHeader.setVisibility(View.VISIBLE);
			btnRefresh.setVisibility(View.GONE);
			if(adapter != null)
				adapter.stopAudio();
			loadData(Integer.MAX_VALUE);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the adapter's resources before the activity is torn down.
		if (adapter != null)
			adapter.onDestroy();

		super.onDestroy();
		// Cancels a request still running so its reply does not reach a destroyed screen.
		if (taskRequestArticle != null && taskRequestArticle.getStatus().equals(AsyncTask.Status.RUNNING))
			taskRequestArticle.cancel(true);
	}
}
