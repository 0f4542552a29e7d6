/*
 * Shows a pull-to-refresh list of articles fetched from the server with the near flag set, paging
 * in more as the user scrolls. Every load goes through loadData, which replaces any running
 * request; its callback merges the page into articleList, and bindList then creates or refreshes
 * the adapter. A pull refresh or a tap on the empty panel reloads from offset 0. Scrolling near
 * the end requests the next page, using the current list size as the offset. The hasMore flag and
 * the footer's visibility together gate further paging.
 */
package com.dalrotia.xiaobao.Fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.dalrotia.xiaobao.AsyncTaskRequestAPI;
import com.dalrotia.xiaobao.MyApp;
import com.dalrotia.xiaobao.OnAsyncTaskEventListener;
import com.dalrotia.xiaobao.R;
import com.dalrotia.xiaobao.adapter.ArticleAdapter;
import com.dalrotia.xiaobao.entity.Article;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class NearArticleListFragment extends Fragment implements View.OnClickListener{

	private int userId;
	private int fontSize;
	private AsyncTaskRequestAPI taskRequestFavorites;
	private TextView labTitle;
	private boolean hasMore = true;
	private List<Article> articleList;
	private PullToRefreshListView pullToRefreshListView;
	private ListView listView;
	private ArticleAdapter adapter;
	private ProgressBar progHeader;
	private LinearLayout pnlEmpty;
	private LinearLayout pnlWaiting;
	private View footerWaiting = null;
	/**
	 * Only changed by the favorite-cancel callback, which decrements it for the title text.
	 */
	private int count = 0;
	
	private static int MAX_LIST_SIZE = 1000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The user id is read once here; only the empty-panel retry reads it again.
		userId= MyApp.getTicket().UserId;

		// Any font mode other than 0, 1 or 2 leaves fontSize at 0.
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
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the onPause call below so the analytics library can track time spent on this
		// screen.
		MobclickAgent.onResume(getActivity());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(getActivity());
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			final Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.layout_near_article, container, false);

		initView(view);
    	
    	// The waiting panel stays up until the first response arrives; OnPostExecute hides it
    	// whatever the result.
    	pnlWaiting.setVisibility(View.VISIBLE);
    	loadData(0);
    	
		return view;
	}
	
	private void initView(View view) {

		labTitle = (TextView) view.findViewById(R.id.labTitle);
		
		Button btnBack = (Button) view.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		
		progHeader = (ProgressBar) view.findViewById(R.id.progHeader);
		
		pnlEmpty = (LinearLayout) view.findViewById(R.id.pnlEmpty);
		pnlEmpty.setVisibility(View.GONE);
		pnlEmpty.setOnClickListener(this);
		
		pnlWaiting = (LinearLayout) view.findViewById(R.id.pnlWaiting);
		pnlWaiting.setVisibility(View.GONE);

		pullToRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.main_refresh_list);
		pullToRefreshListView.setVisibility(View.GONE);
		pullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Audio playing from a row is stopped before the list is reset to its
						// first page.
						if (adapter != null)
							adapter.stopAudio();
						loadData(0);
					}
				});
		pullToRefreshListView.onRefreshComplete();
		listView = pullToRefreshListView.getRefreshableView();
		
		footerWaiting = getActivity().getLayoutInflater().inflate(
				R.layout.list_item_refresh_footer, null);
		footerWaiting.setVisibility(View.GONE);
		// The footer is added here, before bindList ever sets an adapter, because older ListView
		// versions reject footers added after setAdapter.
		listView.addFooterView(footerWaiting);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// A visible footer marks a page request in flight, so further scroll events don't
				// start a second one until OnPostExecute hides it.
				if (adapter != null && hasMore
						&& footerWaiting.getVisibility() == View.GONE
						&& visibleItemCount >= 1) {

					int lastItemPosition = firstVisibleItem + visibleItemCount
							- 1;

					// load the next page when the row just before the footer comes into view
					if (lastItemPosition >= totalItemCount - 2) {
						onFooterRefresh(footerWaiting);
					}
				}
			}
		});
	}

	protected void onFooterRefresh(View v) {
		// Paging needs a bound, non-empty adapter, so it can't start before the first page has
		// loaded.
		if (adapter != null && adapter.getCount() > 0 && hasMore
				&& articleList != null) {
			footerWaiting.setVisibility(View.VISIBLE);
			int startId = 0;
			if (articleList.size() > 0) {
				// The offset is the number of articles already held; for example, after two pages
				// of 20 the next request sends startId 40.
				startId = articleList.size();
			}
			loadData(startId);
		}
	}

	private void loadData(final int startId) {
		
		// Before a new request is built, one that is still running is cancelled, leaving only the
		// newest task in the field.
		if (taskRequestFavorites != null
				&& taskRequestFavorites.getStatus().equals(
						AsyncTask.Status.RUNNING))
			taskRequestFavorites.cancel(true);

		taskRequestFavorites = new AsyncTaskRequestAPI(getActivity());

		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/category_article_list_hot_v2";
		request.addArgument("userId", this.userId);
		request.addArgument("startId", startId);
		request.addArgument("near", 1);
		request.addArgument("allowRandom", 0);
		taskRequestFavorites
				.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {

					@Override
					public void OnPostExecute(ResponsePacket response) {

						// If the fragment is no longer visible, the reply is dropped and no views
						// are touched.
						if (!NearArticleListFragment.this.isVisible())
							return;

						// hasMore is reset on every response and then cleared only on error, an
						// empty page or a full list. Scrolling stays enabled after any other
						// normal reply.
						hasMore = true;

						pnlWaiting.setVisibility(View.GONE);
						pullToRefreshListView.onRefreshComplete();
						footerWaiting.setVisibility(View.GONE);

						progHeader.setVisibility(View.GONE);

						if (response.Error != null) {
							hasMore = false;
							Utility.showToast(getActivity(),
									response.Error.Message,
									Toast.LENGTH_LONG);

							pnlEmpty.setVisibility(View.VISIBLE);

						} else if (response.Error == null
								&& response.ResponseHTML.startsWith("[")) {

							List<Article> nearArticle = Article
									.parseJsonArray(response.ResponseHTML);
							if (nearArticle != null) {
								// The first page creates the list. A later reply with startId 0
								// empties it in place, keeping the same object that was handed to
								// the adapter. Any other reply appends.
								if (articleList == null)
									articleList = new ArrayList<Article>();
								else if (startId == 0){
									articleList.clear();
								}

								articleList.addAll(nearArticle);

								bindList();

								// Paging stops on an empty page or once the cap is reached; for
								// example, 980 held plus a page of 20 gives 1000 and clears
								// hasMore.
								if (nearArticle.isEmpty() || articleList.size() >= MAX_LIST_SIZE) {
									hasMore = false;
								}
							} else {
								pnlEmpty.setVisibility(View.VISIBLE);
							}
						} else {
							pnlEmpty.setVisibility(View.VISIBLE);
						}
					}
				});

		taskRequestFavorites.executeExt(request);
	}

	private void bindList() {
		// With no articles, the adapter is still told to refresh so it drops stale rows, and the
		// empty panel is shown.
		if (articleList == null || articleList.size() <= 0) {
			if (adapter != null)
				adapter.notifyDataSetChanged();
			pnlEmpty.setVisibility(View.VISIBLE);
		} else {
			// The list stays hidden until the first non-empty bind.
			pullToRefreshListView.setVisibility(View.VISIBLE);
			pnlEmpty.setVisibility(View.GONE);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			} else {
				// The adapter is created only once. Later binds just notify it, since it was built
				// on articleList itself.
				adapter = new ArticleAdapter(getActivity(), articleList, true);
				adapter.setFontSize(fontSize);
				listView.setAdapter(adapter);
				adapter.setOnArticleAction(new ArticleAdapter.OnArticleAction() {

					@Override
					public void onCancelFavoriteSuccess(Article item) {
						// The list is searched by ArticleId; only the first match is removed, and
						// the title is then rewritten with the decremented count.
						for(int i = 0; i < articleList.size(); i++) {
							if(item.ArticleId == articleList.get(i).ArticleId) {
								articleList.remove(i);
								adapter.notifyDataSetChanged();
								labTitle.setText(getString(
										R.string.user_favorite_list_title,
										--count));
								break;
							}
						}
					}
				});
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.btnBack:
			getActivity().finish();
			break;
		case R.id.pnlEmpty:
			pnlWaiting.setVisibility(View.VISIBLE);
			// The retry reloads the first page using the user id from the current ticket.
			userId= MyApp.getTicket().UserId;
			loadData(0);
			break;
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// A request still running is cancelled and the adapter is told to release its resources
		// when the fragment goes away.
		if (taskRequestFavorites != null
				&& taskRequestFavorites.getStatus().equals(
						AsyncTask.Status.RUNNING))
			taskRequestFavorites.cancel(true);
		if (adapter != null)
			adapter.onDestroy();
	}
}
