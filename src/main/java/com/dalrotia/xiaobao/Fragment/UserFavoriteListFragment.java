/*
 * Shows the signed-in user's favorite articles as a paged, pull-to-refresh list from the
 * get_favorite_list API, PAGE_SIZE rows at a time. loadData with Integer.MAX_VALUE fetches the
 * first page and replaces articleList, while scrolling near the bottom calls onFooterRefresh,
 * which passes the last loaded FavoriteId to append the next page. Each response resets the
 * loading indicators, updates hasMore and count, and calls bindList, which builds the
 * ArticleAdapter once and afterwards only notifies it. When the adapter reports a cancelled
 * favorite, the matching article is removed and the title count drops by one.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人中心收藏列表界面
 */
public class UserFavoriteListFragment extends Fragment implements View.OnClickListener
{
	/**
	 * Rows per request; a shorter page means the last page was reached.
	 */
	private final static int PAGE_SIZE = 20;
	
	private int userId;
    /**
     * Set once in onCreate from the font mode and applied when the adapter is first built.
     */
    private int fontSize;
    
	private AsyncTaskRequestAPI taskRequestFavorites;
	private TextView labTitle;
	private LinearLayout pnlEmpty, pnlWaiting;

	private PullToRefreshListView pullToRefreshListView;
	private ListView listView;
	private ArticleAdapter adapter;
	
	private View footerWaiting = null;
    private ProgressBar progHeader;

	/**
	 * Allows scroll-triggered paging: set at the start of each response and cleared on an error, a
	 * non-JSON body or a short page.
	 */
	private boolean hasMore = true;
	private List<Article> articleList;
	/**
	 * Server total shown in the title, lowered locally when a favorite is cancelled.
	 */
	private int count = 0;
	
	public UserFavoriteListFragment() {}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        userId = MyApp.getTicket().UserId;

        //字体大小
        switch (MyApp.getFontMode()) {
            // Modes map 0 to 16, 1 to 18 and 2 to 22; any other value leaves fontSize at 0.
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

    @Override
    public void onResume()
    {
        super.onResume();
        //友盟统计
        MobclickAgent.onResume(this.getActivity());
    }

    public void onPause()
    {
        super.onPause();
        //友盟统计
        MobclickAgent.onPause(this.getActivity());
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.favourite_list, container, false);
		initView(view);

		pnlWaiting.setVisibility(View.VISIBLE);
		loadData(Integer.MAX_VALUE);

		return view;
	}

	private void initView(View view) {
		labTitle = (TextView)view.findViewById(R.id.labTitle);

		Button btnBack = (Button)view.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		progHeader = (ProgressBar)view.findViewById(R.id.progHeader);
		
		pnlEmpty = (LinearLayout)view.findViewById(R.id.pnlEmpty);
		pnlEmpty.setVisibility(View.GONE);
		pnlEmpty.setOnClickListener(this);

		pnlWaiting = (LinearLayout)view.findViewById(R.id.pnlWaiting);
		pnlWaiting.setVisibility(View.GONE);

		pullToRefreshListView = (PullToRefreshListView)view.findViewById(R.id.main_refresh_list);
		pullToRefreshListView.setVisibility(View.GONE);
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-to-refresh stops any playing audio before it reloads from the first page.
                if (adapter != null)
                    adapter.stopAudio();
				loadData(Integer.MAX_VALUE);
			}
		});
		pullToRefreshListView.onRefreshComplete();

		listView = pullToRefreshListView.getRefreshableView();

		footerWaiting = getActivity().getLayoutInflater().inflate(R.layout.list_item_refresh_footer, null);
		footerWaiting.setVisibility(View.GONE);
        // The footer is a real list row here, so totalItemCount in the scroll listener includes
        // it.
        listView.addFooterView(footerWaiting);

		listView.setOnScrollListener(new AbsListView.OnScrollListener(){
			/**
			 * 滚动时调用
			 * 首先判断整个列表是否滚动到最后一行，然后进行相关的逻辑操作，加载更多
			 */
			@Override
			public void onScroll(AbsListView arg0, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Example: with 20 articles, no header rows and the footer, totalItemCount is 21,
				// so the next page is requested once the last visible position reaches 19; the
				// footer's visibility blocks repeats while that request runs.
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
		
	}
	
	protected void onFooterRefresh(View view) {
		// Needs a loaded first page and hasMore; the footer shown here stays visible until the
		// response hides it.
		if ( (adapter != null) && (adapter.getCount() > 0) && hasMore && (articleList != null)) {
			footerWaiting.setVisibility(View.VISIBLE);
	
			// Paging continues from the last loaded FavoriteId, not ArticleId; MAX_VALUE is kept
			// only for an empty list.
			int lastId = Integer.MAX_VALUE;
			if ( articleList.size() > 0)
				lastId = articleList.get(articleList.size() - 1).FavoriteId;
			
			loadData(lastId);
		}
	}
	
	private void loadData(final int start) {
		// A running request is cancelled, so only the newest one is in flight.
		if (taskRequestFavorites != null && taskRequestFavorites.getStatus().equals(AsyncTask.Status.RUNNING))
			taskRequestFavorites.cancel(true);

		taskRequestFavorites = new AsyncTaskRequestAPI(getActivity());
		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/get_favorite_list";
		request.addArgument("fields", "FavoriteId,ArticleId,Title,UserId,UserNick,UserIcon,Content,Pic,Pubtime,Hits,Goods,Shares,Comments");
		request.addArgument("userId", userId);
		request.addArgument("pageSize", PAGE_SIZE);
		request.addArgument("startId", start);
		taskRequestFavorites.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				// Late responses for a hidden or detached fragment are ignored.
				if ( isVisible() == false)
					return;

				// All indicators, the header progress bar included, are reset before any branch
				// runs, so none stays visible.
				hasMore = true;
				pnlWaiting.setVisibility(View.GONE);
				pullToRefreshListView.onRefreshComplete();
				footerWaiting.setVisibility(View.GONE);
                progHeader.setVisibility(View.GONE);

				// On error the empty panel also serves as the retry control, because tapping it
				// reloads the first page.
				if (response.Error != null) {
					hasMore = false;
					
					Utility.showToast(getActivity(), response.Error.Message, Toast.LENGTH_LONG);
	                
	                pnlEmpty.setVisibility(View.VISIBLE);				
				} else {
					if ( response.ResponseHTML.startsWith("{") == false) {
						Utility.showToast(getActivity(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
						
						hasMore = false;
					} else {
						try {
							JSONObject obj = new JSONObject(response.ResponseHTML);
							
							if ( obj.isNull("result") == false) {
                                List<Article> favorites = Article.parseJsonArray(obj.getJSONArray("result"));
								if ( favorites != null) {
									// The first result creates the list, a first-page reload
									// clears it before appending, and a next page simply appends.
									if ( articleList == null)
										articleList = new ArrayList<Article>();
									else if ( start == Integer.MAX_VALUE)
										articleList.clear();
									articleList.addAll(favorites);

									bindList();
									
									if ( favorites.size() < PAGE_SIZE)
										hasMore = false;
								} else {
                                    // A result that parses to null shows the empty panel; a null
                                    // result field leaves the panels and list as they were.
                                    pnlEmpty.setVisibility(View.VISIBLE);
                                }
							}
							
							// The title count is the server total, not the number of loaded rows.
							if ( obj.isNull("count") == false) {
								count = obj.getInt("count");
								
								labTitle.setText(getString(R.string.user_favorite_list_title, count));
							}
							
						} catch (JSONException e) {
							// Parse errors are only logged; the indicators were already reset.
							e.printStackTrace();
						}
					}
				}
			}
		});
		taskRequestFavorites.executeExt(request);
	}
	
	private void bindList() {
		if ((articleList != null) && (articleList.size() > 0)) {
			pullToRefreshListView.setVisibility(View.VISIBLE);
			pnlEmpty.setVisibility(View.GONE);
			
			if (adapter != null)
				adapter.notifyDataSetChanged();
			else {
                // Built once with fontSize; later binds only notify it.
                adapter = new ArticleAdapter(getActivity(), articleList);
                adapter.setFontSize(fontSize);
                listView.setAdapter(adapter);

                adapter.setOnArticleAction(new ArticleAdapter.OnArticleAction() {
                    @Override
                    public void onCancelFavoriteSuccess(Article item) {
                        // Removes only the first article whose ArticleId is equal and decrements
                        // count before formatting it; example: count 5 makes the title show 4.
                        for (int i = 0; i < articleList.size(); i++) {
                            if (item.ArticleId.equals(articleList.get(i).ArticleId)) {
                                articleList.remove(i);

                                adapter.notifyDataSetChanged();

                                labTitle.setText(getString(R.string.user_favorite_list_title, --count));
                                break;
                            }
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
				// Retries from the first page, with the user id re-read from the ticket.
				pnlWaiting.setVisibility(View.VISIBLE);
				userId = MyApp.getTicket().UserId;
				loadData(Integer.MAX_VALUE);
				break;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

        // The adapter is told of destruction before any running request is cancelled.
        if (adapter != null)
            adapter.onDestroy();

		if (taskRequestFavorites != null && taskRequestFavorites.getStatus().equals(AsyncTask.Status.RUNNING))
			taskRequestFavorites.cancel(true);
	}
	
}
