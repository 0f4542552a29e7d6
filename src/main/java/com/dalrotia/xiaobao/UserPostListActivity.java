/*
 * Lists the logged-in member's own posts, filtered by the review state chosen in a row of tabs,
 * and loads them one page at a time with pull-to-refresh. The tab listener sets type, which
 * loadData sends as isAudit: waiting 0, passed 1, refused 2, with passed as the default. loadData
 * cancels any running request and builds a new one from userId, type and a start id. Its callback
 * appends the page, or replaces the list when the start is Integer.MAX_VALUE, then calls bindList.
 * Paging stops on a short page or once the list reaches the server's count. Deleting a post
 * through the adapter shows header progress and removes the post from the shared articleList; the
 * post button opens the compose screen and closes this one.
 */
package com.dalrotia.xiaobao;

import android.content.Intent;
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
import com.dalrotia.xiaobao.adapter.MyPostAdapter;
import com.dalrotia.xiaobao.entity.Article;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

//通过切换类别获取登录会员发帖列表
public class UserPostListActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Sent as pageSize; a page shorter than this clears hasMore.
	 */
	private static final int PAGE_SIZE = 20;
	
	//待审核
	private final static int TYPE_WAIT=0;
	//通过审核
	private final static int TYPE_PASS=1;
	//未通过审核
	private final static int TYPE_REFUSE=2;
	
	private TextView labTitle;
	private ProgressBar progHeader;
	private RadioGroup pnlTabs;
	private LinearLayout pnlWaiting;
	private LinearLayout pnlEmpty;
	private LinearLayout pnlOffline;
	
	private PullToRefreshListView pullToRefreshListView;
	private ListView listView;
	
	private MyPostAdapter adapter;
	private List<Article> articleList;
	private boolean hasMore = true;
	private View footerWaiting = null;

	//发帖列表请求
	private AsyncTaskRequestAPI taskRequestFavorites;
	
	//字体大小
	private int fontSize;
	//会员ID
	private int userId;
	/**
	 * The passed tab is loaded first, before any tab change.
	 */
	private int type=TYPE_PASS;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mypost_list);
		
		//获取登录会员信息
		userId = MyApp.getTicket().UserId;
				
		// Created before any load, so the response callback can clear and append without a null
		// check.
		articleList = new ArrayList<Article>();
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
		// Integer.MAX_VALUE as startId requests the first page and makes the callback replace the
		// list.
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
		
		//顶部切换列表
		pnlTabs = (RadioGroup) findViewById(R.id.pnlTabs);
		//设置切换帖子类别事件
		pnlTabs.setOnCheckedChangeListener(onChannelChanged);
		
		//空数据面板
		pnlEmpty = (LinearLayout) findViewById(R.id.pnlEmpty);
		pnlEmpty.setVisibility(View.GONE);		
		pnlEmpty.setOnClickListener(this);
		
		//离线面板
		pnlOffline = (LinearLayout) findViewById(R.id.pnlOffline);
		// Shown after a request error; tapping it reloads the current tab.
		pnlOffline.setVisibility(View.GONE);
		pnlOffline.setOnClickListener(this);
		
		//发表按钮
		LinearLayout btnPost = (LinearLayout) findViewById(R.id.btnPost);
		btnPost.setOnClickListener(this);
		
		//等待面板
		pnlWaiting = (LinearLayout) findViewById(R.id.pnlWaiting);
		pnlWaiting.setVisibility(View.GONE);

		//文章数据列表
		pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.main_refresh_list);
		// Stays hidden until bindList has at least one post.
		pullToRefreshListView.setVisibility(View.GONE);
		pullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						if (adapter != null) {
							adapter.stopAudio();
						}
						// Stops adapter audio, then reloads the current tab from the first page.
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
						int lastItemPosition = firstVisibleItem + visibleItemCount - 1;
						// Example: firstVisibleItem 15, visibleItemCount 5 and totalItemCount 21
						// give 19, which is at least 19, so the next page loads unless the footer
						// is already showing.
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
		if (adapter != null && adapter.getCount() > 0 && hasMore && articleList != null) {
			footerWaiting.setVisibility(View.VISIBLE);
			int lastId = Integer.MAX_VALUE;
			if (articleList.size() > 0) {
				// The ArticleId of the last loaded post is sent as startId for the next page.
				lastId = articleList.get(articleList.size() - 1).ArticleId;
			}
			loadData(lastId);
		}
	}

	/**
	 * Cancels a request still running, then sends a request built from userId, the current type,
	 * the page size and start.
	 */
	private void loadData(final int start) {
		if (taskRequestFavorites != null
				&& taskRequestFavorites.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequestFavorites.cancel(true);
		}

		taskRequestFavorites = new AsyncTaskRequestAPI(getApplicationContext());

		final RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/get_my_posts";
		request.addArgument("fields", "ArticleId,Title,UserId,UserNick,UserIcon,Content,Pic,Pubtime,Hits,Goods,Shares,Comments");
		request.addArgument("userId", userId);
		// type is read at call time, so a tab change followed by this call loads the newly
		// selected tab.
		request.addArgument("isAudit", type);
		request.addArgument("pageSize", PAGE_SIZE);
		request.addArgument("startId", start);

		taskRequestFavorites.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
					@Override
					public void OnPostExecute(ResponsePacket response) {
						if (UserPostListActivity.this.isFinishing()) {
							return;
						}

						// The waiting panel, offline panel, refresh spinner and footer are reset
						// before the result is handled.
						hasMore = true;
						pnlWaiting.setVisibility(View.GONE);
						pnlOffline.setVisibility(View.GONE);
						pullToRefreshListView.onRefreshComplete();
						footerWaiting.setVisibility(View.GONE);

						// On error the offline panel is shown instead of the empty one, and
						// tapping it retries.
						if (response.Error != null) {
							hasMore = false;
							Utility.showToast(getApplicationContext(), response.Error.Message,Toast.LENGTH_LONG);
							pnlOffline.setVisibility(View.VISIBLE);
						}else{
							// The empty panel is hidden first, so it reappears only through
							// bindList or a null parse result.
							pnlEmpty.setVisibility(View.GONE);
							if (!response.ResponseHTML.startsWith("{")) {
								Utility.showToast(getApplicationContext(), R.string.alert_NetWorkErr,Toast.LENGTH_LONG);
								hasMore = false;
							}else {
								JSONObject obj;
								try {
									obj = new JSONObject(response.ResponseHTML);
									if (!obj.isNull("result")) {
										List<Article> result = Article.parseJsonArray(obj.getJSONArray("result"));
										if (result != null) {
											// A first-page load replaces the posts of the previous
											// tab or refresh, and any other start appends to them.
											if (start == Integer.MAX_VALUE) {
												articleList.clear();
											}
											articleList.addAll(result);
											bindList();
											if (result.size() < PAGE_SIZE) {
												hasMore = false;
											}
										}else {
											pnlEmpty.setVisibility(View.VISIBLE);
										}
									}
									// Paging also stops at the server total. With count 40, two
									// full pages of 20 reach 40 and set hasMore false even though
									// the second page was full.
									if (!obj.isNull("count") && articleList.size() >= obj.getInt("count")) {
										hasMore = false;
									}
								} catch (JSONException e) {
									// Parse errors are only logged; the loading UI has already
									// been reset.
									e.printStackTrace();
								}
							}
						}
					}

				});
		taskRequestFavorites.executeExt(new RequestPacket[] { request });
	}

	//绑定列表数据
	private void bindList(){
		if (articleList != null && articleList.size() > 0) {
			pullToRefreshListView.setVisibility(View.VISIBLE);
			pnlEmpty.setVisibility(View.GONE);
			if(adapter!=null){
				adapter.notifyDataSetChanged();
			}else{
				adapter = new MyPostAdapter(UserPostListActivity.this,articleList);
				//设置字体大小
				adapter.setFontSize(fontSize);
				// OnStart and OnFinish show and hide the header progress during a delete.
				// OnSuccess removes the post object from the shared list and refreshes the
				// adapter.
				adapter.setOnArticleDelete(new MyPostAdapter.OnArticleDelete(){
					@Override
					public void OnStart(Article article) {
						progHeader.setVisibility(View.VISIBLE);
					}
					
					@Override
					public void OnFinish(Article article) {
						progHeader.setVisibility(View.GONE);
					}

					@Override
					public void OnSuccess(Article article) {
						//删除帖子成功
						articleList.remove(article);
						adapter.notifyDataSetChanged();
					}
				});
				// The adapter is attached to the list only after its delete listener is set.
				listView.setAdapter(adapter);
			}
		} else {
			// With no posts the list is hidden and the empty panel shown, for example after
			// switching to an empty tab.
			pullToRefreshListView.setVisibility(View.GONE);
			pnlEmpty.setVisibility(View.VISIBLE);
		}
	}
	
	//顶部切换按钮
	private RadioGroup.OnCheckedChangeListener onChannelChanged = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId){
			// An unrecognised id keeps the previous type, but the list is still reloaded.
			switch (checkedId) {
			case R.id.rdoWait:
				type=TYPE_WAIT;
				break;
			case R.id.rdoPass:
				type=TYPE_PASS;
				break;
			case R.id.rdoRefuse:
				type=TYPE_REFUSE;
				break;
			}
			//加载等待事件
			pnlWaiting.setVisibility(View.VISIBLE);
			// The list scrolls to the top before the reload; the old posts stay visible until the
			// response replaces them.
			if(listView.getCount()>0){
				//列表滚动到第一位
				listView.setSelection(0);
			}
			loadData(Integer.MAX_VALUE);
		}
	};
	
	//按钮相应事件
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			//后退按钮
			finish();
			break;
			//item为空或者离线
		case R.id.pnlEmpty:
		// Both panels retry by reloading the current tab from the first page.
		case R.id.pnlOffline:
			pnlWaiting.setVisibility(View.VISIBLE);
			loadData(Integer.MAX_VALUE);
			break;
			//发表按钮
		case R.id.btnPost:
			// Opens the compose screen and closes this list, so it is rebuilt the next time it is
			// opened.
			Intent intent = new Intent(UserPostListActivity.this, PostArticleActivity.class);
			startActivity(intent);
			finish();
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
