/*
 * Shows a paged list of the signed-in user's comments, fetched from a JSON API in pages of
 * PAGE_SIZE using a start id as the paging key. onCreate, pull-to-refresh and a tap on the empty
 * or offline panel load with Integer.MAX_VALUE as the start id, which replaces the list. Scrolling
 * near the end calls onFooterRefresh, which passes the last held CommentId so the next page is
 * appended. Each load first cancels a running request; its callback switches the waiting, offline
 * and empty panels, updates hasMore and the title count, and binds the shared commentList to a
 * single adapter built on the first data.
 */
package com.dalrotia.xiaobao;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.dalrotia.xiaobao.adapter.UserCommentAdapter;
import com.dalrotia.xiaobao.entity.Comment;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCommentListActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * A page with fewer comments than this means no further pages, which clears hasMore.
	 */
	private static final int PAGE_SIZE = 20;

	private TextView labTitle;
	private ProgressBar progHeader;
	private ListView listView;
	private LinearLayout pnlEmpty;
	private LinearLayout pnlOffline;
	private LinearLayout pnlWaiting;
	private PullToRefreshListView pullToRefreshListView;
	private View footerWaiting = null;
	/**
	 * Every response first sets this back to true; an error, a non-JSON body or a short page then
	 * sets it to false. While it is false, scrolling loads no more pages.
	 */
	private boolean hasMore = true;
	private List<Comment> commentList;
	private UserCommentAdapter adapter;
	private AsyncTaskRequestAPI taskRequestFavorites;
	/**
	 * Stays 0 when no ticket exists, and is then sent as the userId argument.
	 */
	private int userId = 0;
	/**
	 * Stays at its previous value, which starts as 0, when the font mode is not 0, 1 or 2.
	 */
	private int fontSize;
	/**
	 * Comes from the server's "count" field and drops by one for each successful delete.
	 */
	private int count = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_comment_list);

		initView();

		if (MyApp.getTicket() != null) {
			userId = MyApp.getTicket().UserId;
		}

		pnlWaiting.setVisibility(View.VISIBLE);
		// Integer.MAX_VALUE is the start id for the first page; the response handler then clears
		// the list rather than appending.
		loadData(Integer.MAX_VALUE);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

		// The adapter reads fontSize only when bindList first builds it, so a later font change
		// does not reach a list already shown.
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
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initView() {
		labTitle = (TextView) findViewById(R.id.labTitle);

		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		progHeader = (ProgressBar) findViewById(R.id.progHeader);

		pnlEmpty = (LinearLayout) findViewById(R.id.pnlEmpty);
		pnlEmpty.setVisibility(View.GONE);
		pnlEmpty.setOnClickListener(this);

		pnlOffline = (LinearLayout) findViewById(R.id.pnlOffline);
		pnlOffline.setVisibility(View.GONE);
		pnlOffline.setOnClickListener(this);

		pnlWaiting = (LinearLayout) findViewById(R.id.pnlWaiting);
		pnlWaiting.setVisibility(View.GONE);

		pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.main_refresh_list);
		pullToRefreshListView.setVisibility(View.GONE);

		pullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						loadData(Integer.MAX_VALUE);
					}
				});

		pullToRefreshListView.onRefreshComplete();
		listView = pullToRefreshListView.getRefreshableView();

		// The footer's visibility is the loading flag: onScroll only starts a page while it is
		// GONE, and the response handler hides it again.
		footerWaiting = getLayoutInflater().inflate(
				R.layout.list_item_refresh_footer, null);
		footerWaiting.setVisibility(View.GONE);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (adapter != null && hasMore
						&& footerWaiting.getVisibility() == View.GONE) {
					if (visibleItemCount >= 1) {
						int lastItemPosition = firstVisibleItem
								+ visibleItemCount - 1;
						// Fires once the second-to-last row or a later one is the last visible;
						// totalItemCount includes the pull-to-refresh header, so this is roughly
						// the last comment. The footer visibility check above keeps it from firing
						// again while a page loads.
						if (lastItemPosition >= totalItemCount - 2) {
							// Near the end of the list: load the next page
							onFooterRefresh(footerWaiting);
						}
					}
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// The position counts the pull-to-refresh header rows, so they are subtracted. For
				// example, with one header, position 1 gives adapter item 0.
				Comment comment = adapter.getItem(position
						- listView.getHeaderViewsCount());

				Intent intent = new Intent(UserCommentListActivity.this,
						CommentListActivity.class);
				intent.putExtra("ArticleId", comment.ArticleId);
				intent.putExtra("Title", comment.Title);
				intent.putExtra("Article", comment.toJson());
				// If a CommentListActivity is already in the task, the activities above it are
				// cleared rather than a second copy being stacked.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
	}

	protected void onFooterRefresh(View view) {
		// Paging needs a shown, non-empty list. Without this check, an empty list would send
		// Integer.MAX_VALUE and reload the first page.
		if (adapter != null && adapter.getCount() > 0 && hasMore
				&& commentList != null) {
			footerWaiting.setVisibility(View.VISIBLE);
			int lastId = Integer.MAX_VALUE;
			if (commentList.size() > 0) {
				// The last held comment's id becomes the startId of the next request.
				lastId = commentList.get(commentList.size() - 1).CommentId;
			}
			loadData(lastId);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (taskRequestFavorites != null
				&& taskRequestFavorites.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequestFavorites.cancel(true);
		}
	}

	private void loadData(int start) {

		// Only a full reload stops the adapter's audio, before the rows it plays from are
		// replaced.
		if (start >= Integer.MAX_VALUE && adapter != null) {
			adapter.stopAudio();
		}

		// Cancelling keeps at most one request running, so a page load and a refresh cannot both
		// write into commentList.
		if (taskRequestFavorites != null
				&& taskRequestFavorites.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequestFavorites.cancel(true);
		}

		taskRequestFavorites = new AsyncTaskRequestAPI(getApplicationContext());

		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/comment_list";
		request.addArgument("fields",
				"ArticleId,UserId,UserNick,UserIcon,Pubtime,Comment,Title,Content,Pic");
		request.addArgument("userId", userId);
		request.addArgument("pageSize", PAGE_SIZE);
		request.addArgument("startId", start);

		taskRequestFavorites
				.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {

					@Override
					public void OnPostExecute(ResponsePacket response) {
						// The callback can arrive after the activity has started finishing; its
						// views are then left alone.
						if (isFinishing() == false) {

							hasMore = true;
							pnlWaiting.setVisibility(View.GONE);
							pullToRefreshListView.onRefreshComplete();
							footerWaiting.setVisibility(View.GONE);

							if (response.Error != null) {
								hasMore = false;
								Utility.showToast(getApplicationContext(),
										response.Error.Message,
										Toast.LENGTH_LONG);
								pnlOffline.setVisibility(View.VISIBLE);
							} else {
								pnlOffline.setVisibility(View.GONE);
								pnlEmpty.setVisibility(View.GONE);
								// A body that is not a JSON object is reported as a network error,
								// and paging stops.
								if (response.ResponseHTML.startsWith("{") == false) {

									Utility.showToast(
											getApplicationContext(),
											R.string.alert_NetWorkErr,
											Toast.LENGTH_LONG);
									hasMore = false;
								} else {
									try {
										JSONObject obj = new JSONObject(
												response.ResponseHTML);
										if (!obj.isNull("result")) {
											List<Comment> comments = Comment
													.parseCommentJsonArray(obj
															.getJSONArray("result"));
											if (comments != null) {
												// A full reload clears the same list object instead
												// of making a new one, because the adapter keeps
												// that reference.
												if (commentList == null) {
													commentList = new ArrayList<Comment>();
												} else if (start == Integer.MAX_VALUE) {
													commentList.clear();
												}
												commentList.addAll(comments);
												bindList();

												// For example, 20 comments leave hasMore true, while
												// 7 comments end paging.
												if (comments.size() < PAGE_SIZE) {
													hasMore = false;
												}
											}
										} else {
											// A null result only shows the empty panel; rows
											// already in commentList are kept.
											pnlEmpty.setVisibility(View.VISIBLE);
										}

										if (!obj.isNull("count")) {
											count = obj.getInt("count");
											labTitle.setText(getString(R.string.user_comment_list_title, count));
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				});

		taskRequestFavorites.executeExt(request);
	}

	private void bindList() {

		if (commentList != null && commentList.size() > 0) {
			pullToRefreshListView.setVisibility(View.VISIBLE);
			pnlEmpty.setVisibility(View.GONE);

			// The adapter holds commentList itself, so a change notice is enough once it exists.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			} else {
				adapter = new UserCommentAdapter(UserCommentListActivity.this,
						commentList, userId, fontSize);
				listView.setAdapter(adapter);
				adapter.setOnCommentDelete(new UserCommentAdapter.OnCommentDelete() {

					@Override
					public void OnStart(Comment comment) {
						progHeader.setVisibility(View.VISIBLE);
					}

					@Override
					public void OnFinish(Comment comment) {
						progHeader.setVisibility(View.GONE);
					}

					@Override
					public void OnSuccess(Comment comment) {
						// The comment is removed from the shared list and the adapter redraws. The
						// title count is lowered locally, without asking the server again.
						commentList.remove(comment);
						adapter.notifyDataSetChanged();
						count--;
						labTitle.setText(getString(R.string.user_comment_list_title, count));
						// The empty panel appears when the count reaches zero, while the list view
						// itself stays visible.
						if (count <= 0) {
							pnlEmpty.setVisibility(View.VISIBLE);
						}
					}

				});
			}
		} else {
			pnlEmpty.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// Both panels act as retry buttons. They read the ticket again, so a user who signed in
		// since the first load is queried by their id.
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.pnlEmpty:
		case R.id.pnlOffline:
			if (MyApp.getTicket() != null) {
				userId = MyApp.getTicket().UserId;
			}
			pnlWaiting.setVisibility(View.VISIBLE);
			loadData(Integer.MAX_VALUE);
			break;
		}
	}

}
