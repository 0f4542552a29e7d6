/*
 * Shows a paged list of the members of a subject named by the "Subject" intent extra, and lets a
 * logged-in user follow a member. Pages are keyed by a start time: Long.MAX_VALUE asks for the
 * first page, on open and on pull refresh, and later pages pass the AttentionTime of the last
 * loaded member. Each reply fills memberList, sets hasMore and puts the member count in the title,
 * and bindList then shows the list through FansAdapter, which shares memberList. The hidden footer
 * spinner doubles as the flag that a page is loading, which the scroll listener checks.
 */
package com.dalrotia.xiaobao;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.dalrotia.xiaobao.adapter.ArticleAdapter;
import com.dalrotia.xiaobao.entity.Fans;
import com.dalrotia.xiaobao.entity.VipLevel;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SubjectMemberActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Sent as pageSize. A reply with fewer items than this marks the last page.
	 */
	private static final int PAGE_SIZE = 20;
	private TextView labTitle;
	private PullToRefreshListView pullToRefreshListView;
	private ListView listView;
	private LinearLayout pnlWaiting;
	private View footerWaiting = null;
	private FansAdapter adapter;
	private AsyncTaskRequestAPI taskRequestData;
	/**
	 * Held by the activity and shared by reference with the adapter, so adding to it and calling
	 * notifyDataSetChanged is enough to redraw.
	 */
	private List<Fans> memberList = new ArrayList<Fans>();
	private ProgressBar progHeader;
	/**
	 * Cleared when a reply shows there are no more pages. The scroll listener and onFooterRefresh
	 * check it before loading a page.
	 */
	private boolean hasMore=true;
	private String subject;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subject_member);
        subject=getIntent().getStringExtra("Subject");
        initView();
        loadData(Long.MAX_VALUE);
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
    	labTitle = (TextView)findViewById(R.id.labTitle);
    	Button btnBack = (Button) findViewById(R.id.btnBack);
    	btnBack.setOnClickListener(this);
    	progHeader = (ProgressBar)findViewById(R.id.progHeader);
    	pnlWaiting = (LinearLayout)findViewById(R.id.pnlWaiting);
    	pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.main_refresh_list);
        pullToRefreshListView.setVisibility(View.GONE);
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull refresh reloads from the first page, which replaces the list rather than
				// extending it.
				loadData(Long.MAX_VALUE);
			}
        });
        pullToRefreshListView.onRefreshComplete();
        listView = pullToRefreshListView.getRefreshableView();
        listView.setFooterDividersEnabled(true);
        //添加Footer等待条
        listView = pullToRefreshListView.getRefreshableView();
		// The footer is visible only while a next page loads: onFooterRefresh shows it, every
		// reply hides it, and the scroll listener only loads while it is gone, so one scroll burst
		// starts one request.
		footerWaiting = getLayoutInflater().inflate(R.layout.list_item_refresh_footer, null);
		footerWaiting.setVisibility(View.GONE);
		listView.addFooterView(footerWaiting);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, 
					int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// No paging until the first page has been bound and has created the adapter.
				if(adapter==null) return;
				if(hasMore) {
					if(footerWaiting.getVisibility() == View.GONE) {
						if (visibleItemCount >= 1) {
							// Example: a first visible position of 10 with 8 visible gives 18.
							// With a total of 22 the check is 18 >= 18 and it loads; with a total
							// of 23 it does not.
							int lastItemPosition = firstVisibleItem + visibleItemCount;
							// Loads the next page early, when the last visible position is four
							// short of the total. The total includes the pull header and footer
							// views. Any position at or past it triggers a load, so a fast scroll
							// that skips that position still loads.
							if (lastItemPosition >= totalItemCount - 4) {
								onFooterRefresh(footerWaiting);
							}
						}
					}
				}
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// List positions include the pull-to-refresh header, so position 1 is the first
				// member. The footer position falls past the list end, where getItem returns null
				// and the click is ignored.
				Fans item = adapter.getItem(position-1);
				if(item!=null && item.UserId!=null) {
					Intent intent = new Intent(getApplicationContext(), UserShowActivity.class);
					intent.putExtra("UserId", item.UserId);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
		});
    }
	
	private void loadData(long startTime) {
		// The full-screen waiting panel appears only before the first page. Later loads show the
		// footer or the pull header instead.
		if(adapter==null) pnlWaiting.setVisibility(View.VISIBLE);
		requestData(startTime);
	}

	protected void onFooterRefresh(View view) {
		Utility.println("onFooterRefresh hasMore="+hasMore);
		// Needs at least one loaded member, since the next page starts from the last member's
		// time.
		if(adapter!=null && adapter.getCount()>0 && hasMore) {
			view.setVisibility(View.VISIBLE);
			// Cursor for the next page: the AttentionTime, in milliseconds, of the last member
			// held.
			long startTime=adapter.getItem(adapter.getCount()-1).AttentionTime.getTime();
			loadData(startTime);
		}
	}
	
	private void requestData(final long startTime) {
		// A page request that is still running is cancelled before the new one starts, so a pull
		// refresh during paging replaces the page request.
		if(taskRequestData!=null && 
				taskRequestData.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequestData.cancel(true);
		}
		taskRequestData = new AsyncTaskRequestAPI(getApplicationContext());
		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/get_subject_member_list";
		request.addArgument("name", subject);
		if(MyApp.getTicket()!=null) 
			request.addArgument("userId", MyApp.getTicket().UserId);
		request.addArgument("startTime", startTime);
		request.addArgument("pageSize", PAGE_SIZE);
        taskRequestData.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				if(!isFinishing()) {
					// Every reply first resets hasMore and hides all three spinners, so an error
					// also ends the waiting state. The checks below may then clear hasMore.
					hasMore = true;
					pnlWaiting.setVisibility(View.GONE);
					pullToRefreshListView.onRefreshComplete();
					footerWaiting.setVisibility(View.GONE);
					if(response.Error!=null) {
						Utility.showToast(
							getApplicationContext(), 
							response.Error.Message, 
							Toast.LENGTH_LONG);
					} else {
						if(!response.ResponseHTML.startsWith("{")) {
							Utility.showToast(
								getApplicationContext(), 
								R.string.alert_NetWorkErr, 
								Toast.LENGTH_LONG);
						} else {
							try {
								JSONObject obj = new JSONObject(response.ResponseHTML);
								if(!obj.isNull("count")) {
									// The count check uses the size before this page is added, so
									// it only stops paging once an earlier reply already reached
									// the total; a fresh load or refresh skips it.
									if(startTime<Long.MAX_VALUE && memberList.size()>=obj.getInt("count"))
											hasMore=false;
									labTitle.setText(getString(R.string.subject_members, obj.getInt("count")));
								}
								if(!obj.isNull("result")) {
									List<Fans> fans=Fans.parseJsonArray(obj.getJSONArray("result"));
									// Example: with PAGE_SIZE 20, a page of 7 members sets hasMore
									// false, while a full page of 20 keeps paging on.
									if(fans.size()<PAGE_SIZE) hasMore = false;
									// A start time of Long.MAX_VALUE means a first load or a
									// refresh, so the old members are dropped before the new page
									// goes in. Later pages are appended.
									if(startTime>=Long.MAX_VALUE) memberList.clear();
									memberList.addAll(fans);
									bindList();
								}					
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		});
        taskRequestData.executeExt(request);
	}
	
	private void bindList() {
		// An empty list leaves the list view hidden, as initView set it, and creates no adapter.
		// The next load then still counts as a first load.
		if(memberList!=null && memberList.size()>0) {
			pullToRefreshListView.setVisibility(View.VISIBLE);
			if(adapter!=null) adapter.notifyDataSetChanged();
			else {
				adapter = new FansAdapter(memberList);
				listView.setAdapter(adapter);
			}
		}
	}
	
	/**
	 * Row adapter over the shared member list. Each row shows the avatar, name, level and VIP
	 * badges, fan and post counts, and a follow button that sends an attention request for that
	 * member.
	 */
	protected class FansAdapter extends BaseAdapter implements View.OnClickListener {
		private List<Fans> list;
		private LayoutInflater inflater = getLayoutInflater();
		protected Drawable iconUser=null;
	 
		private class ViewHolder {
			ImageView imgIcon;
			TextView labName;
			ImageView labLevel;
			ImageView imgVipLevel;
			ImageView imgVipLevelYear;
			TextView labPosts;
			TextView labFans;
			Button btnAttention;
		}
		
		public FansAdapter(List<Fans> list) {
			this.list=list;
			iconUser = getResources().getDrawable(R.drawable.icon_user_default);
		}
		
		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}
	 
		@Override
		public Fans getItem(int position) {
			// A position past the end, such as the footer row, yields null.
			return position < list.size() ? list.get(position) : null;
		}
	 
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public void clear() {
			list.clear();
		}
	 
		@Override
		public boolean isEnabled(int position) {
			return true;
		}
	 
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			Fans item = (Fans) list.get(position);
			ViewHolder holder;
			// Rows are recycled through ViewHolder, so the code below sets each view's image,
			// color and visibility on every call, or a row would show the previous member's state.
			if(view == null) {
				view = inflater.inflate(R.layout.list_item_subject_member, null);
				holder = new ViewHolder();
				holder.imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
				holder.labName = (TextView)view.findViewById(R.id.labName);
				holder.labLevel = (ImageView)view.findViewById(R.id.labLevel);
				holder.imgVipLevel = (ImageView)view.findViewById(R.id.imgVipLevel);
				holder.imgVipLevelYear = (ImageView)view.findViewById(R.id.imgVipLevelYear);
				holder.labFans = (TextView)view.findViewById(R.id.btnFans);
				holder.labPosts = (TextView)view.findViewById(R.id.btnPosts);
				holder.btnAttention = (Button)view.findViewById(R.id.btnAttention);
				holder.btnAttention.setOnClickListener(this);
				view.setTag(holder);
			} else holder = (ViewHolder)view.getTag();
			
			// Only http icons not ending in .bmp are loaded. The bitmap is cleared first so a
			// recycled row does not show the old avatar while loading; other members get the
			// default icon.
			if (item.UserIcon!=null && item.UserIcon.startsWith("http") 
					&& !item.UserIcon.endsWith(".bmp")) {
				holder.imgIcon.setImageBitmap(null);
				ImageLoader.getInstance().displayImage(item.UserIcon, holder.imgIcon, MyApp.userIconOptions, MyApp.imageLoadingListener);
			} else holder.imgIcon.setImageDrawable(iconUser);

			holder.labName.setText(item.UserNick);
			// A nonzero IsVip shows a red name and a VIP icon chosen from VipPoint, and IsVip 2
			// adds the yearly badge. Non-VIP names are translucent white in night mode and black
			// otherwise.
			if(item.IsVip!=0) {
				holder.labName.setTextColor(0xffff0000);
				holder.imgVipLevel.setImageResource(VipLevel.getVipIcon(item.VipPoint));
				holder.imgVipLevel.setVisibility(View.VISIBLE);
				if(item.IsVip == 2) {
					holder.imgVipLevelYear.setVisibility(View.VISIBLE);
					holder.imgVipLevelYear.setImageResource(R.drawable.icon_vip_year);
				} else {
					holder.imgVipLevelYear.setVisibility(View.GONE);
				}
			} else {
				holder.imgVipLevel.setVisibility(View.GONE);
				holder.imgVipLevelYear.setVisibility(View.GONE);
				if(MyApp.isNightMode()) 
					holder.labName.setTextColor(Color.argb(128, 255, 255, 255));
				else
					holder.labName.setTextColor(Color.BLACK);
			}
			ArticleAdapter.setLevel(holder.labLevel, item.Point, item.UserId);
			holder.labFans.setText(getString(R.string.fans_fans, item.Fans));
			holder.labPosts.setText(getString(R.string.fans_posts, item.Posts));
			// Members already followed (AttentionId above 0) have the button hidden. Otherwise the
			// button's tag carries the UserId that onClick reads back as the target.
			if (item.AttentionId>0) {
				holder.btnAttention.setVisibility(View.GONE);
				holder.btnAttention.setTag(null);
			} else {
				holder.btnAttention.setVisibility(View.VISIBLE);
				holder.btnAttention.setTag(item.UserId);
			}
			return view;
		}
		
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
				case R.id.btnAttention:
					// Following needs a login ticket. Without one the user sees a prompt to log in
					// and the login screen opens.
					if (MyApp.getTicket()==null) {
						Utility.showToast(
								getApplicationContext(), 
								R.string.alert_please_login, 
								Toast.LENGTH_SHORT);
						Intent loginActivity=new Intent(getApplicationContext(), LoginActivity.class); 
						startActivity(loginActivity);
					} else {
						// A null tag marks a row that is already followed, so no request is sent.
						Integer targetId=(Integer)v.getTag();
						if(targetId!=null) {
							requestAttention(targetId);
						}
					}
					break;
			}
		}
		
		/**
		 * Sends the follow request for the current user and the target, with the header spinner
		 * shown until the reply.
		 */
		private void requestAttention(final int targetId) {
			progHeader.setVisibility(View.VISIBLE);
			AsyncTaskRequestAPI taskRequest = new AsyncTaskRequestAPI(getApplicationContext());
			RequestPacket request = new RequestPacket();
			request.api = "/?json=gender/add_attention";
			request.addArgument("userId", MyApp.getTicket().UserId);
			request.addArgument("targetId", targetId);
			taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
				@Override
				public void OnPostExecute(ResponsePacket response) {
					if(!isFinishing()) {
						progHeader.setVisibility(View.GONE);
						if(response.Error!=null) {
							Utility.showToast(
								getApplicationContext(), 
								response.Error.Message, 
								Toast.LENGTH_LONG);
						} else {
							// A reply of at most 50 characters counts as success: the last member
							// with that UserId is marked as followed, and the redraw hides its
							// button. A longer reply shows the network error toast.
							if(response.ResponseHTML.length()<=50) {
								for(int i=list.size()-1; i>=0; i--) {
									if(list.get(i).UserId.equals(targetId)) {
										list.get(i).AttentionId=1;
										break;
									}
								}
								notifyDataSetChanged();
							} else {
								Utility.showToast(
									getApplicationContext(), 
									R.string.alert_NetWorkErr, 
									Toast.LENGTH_LONG);
							}
						}
					}
				}
			});
			taskRequest.executeExt(request);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnBack:
			this.finish();
			break;
		}
	}
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a page request that is still running when the activity is destroyed.
        if(taskRequestData!=null && 
        		taskRequestData.getStatus().equals(AsyncTask.Status.RUNNING)) {
        	taskRequestData.cancel(true);
        }
    }
}
