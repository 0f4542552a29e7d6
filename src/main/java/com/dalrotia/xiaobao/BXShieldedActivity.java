/*
 * Shows the signed-in user's shielded users in a pull-to-refresh list that loads PAGE_SIZE rows
 * per request and lets each row be removed on the server. loadData sends a paging cursor called
 * startId: Integer.MAX_VALUE asks for the first page and replaces shieldedList, and any other
 * value is the last loaded row's ShieldId, so the page is appended. The response handler updates
 * hasMore and the title count, then calls bindList. bindList creates the adapter once over the
 * shared shieldedList and afterwards only notifies it. A row's delete button passes its UserId
 * through onClick to requestDelete, and a successful reply lets deleteItem drop that entry
 * locally.
 */
package com.dalrotia.xiaobao;

import android.content.Intent;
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
import com.dalrotia.xiaobao.entity.ShieldUser;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 屏蔽列表
 */
public class BXShieldedActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Sent as pageSize; a reply with fewer rows than this ends paging.
	 */
	private final static int PAGE_SIZE = 20;
	private ShieldUserAdapter adapter;
	private PullToRefreshListView pullToRefreshListView;
	private ListView listView;
	private LinearLayout pnlEmpty;
	private ProgressBar progHeader;
	/**
	 * Only the latest list request is tracked, so loadData can cancel it if it is still running
	 * before starting another.
	 */
	private AsyncTaskRequestAPI taskRequestShieldUsers;
	/**
	 * The adapter is built over this same list object, so edits here show after
	 * notifyDataSetChanged.
	 */
	private List<ShieldUser> shieldedList = new ArrayList<ShieldUser>();
	/**
	 * While visible, this footer marks a page load in flight, and the scroll listener will not
	 * start another.
	 */
	private View footerWaiting = null;
	private TextView labTitle;
	/**
	 * Reset to true at the start of every list response, then cleared when a page comes back short
	 * or the count is reached.
	 */
	private boolean hasMore = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bx_shielded);
		initView();
		// Stays visible until the first list response hides it.
		progHeader.setVisibility(View.VISIBLE);
		// loadData and requestDelete read MyApp.getTicket().UserId, so the screen closes instead
		// of loading when there is no ticket.
		if (MyApp.getTicket() == null)
		{
			finish();
		} else {
			loadData(Integer.MAX_VALUE);
		}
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

	// 初始化控件
	private void initView() {
		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		labTitle = (TextView) findViewById(R.id.labTitle);
		progHeader = (ProgressBar) findViewById(R.id.progHeader);
		pnlEmpty = (LinearLayout) findViewById(R.id.pnlEmpty);
		// The list and the empty panel both stay hidden until bindList decides which one to show.
		pnlEmpty.setVisibility(View.GONE);
		pnlEmpty.setOnClickListener(this);
		pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.main_refresh_list);
		pullToRefreshListView.setVisibility(View.GONE);
		// 下拉刷新
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				loadData(Integer.MAX_VALUE);
			}
		});
		pullToRefreshListView.onRefreshComplete();
		listView = pullToRefreshListView.getRefreshableView();
		listView.setFooterDividersEnabled(true);
		this.footerWaiting = getLayoutInflater().inflate(R.layout.list_item_refresh_footer, null);
		this.footerWaiting.setVisibility(View.GONE);
		// Added before bindList sets the adapter, which older ListView versions require for footer
		// views.
		listView.addFooterView(this.footerWaiting);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// With the footer visible the guard fails, so repeated scroll callbacks during one
				// load send no extra requests.
				if (adapter != null && hasMore && footerWaiting.getVisibility() == View.GONE && visibleItemCount >= 1)
				{
					int lastItemPosition = firstVisibleItem + visibleItemCount;
					// This fires as the list nears its end. The counts include the list's header
					// and footer rows. With 20 items plus a header and a footer, totalItemCount is
					// 22, and the load fires once the visible range ends at position 18 or later,
					// so a fast fling that jumps past that position still loads.
					if (lastItemPosition >= totalItemCount - 4) {
						onFooterRefresh(footerWaiting);
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the pull-to-refresh header, so rows are shifted by one. Tapping
				// the footer with 20 rows gives position 21, and getItem(20) returns null.
				ShieldUser item = adapter.getItem(position - 1);
				if (item == null) {
					return;
				}
				Intent intent = new Intent(BXShieldedActivity.this, UserShowActivity.class);
				intent.putExtra("UserId", item.UserId);
				// If UserShowActivity is already in the task, the activities above it are closed
				// instead of stacking a new copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
	}

	/**
	 * Shows the loading footer and requests the page after the last row. It does nothing while the
	 * list is empty or hasMore is false.
	 */
	protected void onFooterRefresh(View view)
	{
		if (adapter != null && adapter.getCount() > 0 && hasMore)
		{
			view.setVisibility(View.VISIBLE);
			// The last row's ShieldId becomes the cursor. If it is 512, the next request sends
			// startId 512.
			int startId = adapter.getItem(adapter.getCount() - 1).ShieldId;
			loadData(startId);
		}
	}

	// 加载屏蔽列表，startId 为 Integer.MAX_VALUE 时从头加载
	private void loadData(final int startId) {
		
		if (taskRequestShieldUsers != null && taskRequestShieldUsers.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequestShieldUsers.cancel(true);
		}
		// An AsyncTask runs only once, so every load needs a new task.
		taskRequestShieldUsers = new AsyncTaskRequestAPI(getApplicationContext());
		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/get_shield_list";
		request.addArgument("userId", MyApp.getTicket().UserId);
		request.addArgument("pageSize", PAGE_SIZE);
		request.addArgument("startId", startId);
		taskRequestShieldUsers.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				// Replies that arrive after the screen starts closing are dropped before they
				// touch any view.
				if (isFinishing())
					return;
				// Setting this first means an error or malformed reply leaves paging enabled for
				// the next scroll.
				hasMore = true;
				pullToRefreshListView.onRefreshComplete();
				footerWaiting.setVisibility(View.GONE);
				progHeader.setVisibility(View.GONE);
				if (response.Error != null) {
					Utility.showToast(getApplicationContext(), response.Error.Message, Toast.LENGTH_LONG);
				} else {
					// A body that is not a JSON object is reported as a network error.
					if (!response.ResponseHTML.startsWith("{")) {
						Utility.showToast(getApplicationContext(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
					} else {
						try {
							JSONObject obj = new JSONObject(response.ResponseHTML);
							// Only follow-up pages are checked, and the size is taken before this
							// page is appended. With count 40 and 40 rows already loaded, paging
							// stops.
							if (!obj.isNull("count") && shieldedList != null && startId < Integer.MAX_VALUE) {
								if (shieldedList.size() >= obj.getInt("count")) {
									hasMore = false;
								}
							}
							if (!obj.isNull("result")) {
								List<ShieldUser> messages = ShieldUser.parseJsonArray(obj.getJSONArray("result"));
								// For example, a reply of 7 rows is below 20, so no further page
								// is requested.
								if (messages.size() < PAGE_SIZE) {
									hasMore = false;
								}
								// A first-page load, from a refresh or the empty panel, replaces
								// all rows instead of appending.
								if (startId >= Integer.MAX_VALUE) {
									shieldedList.clear();
								}
								shieldedList.addAll(messages);
								Utility.println("shieldedList:" + shieldedList.size());
								bindList();
							}
							if (!obj.isNull("count")) {
								labTitle.setText(getString(R.string.fans_message_shielded_title, obj.getInt("count")));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		taskRequestShieldUsers.executeExt(request);
	}

	/**
	 * Chooses between the list and the empty panel based on shieldedList. The adapter is created
	 * on the first non-empty bind.
	 */
	private void bindList() {
		if (shieldedList != null && shieldedList.size() > 0) {
			pullToRefreshListView.setVisibility(View.VISIBLE);
			pnlEmpty.setVisibility(View.GONE);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			} else {
				adapter = new ShieldUserAdapter(shieldedList);
				listView.setAdapter(adapter);
			}
		} else {
			// The empty panel is clickable, and onClick reloads the first page from it.
			pnlEmpty.setVisibility(View.VISIBLE);
			pullToRefreshListView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.pnlEmpty:
			loadData(Integer.MAX_VALUE);
			break;
		case R.id.btnDelete:
			// getView sets each delete button's tag to that row's UserId.
			int targetId = (Integer) v.getTag();
			requestDelete(targetId);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a pending list request when the activity is destroyed.
		if (taskRequestShieldUsers != null && taskRequestShieldUsers.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequestShieldUsers.cancel(true);
		}
	}
	
	/**
	 * Asks the server to remove targetId from the shield list. It changes the local list only
	 * after a short success reply.
	 */
	private void requestDelete(final int targetId)
	{
		progHeader.setVisibility(View.VISIBLE);
		AsyncTaskRequestAPI taskRequest = new AsyncTaskRequestAPI(getApplicationContext());
		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/delete_shield";
		request.addArgument("userId", MyApp.getTicket().UserId);
		request.addArgument("targetId", targetId);
		taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				if (isFinishing())
					return;
				progHeader.setVisibility(View.GONE);
				if (response.Error != null) {
					Utility.showToast(getApplicationContext(), response.Error.Message, Toast.LENGTH_LONG);
				} else {
					// A trimmed body over 50 characters is treated as a failure page; anything
					// shorter counts as success.
					if (response.ResponseHTML.trim().length() > 50) {
						Utility.showToast(getApplicationContext(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
					} else {
						deleteItem(targetId);
					}
				}
			}
		});
		taskRequest.executeExt(request);
	}

	// 删除
	private void deleteItem(int targetId) {
		if (shieldedList != null) {
			for(int i = 0; i < shieldedList.size(); i++) {
				// Only the first entry with this UserId is removed, then the loop stops. No match
				// leaves the list unchanged.
				if (shieldedList.get(i).UserId.equals(targetId)) {
					shieldedList.remove(i);
					adapter.notifyDataSetChanged();
					return;
				}
			}
		}
	}

	// 列表数据适配器
	protected class ShieldUserAdapter extends BaseAdapter {

		/**
		 * Holds the caller's list object, so rows reflect later changes to shieldedList.
		 */
		public ShieldUserAdapter(List<ShieldUser> list) {
			this.list = list;
			iconUser = getResources().getDrawable(R.drawable.icon_user_default);
			iconApp = getResources().getDrawable(R.drawable.ic_launcher);
		}

		private List<ShieldUser> list;
		protected Drawable iconUser = null;
		protected Drawable iconApp = null;

		private class ViewHolder {
			TextView labName;
			ImageView imgIcon;
			Button btnDelete;
		}

		private LayoutInflater inflater = getLayoutInflater();

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public ShieldUser getItem(int position) {
			// Positions past the end, such as the footer row, return null instead of throwing.
			return position < list.size() ? list.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions, so they change when rows are removed.
			return position;
		}

		public void clear() {
			list.clear();
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final ShieldUser item = list.get(position);
			ViewHolder holder = null;
			// Rows are recycled through a ViewHolder kept in the view's tag. Only new views look
			// up their children and attach the click listener.
			if (view == null) {
				view = inflater.inflate(R.layout.list_item_shielded, null);
				holder = new ViewHolder();
				holder.labName = (TextView) view.findViewById(R.id.labName);
				holder.imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
				holder.btnDelete = (Button) view.findViewById(R.id.btnDelete);
				// Delete clicks go to the activity's onClick, which reads the UserId from the
				// button tag.
				holder.btnDelete.setOnClickListener(BXShieldedActivity.this);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			// Only URLs starting with http and not ending in .bmp are loaded remotely; other
			// values show the default user icon.
			if (item.UserIcon != null && item.UserIcon.startsWith("http") && !item.UserIcon.endsWith(".bmp")) {
				// Clearing first stops a recycled row from showing the previous user's icon while
				// the new one loads.
				holder.imgIcon.setImageBitmap(null);
				ImageLoader.getInstance().displayImage(item.UserIcon, holder.imgIcon, MyApp.userIconOptions,
						MyApp.imageLoadingListener);
			} else {
				holder.imgIcon.setImageDrawable(iconUser);
			}
			holder.labName.setText(item.UserNick);
			// The tag is reset on every bind because recycled rows move to other users.
			holder.btnDelete.setTag(item.UserId);
			return view;
		}
	}
}
