/*
 * Shows the signed-in user's daily task list: it fetches tasks from the server, shows them in a
 * pull-to-refresh list and may prompt once for a store review. loadData builds a request with the
 * user id and channel and runs it on an AsyncTaskRequestAPI kept in taskRequestFavorites. Its
 * callback picks which of the offline, empty and list views to show, then bindList fills the
 * adapter. The same loadData is reached from onCreate, from the first onResume after login, from
 * pull-to-refresh and from taps on the empty or offline panels. A running request is cancelled
 * before a new one starts and when the activity is destroyed.
 */
package com.dalrotia.xiaobao;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.umeng.analytics.MobclickAgent;
import com.dalrotia.xiaobao.Fragment.ConfirmDialog;
import com.dalrotia.xiaobao.entity.DayTask;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.Utility;

import java.util.List;

public class DayTaskActivity extends BaseActivity implements View.OnClickListener {
	
	private ListView listView;
	private PullToRefreshListView pullToRefreshListView;
	/**
	 * Holds the latest request; it is null only until the first load starts, which is how onResume
	 * tells whether loading still has to begin.
	 */
	private AsyncTaskRequestAPI taskRequestFavorites;
	private List<DayTask> taskList;
	private TaskAdapter adapter;
	
	private LinearLayout pnlWaiting;
	private LinearLayout pnlEmpty;
	private LinearLayout pnlOffline;
	private ProgressBar progHeader;
	private Button btnHelp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.day_task);
		
		initView();
		
		// Nothing is loaded on this path; onResume starts the first load once a ticket exists
		// after logging in.
		if(MyApp.getTicket() == null) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		} else {
			loadData();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		MobclickAgent.onResume(this);
		
		// When onCreate has already loaded, this field is set, so no second request is made. When
		// returning from login it is still null and the ticket now exists, so the first load
		// happens here. The field is never reset, so later resumes do not reload.
		if (taskRequestFavorites == null && MyApp.getTicket() != null) {
			loadData();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		MobclickAgent.onPause(this);
	}
	
	private void initView() {
		Button btnBack = (Button)this.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		
		btnHelp = (Button)findViewById(R.id.btnHelp);
		btnHelp.setOnClickListener(this);
		
		progHeader = (ProgressBar)findViewById(R.id.progHeader);
		pnlWaiting = (LinearLayout)findViewById(R.id.pnlWaiting);
		pnlWaiting.setVisibility(View.GONE);
		pnlEmpty = (LinearLayout)this.findViewById(R.id.pnlEmpty);
		pnlEmpty.setVisibility(View.GONE);
		pnlEmpty.setOnClickListener(this);
		pnlOffline = (LinearLayout)findViewById(R.id.pnlOffline);
		pnlOffline.setVisibility(View.GONE);
		pnlOffline.setOnClickListener(this);
		
		pullToRefreshListView = (PullToRefreshListView)findViewById(R.id.main_refresh_list);
		pullToRefreshListView.setVisibility(View.GONE);
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				loadData();
			}
		});
		
		// Clears any refreshing state so the list starts out idle.
		pullToRefreshListView.onRefreshComplete();
		
		listView = pullToRefreshListView.getRefreshableView();
		listView.setFooterDividersEnabled(true);
	}
	
	private void loadData() {
		// A still-running earlier request is cancelled before it is replaced.
		if (taskRequestFavorites != null && taskRequestFavorites.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequestFavorites.cancel(true);
		}
		
		// The header spinner takes the help button's place until the callback swaps them back.
		progHeader.setVisibility(View.VISIBLE);
		btnHelp.setVisibility(View.GONE);
		taskRequestFavorites = new AsyncTaskRequestAPI(getApplicationContext());
		
		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/get_today_tasks";
		// Without a ticket no userId argument is sent; the channel value is read by
		// Utility.getMetaData under the UMENG_CHANNEL key.
		if(MyApp.getTicket() != null) {
			request.addArgument("userId", MyApp.getTicket().UserId);
		}
		request.addArgument("channel", Utility.getMetaData(this, "UMENG_CHANNEL"));
		
		taskRequestFavorites.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {

			@Override
			public void OnPostExecute(ResponsePacket response) {
				// All UI work is skipped if the activity is already finishing when the response
				// arrives.
				if(!DayTaskActivity.this.isFinishing()) {
					pullToRefreshListView.onRefreshComplete();
					progHeader.setVisibility(View.GONE);
					btnHelp.setVisibility(View.VISIBLE);
					pnlWaiting.setVisibility(View.GONE);
					
					// A transport error shows its message and the offline panel. A body not
					// starting with '[' is not a JSON array, so only a network-error toast appears
					// and the current list stays. Only an array is parsed and bound.
					if(response.Error != null) {
						Utility.showToast(getApplicationContext(), response.Error.Message, Toast.LENGTH_LONG);
						pnlOffline.setVisibility(View.VISIBLE);
					} else {
						pnlOffline.setVisibility(View.GONE);
				
						if (!response.ResponseHTML.startsWith("[")) {
							Utility.showToast(getApplicationContext(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
						} else {
							taskList = DayTask.parseJsonArray(response.ResponseHTML);
							bindList();
						}
					}
				}
			}
			
		});
		taskRequestFavorites.executeExt(request);
	}
	
	private void bindList() {
		// A null or empty result shows only the empty panel; the list view's visibility is left as
		// it was.
		if(taskList == null || taskList.size() <= 0) {
			pnlEmpty.setVisibility(View.VISIBLE);
		} else {
			pullToRefreshListView.setVisibility(View.VISIBLE);
			pnlEmpty.setVisibility(View.GONE);
			pnlOffline.setVisibility(View.GONE);
			
			// The adapter is created once. Later loads hand the new taskList to it before
			// notifyDataSetChanged redraws the rows.
			if (adapter == null) {
				adapter = new TaskAdapter(taskList);
				listView.setAdapter(adapter);
				
				// Only on this first bind, the first task with the five-star-review name is
				// checked. A ResultCode of zero or below shows the review dialog, and the loop
				// stops at that first match either way.
				for(DayTask dayTask : taskList) {
					if(dayTask.TaskName.equals("五星好评")) {
						if(dayTask.ResultCode <=0) {showWXHPDialog();}
						break;
					}
				}
			} else {
				adapter.list = taskList;
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	private void showWXHPDialog() {
		ConfirmDialog dialog = new ConfirmDialog(this, null, 
				new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(DayTaskActivity.this.isFinishing()) return; // activity finished
					
					try {
						// The store intent is tried first, and the given-good flag is set only if
						// startActivity does not throw. If it throws, for example because no app
						// handles the market scheme, a web page opens instead and the flag stays
						// unset.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=" + getPackageName()));
						startActivity(intent);
						
						MyApp.setGivenGood(1);
					} catch (Exception e) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("http://m.app.xiaomi.com/detail/56388"));
						startActivity(intent);
					}
				}
			} , null, R.style.MyDialog, R.layout.dialog_alert_wxhp);
		dialog.show();
		// Widens the dialog to the display width minus 40 dp converted to pixels, with the height
		// wrapping its content. It is called after show() so the width applies to the displayed
		// window.
		dialog.getWindow().setLayout(dialog.getWindow().getWindowManager().getDefaultDisplay().getWidth() - Utility.dip2px(this, 40), ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnBack:
				finish();
			break;
			case R.id.pnlEmpty:
			case R.id.pnlOffline:
				// The waiting panel stays visible until the response callback hides it.
				pnlWaiting.setVisibility(View.VISIBLE);
				loadData();
			break;
			case R.id.btnHelp:
				Intent intent = new Intent(this, HelpActivity.class);
				startActivity(intent);
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stops a running request so it does not outlive the activity.
		if (taskRequestFavorites != null && taskRequestFavorites.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequestFavorites.cancel(true);
		}
	}
	
	/**
	 * Binds DayTask rows; on later loads bindList swaps its list field directly and then notifies
	 * it.
	 */
	protected class TaskAdapter extends BaseAdapter {
		
		private LayoutInflater inflater = DayTaskActivity.this.getLayoutInflater();
		private List<DayTask> list;

		public TaskAdapter(List<DayTask> list) {
			this.list = list;
		}
		
		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public DayTask getItem(int position) {
			// A position past the end yields null instead of throwing.
			return (position < list.size()) ? list.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Empties the list object itself, which is the same object as the activity's taskList once
		 * bound.
		 */
		public void clear() {
			list.clear();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			DayTask item = list.get(position);
			
			final ViewHolder holder;
			// Recycled rows reuse the ViewHolder stored in their tag, which skips inflation and
			// the view lookups.
			if (view == null) {
				view = inflater.inflate(R.layout.list_item_daytask, null);

				holder = new ViewHolder();
				holder.labName = (TextView)view.findViewById(R.id.labName);
				holder.labIntro = (TextView)view.findViewById(R.id.labIntro);
				holder.labStatus = (TextView)view.findViewById(R.id.labStatus);
				holder.imgFinish = (ImageView)view.findViewById(R.id.imgFinish);
				view.setTag(holder);
			} else {
				holder = (ViewHolder)view.getTag();
			}
			
			holder.labName.setText(item.TaskName);
			holder.labIntro.setText(item.Intro);
			// Only a ResultCode of exactly 1 counts as finished; any other value puts the server's
			// ResultMessage in the status label.
			if (item.ResultCode == 1) {	// 已完成
				holder.imgFinish.setVisibility(View.VISIBLE);
				holder.labStatus.setVisibility(View.GONE);
			} else {	// 未完成
				holder.imgFinish.setVisibility(View.GONE);
				holder.labStatus.setVisibility(View.VISIBLE);
				holder.labStatus.setText(item.ResultMessage);
			}
			
			return view;
		}
		
		private class ViewHolder {
			public TextView labName;
			public TextView labIntro;
			public TextView labStatus;
			public ImageView imgFinish;
		}
	}
}
