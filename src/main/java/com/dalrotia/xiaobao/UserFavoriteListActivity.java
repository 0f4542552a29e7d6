/*
 * Shows the logged-in member's favourite articles in a pull-to-refresh list that loads one page at
 * a time. onCreate reads the member id and font mode, builds the views in initView, then calls
 * loadData with Integer.MAX_VALUE, which asks for the first page and replaces the list. Pulling
 * down repeats that call, and scrolling near the bottom calls onFooterRefresh, which passes the
 * last item's FavoriteId as the start of the next page. The response callback updates the shared
 * articleList, hasMore and count fields, and bindList creates the adapter once and afterwards only
 * notifies it. Cancelling a favourite through the adapter removes it locally and lowers the count
 * shown in the title.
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
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.dalrotia.xiaobao.adapter.ArticleAdapter;
import com.dalrotia.xiaobao.entity.Article;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

//获取我收藏的信息列表
public class UserFavoriteListActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Sent as pageSize; a page shorter than this ends paging.
	 */
	private static final int PAGE_SIZE = 20;
	
	private TextView labTitle;
	private ProgressBar progHeader;
	private LinearLayout pnlWaiting;
	private LinearLayout pnlEmpty;
	
	private PullToRefreshListView pullToRefreshListView;
	private ListView listView;
	
	private ArticleAdapter adapter;
	//收藏列表数据
	private List<Article> articleList;
	/**
	 * Checked by onScroll before it loads more. Each response sets it back to true, then an error,
	 * a non-JSON body or a short page clears it.
	 */
	private boolean hasMore = true;
	/**
	 * While the footer is visible a page load is in flight, and onScroll will not start another.
	 */
	private View footerWaiting = null;

	//收藏列表
	private AsyncTaskRequestAPI taskRequestFavorites;
	
	//字体大小
	private int fontSize;
	//会员ID
	private int userId;
	//收藏数量
	private int count=0;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favourite_list);
		
		//获取登录会员信息
		userId = MyApp.getTicket().UserId;
				
		//初始化界面
		initView();
		//设置字体大小
		switch (MyApp.getFontMode()) {
		// Font modes 0, 1 and 2 map to 16, 18 and 22; any other mode leaves fontSize at 0.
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
		//加载数据
		pnlWaiting.setVisibility(View.VISIBLE);
		// Integer.MAX_VALUE as startId marks a first-page load, and the callback clears the list
		// for that value.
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
	
	//初始化界面
	private void initView() {
		//界面标题
		labTitle = (TextView) findViewById(R.id.labTitle);

		//后退按钮
		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		//顶部进度按钮
		progHeader = (ProgressBar) findViewById(R.id.progHeader);
		
		//空数据面板
		pnlEmpty = (LinearLayout) findViewById(R.id.pnlEmpty);
		pnlEmpty.setVisibility(View.GONE);		
		pnlEmpty.setOnClickListener(this);
		
		//等待面板
		pnlWaiting = (LinearLayout) findViewById(R.id.pnlWaiting);
		pnlWaiting.setVisibility(View.GONE);

		//文章数据列表
		pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.main_refresh_list);
		// Stays hidden until bindList has at least one item to show.
		pullToRefreshListView.setVisibility(View.GONE);
		pullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						if (adapter != null) {
							adapter.stopAudio();
						}
						// Stops any audio the adapter is playing, then reloads from the first
						// page.
						loadData(Integer.MAX_VALUE);
					}
				});
		pullToRefreshListView.onRefreshComplete();
		listView = pullToRefreshListView.getRefreshableView();

		footerWaiting = getLayoutInflater().inflate(R.layout.list_item_refresh_footer, null);
		footerWaiting.setVisibility(View.GONE);
		listView.addFooterView(footerWaiting);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (adapter != null) {
					if (hasMore 
							&& footerWaiting.getVisibility() == View.GONE 
							&& visibleItemCount >= 1) {
						// Example: firstVisibleItem 15, visibleItemCount 5 and totalItemCount 21
						// give 19, which is at least 21 - 2, so the next page is requested.
						int lastItemPosition = firstVisibleItem + visibleItemCount - 1;
						if (lastItemPosition >= totalItemCount - 2) {
							onFooterRefresh(footerWaiting);
						}
					}
				}
			}
		});
	}

	//上拉刷新
	protected void onFooterRefresh(View view) {
		// Paging only runs once a first page has been bound and the server has not signalled the
		// end.
		if (adapter != null && adapter.getCount() > 0 && hasMore && articleList != null) {
			footerWaiting.setVisibility(View.VISIBLE);
			int lastId = Integer.MAX_VALUE;
			if (articleList.size() > 0) {
				// The FavoriteId of the last loaded item is sent as startId for the next page.
				lastId = articleList.get(articleList.size() - 1).FavoriteId;
			}
			loadData(lastId);
		}
	}

	//加载收藏数据
	private void loadData(final int start) {
		// A request still running is cancelled before a new one starts, so a refresh and a page
		// load do not run together.
		if (taskRequestFavorites != null
				&& taskRequestFavorites.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequestFavorites.cancel(true);
		}

		// Each load gets its own task, kept in the field so the next call or onDestroy can cancel
		// it.
		taskRequestFavorites = new AsyncTaskRequestAPI(getApplicationContext());

		final RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/get_favorite_list";
		request.addArgument("fields", "FavoriteId,ArticleId,Title,UserId,UserNick,UserIcon,Content,Pic,Pubtime,Hits,Goods,Shares,Comments");
		request.addArgument("userId", userId);
		request.addArgument("pageSize", PAGE_SIZE);
		request.addArgument("startId", start);

		taskRequestFavorites.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
					@Override
					public void OnPostExecute(ResponsePacket response) {
						// Returns early once the activity is finishing, leaving its views and
						// fields untouched.
						if (UserFavoriteListActivity.this.isFinishing()) {
							return;
						}

						// The waiting panel, refresh spinner, footer and header progress are all
						// reset whatever the outcome.
						hasMore = true;
						pnlWaiting.setVisibility(View.GONE);
						pullToRefreshListView.onRefreshComplete();
						footerWaiting.setVisibility(View.GONE);
						progHeader.setVisibility(View.GONE);

						// On error the empty panel is shown, and tapping it retries the load.
						if (response.Error != null) {
							hasMore = false;
							Utility.showToast(getApplicationContext(), response.Error.Message,Toast.LENGTH_LONG);
							pnlEmpty.setVisibility(View.VISIBLE);
						}else if (!response.ResponseHTML.startsWith("{")) {
							Utility.showToast(getApplicationContext(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
							hasMore = false;
						}else {
							JSONObject obj;
							try {
								obj = new JSONObject(response.ResponseHTML);

								if (!obj.isNull("result")) {
									List<Article> favorites = Article.parseJsonArray(obj.getJSONArray("result"));
									if (favorites != null) {
										// The first response creates the list. A later first-page
										// load clears it, and any other start appends to it.
										if (articleList == null ) {
											articleList = new ArrayList<Article>();
										}else if (start == Integer.MAX_VALUE) {
											articleList.clear();
										}
										articleList.addAll(favorites);
										bindList();
										if (favorites.size() < PAGE_SIZE) {
											hasMore = false;
										}
									}else {
										// A null parse result shows the empty panel without
										// touching the list.
										pnlEmpty.setVisibility(View.VISIBLE);
									}
								}
								if (!obj.isNull("count")) {
									// The server total drives the title and is also the counter
									// that onCancelFavoriteSuccess decrements.
									count=obj.getInt("count");
									labTitle.setText(getString(R.string.user_favorite_list_title,count));
								}
							} catch (JSONException e) {
								// Parse errors are only logged; the loading UI has already been
								// reset above.
								e.printStackTrace();
							}
						}
					}

				});
		taskRequestFavorites.executeExt(new RequestPacket[] { request });
	}

	//绑定列表数据
	private void bindList(){
		//绑定数据
		if (articleList != null && articleList.size() > 0) {
			pullToRefreshListView.setVisibility(View.VISIBLE);
			pnlEmpty.setVisibility(View.GONE);
			if(adapter!=null){
				adapter.notifyDataSetChanged();
			}else{
				// The adapter is built once around the same articleList object, so later changes
				// only need notifyDataSetChanged.
				adapter = new ArticleAdapter(UserFavoriteListActivity.this,articleList);
				//设置字体大小
				adapter.setFontSize(fontSize);
				listView.setAdapter(adapter);
				adapter.setOnArticleAction(new ArticleAdapter.OnArticleAction(){
					@Override
					public void onCancelFavoriteSuccess(Article article) {
						//列表中删除要删除的收藏
						for(int i=0;i<articleList.size();i++){
							// Matches by ArticleId, removes only the first match, and lowers count
							// by one in the title.
							if(article.ArticleId.equals(articleList.get(i).ArticleId)){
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
			// The empty panel is shown, but the list's own visibility is not changed here.
			pnlEmpty.setVisibility(View.VISIBLE);
		}
	}
	
	//按钮相应事件
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			//后退按钮
			finish();
			break;
		// Tapping the empty panel reads the member id again and reloads from the first page.
		case R.id.pnlEmpty:
			//item为空
			pnlWaiting.setVisibility(View.VISIBLE);
			//获取登录会员信息
			userId = MyApp.getTicket().UserId;
			loadData(Integer.MAX_VALUE);
			break;
		}
	}

	
	@Override
	protected void onDestroy() {
		// The adapter is released before super.onDestroy, and a running request is cancelled after
		// it.
		if (adapter != null) {
			adapter.onDestroy();
		}
		super.onDestroy();
		if (taskRequestFavorites != null
				&& taskRequestFavorites.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequestFavorites.cancel(true);
		}
	}
}
