/*
 * Shows the signed-in user's own comments as a paged, pull-to-refresh list, fetched from the
 * comment_list API in pages of PAGE_SIZE. Every load goes through loadData. A start of
 * Integer.MAX_VALUE asks for the first page and replaces the list, while scrolling near the bottom
 * calls onFooterRefresh, which passes the last loaded CommentId to fetch and append the next page.
 * The response callback resets the loading indicators, updates hasMore and count, and hands the
 * list to bindList, which builds the adapter once and afterwards only notifies it. Deletes
 * reported by the adapter shrink commentList and count in place.
 */
package com.dalrotia.xiaobao.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.dalrotia.xiaobao.AsyncTaskRequestAPI;
import com.dalrotia.xiaobao.CommentListActivity;
import com.dalrotia.xiaobao.MyApp;
import com.dalrotia.xiaobao.OnAsyncTaskEventListener;
import com.dalrotia.xiaobao.R;
import com.dalrotia.xiaobao.adapter.UserCommentAdapter;
import com.dalrotia.xiaobao.entity.Comment;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人中心评论列表
 */
public class UserCommentListFragment extends Fragment implements View.OnClickListener
{
    /**
     * Rows requested per call; a response with fewer rows than this ends paging.
     */
    private final static  int PAGE_SIZE = 20;

	/**
	 * Read from the app ticket in onCreate and again on each retry tap, so a retry after a new
	 * sign-in queries the new user.
	 */
	private int userId;
    /**
     * Set from the font mode in onResume and handed to the adapter only when bindList first builds
     * it.
     */
    private int fontSize;

	private AsyncTaskRequestAPI taskRequestFavorites;
	private TextView labTitle;
    private LinearLayout pnlEmpty, pnlOffline, pnlWaiting;

	private PullToRefreshListView pullToRefreshListView;
	private ListView listView;
	private UserCommentAdapter adapter;
	private View footerWaiting = null;
    private ProgressBar progHeader;

	/**
	 * Gates scroll-triggered paging: set at the start of every response, then cleared on an error,
	 * a non-JSON body or a short page.
	 */
	private boolean hasMore = true;
	private List<Comment> commentList;
	/**
	 * Total comments from the server's count field, lowered locally after each successful delete
	 * and shown in the title.
	 */
	private int count = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        userId = MyApp.getTicket().UserId;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.user_comment_list, container, false);
		initView(view);

        pnlWaiting.setVisibility(View.VISIBLE);
		// Integer.MAX_VALUE marks a first-page load, whose response also empties any existing
		// list.
		loadData(Integer.MAX_VALUE);

		return view;
	}

	@Override
    public void onResume()
    {
		super.onResume();

        //友盟统计
        MobclickAgent.onResume(this.getActivity());

        //字体大小
        switch (MyApp.getFontMode()) {
            // Modes map 0 to 16, 1 to 18 and 2 to 22; any other mode leaves fontSize unchanged,
            // which is 0 before the first match.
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

    public void onPause()
    {
        super.onPause();
        //友盟统计
        MobclickAgent.onPause(this.getActivity());
    }

	private void initView(View view) {
		labTitle = (TextView)view.findViewById(R.id.labTitle);

		Button btnBack = (Button)view.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		progHeader = (ProgressBar)view.findViewById(R.id.progHeader);

		pnlEmpty = (LinearLayout)view.findViewById(R.id.pnlEmpty);
		pnlEmpty.setVisibility(View.GONE);
		pnlEmpty.setOnClickListener(this);

		pnlOffline = (LinearLayout)view.findViewById(R.id.pnlOffline);
		pnlOffline.setVisibility(View.GONE);
        pnlOffline.setOnClickListener(this);

		pnlWaiting = (LinearLayout)view.findViewById(R.id.pnlWaiting);
		pnlWaiting.setVisibility(View.GONE);

		pullToRefreshListView = (PullToRefreshListView)view.findViewById(R.id.main_refresh_list);
		pullToRefreshListView.setVisibility(View.GONE);
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				loadData(Integer.MAX_VALUE);
			}
		});
		pullToRefreshListView.onRefreshComplete();

		listView = pullToRefreshListView.getRefreshableView();

		footerWaiting = getActivity().getLayoutInflater().inflate(R.layout.list_item_refresh_footer, null);
		// Hidden between loads; the scroll listener reads its visibility as an in-flight flag so
		// the same page is not requested twice.
		footerWaiting.setVisibility(View.GONE);

		listView.setOnScrollListener(new AbsListView.OnScrollListener(){
			/**
			 * 滚动时调用
			 * 首先判断整个列表是否滚动到最后一行，然后进行相关的逻辑操作，加载更多
			 */
			@Override
			public void onScroll(AbsListView arg0, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Example: with 20 items, first visible 12 and 7 visible, the last index is 18,
				// which meets totalItemCount - 2 = 18 and requests the next page; with first
				// visible 11 it is 17 and nothing happens.
				if ( (adapter != null) && hasMore && (footerWaiting.getVisibility() == View.GONE)) {
					if ( visibleItemCount >= 1) {
						// 计算最后可见条目的索引
						int lastItemPosition = firstVisibleItem + visibleItemCount - 1;
						// 滚动到列表末尾附近时加载下一页
						if (lastItemPosition >= totalItemCount - 2) {
							onFooterRefresh(footerWaiting);
						}
					}
				}
			}

			/**
			 * 滚动状态改变时回调, scrollState:当前滚动状态
			 */
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Positions include the list's header views, so those are subtracted to get the
                // adapter index; the comment travels as JSON along with its article id and title.
                Comment comment = adapter.getItem(position - listView.getHeaderViewsCount());
				//查看文章
				Intent intent = new Intent(getActivity(), CommentListActivity.class);
				intent.putExtra("ArticleId", comment.ArticleId);
                intent.putExtra("Title", comment.Title);
                intent.putExtra("Article", comment.toJson());
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

	}

	protected void onFooterRefresh(View view) {
		// Pages only after a first page has loaded and while more is expected; showing the footer
		// blocks further scroll triggers until the response hides it.
		if ( (adapter != null) && (adapter.getCount() > 0) && hasMore && (commentList != null)) {
			footerWaiting.setVisibility(View.VISIBLE);

			// The last loaded CommentId is sent as startId so the next page follows on from it;
			// MAX_VALUE is kept only for an empty list.
			int lastId = Integer.MAX_VALUE;
			if ( commentList.size() > 0)
				lastId = commentList.get(commentList.size() - 1).CommentId;

			loadData(lastId);
		}
	}

	private void loadData(final int start) {
        // A first-page load stops any audio the adapter is playing before the list is replaced.
        if ((start >= Integer.MAX_VALUE) && (adapter != null))
		    adapter.stopAudio();
		// At most one request runs: a running one is cancelled before its replacement starts.
		if (taskRequestFavorites != null && taskRequestFavorites.getStatus().equals(AsyncTask.Status.RUNNING))
			taskRequestFavorites.cancel(true);

		taskRequestFavorites = new AsyncTaskRequestAPI(getActivity());
		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/comment_list";
		request.addArgument("fields", "ArticleId,UserId,UserNick,UserIcon,Pubtime,Comment,Title,Content,Pic");
		request.addArgument("userId", userId);
		request.addArgument("pageSize", PAGE_SIZE);
		request.addArgument("startId", start);
		taskRequestFavorites.setOnAsyncTaskListener(new OnAsyncTaskEventListener()
        {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				// Responses that arrive after the fragment is hidden or detached are dropped
				// before any view is touched.
				if ( isVisible() == false)
					return;
				// Each response clears the loading indicators first, so they are reset on every
				// branch below, a JSON parse failure included.
				hasMore = true;
				pnlWaiting.setVisibility(View.GONE);
				pullToRefreshListView.onRefreshComplete();
				footerWaiting.setVisibility(View.GONE);

				// A transport error stops paging and shows the offline panel; tapping that panel
				// retries from the first page.
				if (response.Error != null) {
					hasMore = false;

					Utility.showToast(getActivity(), response.Error.Message, Toast.LENGTH_LONG);
	                pnlOffline.setVisibility(View.VISIBLE);
				} else {
                    pnlOffline.setVisibility(View.GONE);
                    pnlEmpty.setVisibility(View.GONE);

					// A body that does not start with '{' counts as a network error and stops
					// paging.
					if ( response.ResponseHTML.startsWith("{") == false) {
						Utility.showToast(getActivity(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);

						hasMore = false;
					} else {
						try {
							JSONObject obj = new JSONObject(response.ResponseHTML);

							if ( obj.isNull("result") == false) {
								List<Comment> articles = Comment.parseCommentJsonArray(obj.getJSONArray("result"));
								if ( articles != null) {
									// The first successful result creates the list, a later
									// first-page result empties it before appending, and a
									// next-page result just appends; example: two pages of 20
									// followed by a refresh leave 20 items, not 60.
									if ( commentList == null)
										commentList = new ArrayList<Comment>();
									else if ( start == Integer.MAX_VALUE)
										commentList.clear();
									commentList.addAll(articles);

									bindList();

                                    //小于请求条数, 表示分页已经拉完
									if ( articles.size() < PAGE_SIZE)
										hasMore = false;
								}
							} else {
                                // A null or missing result shows the empty panel and leaves the
                                // list as it was.
                                pnlEmpty.setVisibility(View.VISIBLE);
                            }

							// The title shows the server total, which can exceed the loaded rows;
							// without a count the title keeps its old text.
							if ( obj.isNull("count") == false) {
								count = obj.getInt("count");

								labTitle.setText(getString(R.string.user_comment_list_title, count));
							}

						} catch (JSONException e) {
							// Parse failures are only logged; the indicators were already reset
							// above.
							e.printStackTrace();
						}
					}
				}
			}
		});
		taskRequestFavorites.executeExt(request);
	}

	private void bindList() {
		// A null or empty list only shows the empty panel and leaves the list view's visibility as
		// it was.
		if ((commentList != null) && (commentList.size() > 0)) {
			pullToRefreshListView.setVisibility(View.VISIBLE);
            pnlEmpty.setVisibility(View.GONE);

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			} else {

                // Built once with the current userId and fontSize; later calls only notify it.
                adapter = new UserCommentAdapter(getActivity(), commentList, userId, fontSize);
				listView.setAdapter(adapter);

                adapter.setOnCommentDelete(new UserCommentAdapter.OnCommentDelete() {
                    @Override
                    public void OnStart(Comment item) {
                        progHeader.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void OnFinish(Comment item) {
                        progHeader.setVisibility(View.GONE);
                    }

                    @Override
                    public void OnSuccess(Comment item) {
                        // A confirmed delete removes the row and lowers count; example: count 1
                        // becomes 0, so the empty panel appears.
                        commentList.remove(item);

                        adapter.notifyDataSetChanged();

                        count --;

                        labTitle.setText(getString(R.string.user_comment_list_title, count));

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
		switch (v.getId()) {
			case R.id.btnBack:
				getActivity().finish();
				break;
            case R.id.pnlEmpty:
            case R.id.pnlOffline:
                // Both panels retry from the first page and re-read the user id from the ticket
                // first.
                userId = MyApp.getTicket().UserId;

                pnlWaiting.setVisibility(View.VISIBLE);
                loadData(Integer.MAX_VALUE);
                break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// An unfinished request is cancelled when the fragment is destroyed.
		if (taskRequestFavorites != null && taskRequestFavorites.getStatus().equals(AsyncTask.Status.RUNNING))
			taskRequestFavorites.cancel(true);
	}

}
