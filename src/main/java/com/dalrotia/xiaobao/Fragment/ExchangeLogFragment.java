/*
 * Shows the current user's exchanged-gift history as a paged, pull-to-refresh list inside a
 * GiftLogActivity. showPage, pull-to-refresh and the retry panels call loadData with
 * Integer.MAX_VALUE, which means the first page. Scrolling near the end calls onFooterRefresh,
 * which passes the last entry's LogId as startId instead. requestHistory runs the background API
 * call, and its callback adds the parsed entries to logList, clearing it first on a first-page
 * load. bindList then updates the adapter, which holds that same list, while the waiting, empty
 * and offline panels, the footer spinner and the host's header spinner show the load state.
 */
package com.dalrotia.xiaobao.Fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dalrotia.xiaobao.AsyncTaskRequestAPI;
import com.dalrotia.xiaobao.GiftLogActivity;
import com.dalrotia.xiaobao.MyApp;
import com.dalrotia.xiaobao.OnAsyncTaskEventListener;
import com.dalrotia.xiaobao.R;
import com.dalrotia.xiaobao.entity.ExchangeLog;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.StringUtils;
import com.dalrotia.xiaobao.util.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeLogFragment extends Fragment implements View.OnClickListener {
	
	/**
	 * Host activity, set in onAttach and used to drive the header spinner during loads.
	 */
	private GiftLogActivity parent;
	private LinearLayout pnlWaiting;
	private LinearLayout pnlEmpty;
	private LinearLayout pnlOffline;
	private PullToRefreshListView pullToRefreshListView;
	private ListView listView;
	/**
	 * Its visibility also serves as the in-flight flag for paging: it is VISIBLE only while a
	 * next-page request is pending.
	 */
	private View footerWaiting = null;
	
	/**
	 * Set to false when a response shows the last page was reached. It is reset to true at the
	 * start of every response, so a later refresh enables paging again.
	 */
	private boolean hasMore = true;
	private static final int PAGE_SIZE = 20;
	
	private List<ExchangeLog> logList = new ArrayList<ExchangeLog>();
	private ExchangeLogAdapter adapter;
	
	private AsyncTaskRequestAPI taskRequestHistory;
	
	@Override
	public void onAttach(Activity activity) {
		// The host must be a GiftLogActivity; attaching to any other activity fails this cast with
		// a ClassCastException.
		parent = (GiftLogActivity) activity;
		super.onAttach(activity);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.gift_exchangelog_list, container, false);
		initView(view);
		return view;
	}
	
	private void initView(View view) {
		
		pnlWaiting = (LinearLayout) view.findViewById(R.id.pnlWaiting);
		pnlWaiting.setVisibility(View.VISIBLE);

		pnlEmpty = (LinearLayout) view.findViewById(R.id.pnlEmpty);
		pnlEmpty.setVisibility(View.GONE);
		
		pnlOffline = (LinearLayout) view.findViewById(R.id.pnlOffline);
		pnlOffline.setVisibility(View.GONE);
		
		pnlEmpty.setOnClickListener(this);
		pnlOffline.setOnClickListener(this);
		
        pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.main_refresh_list);
        pullToRefreshListView.setVisibility(View.GONE);
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull reloads from the first page and shows the host's header spinner rather
				// than the full-screen waiting panel.
				loadData(Integer.MAX_VALUE);
				parent.setHeaderWaiting(true);
			}
		});
        pullToRefreshListView.onRefreshComplete();
        
		listView = pullToRefreshListView.getRefreshableView();

		listView.setFooterDividersEnabled(true);
		footerWaiting = getActivity().getLayoutInflater().inflate(R.layout.list_item_refresh_footer, null);
		footerWaiting.setVisibility(View.GONE);

        listView.addFooterView(footerWaiting);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			// The trigger fires once the scroll reaches totalItemCount-4 or beyond, so a fast fling
			// or a page that fits on screen still loads more. totalItemCount includes the footer. With 20 rows plus
			// the footer (21), it fires once items up to index 16 are visible. The footer being
			// GONE is the guard against a second request while one is in flight.
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// load the next page shortly before the end of the list is reached
				if(adapter != null && hasMore && footerWaiting.getVisibility() == View.GONE && visibleItemCount >= 1 && (firstVisibleItem + visibleItemCount) >= totalItemCount-4) {
		        	onFooterRefresh(footerWaiting);
		        }
			}
		});
	}
	
	@Override  
	public void onActivityCreated(Bundle savedInstanceState) {  
		super.onActivityCreated(savedInstanceState);  
		
		this.showPage();
	}
	
	/**
	 * When the fragment still holds an adapter from an earlier view, it is reattached without a
	 * new request; otherwise the first page is loaded. The null check skips everything if initView
	 * has not run.
	 */
	private void showPage() {
		if(pnlWaiting != null) {
			if(adapter != null) {
				pnlWaiting.setVisibility(View.GONE);
				pnlEmpty.setVisibility(View.GONE);
				pullToRefreshListView.setVisibility(View.VISIBLE);
				listView.setAdapter(adapter);
			} else {
				pnlWaiting.setVisibility(View.VISIBLE);
				pullToRefreshListView.setVisibility(View.GONE);
				loadData(Integer.MAX_VALUE);
			}
		}
	}
	
	private void loadData(int startId) {
		if(getActivity() != null) {
			pnlOffline.setVisibility(View.GONE);
			if(adapter == null)
		    	pnlWaiting.setVisibility(View.VISIBLE);
			
	    	// The header spinner is used only when the list is already on screen; while the
	    	// full-screen waiting panel is up, the header stays idle.
	    	if(pnlWaiting.getVisibility() == View.GONE) {
	    		parent.setHeaderWaiting(true);
	    	} else {
	    		parent.setHeaderWaiting(false);
	    	}
	    	
			pnlEmpty.setVisibility(View.GONE);

			requestHistory(startId);
		}
	}
	
	private void requestHistory(int startId) {
		// Only one history request runs at a time, so a refresh started while a page is loading
		// cancels that page request.
		if(taskRequestHistory != null && taskRequestHistory.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequestHistory.cancel(true);
		}
		taskRequestHistory = new AsyncTaskRequestAPI(getActivity().getApplicationContext());
		
		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/get_exchanged_list";
		
		request.addArgument("userId", MyApp.getTicket().UserId);
		request.addArgument("pageSize", PAGE_SIZE);
		// startId is Integer.MAX_VALUE for a first page, or the LogId of the last shown entry when
		// paging.
		request.addArgument("startId", startId);
		
		taskRequestHistory.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket result) {
				// Skips all UI work if the fragment lost its activity while the request ran.
				if(getActivity() != null) {
					hasMore = true;
			    	pnlWaiting.setVisibility(View.GONE);
			    	parent.setHeaderWaiting(false);
			    	pullToRefreshListView.onRefreshComplete();
			    	footerWaiting.setVisibility(View.GONE);
			    	
					if(result.Error != null) {
						// A network error shows the tappable offline panel; any other error only
						// shows a toast and leaves the current list in place.
						if(result.Error.Code == R.string.alert_NetWorkErr) {
							pnlOffline.setVisibility(View.VISIBLE);
						} else {
							Utility.showToast(getActivity().getApplicationContext(), result.Error.Message, Toast.LENGTH_LONG);
						}
					} else {
						// A body that is not a JSON object is handled like a network failure.
						if(!result.ResponseHTML.startsWith("{")) {
							pnlOffline.setVisibility(View.VISIBLE);
						} else {
							try {
								JSONObject json = new JSONObject(result.ResponseHTML);
								// count is compared with the entries held before this page is
								// added, and only for follow-up pages. For example, with count 40
								// and 40 entries shown, the next page request sets hasMore to
								// false.
								if(!json.isNull("count") && startId < Integer.MAX_VALUE && logList.size() >= json.getInt("count")){
									hasMore = false;
								}
								if(!json.isNull("result")) {
									List<ExchangeLog> list = ExchangeLog.parseJsonArray(json.getJSONArray("result"));
									// A short page ends paging: a reply of 7 entries against
									// PAGE_SIZE 20 sets hasMore to false, and so does an empty
									// reply.
									if(list.size() < PAGE_SIZE) {
										hasMore = false;
									}
									 // 清空列表
					            	if(startId >= Integer.MAX_VALUE) {
					            		// A first-page load replaces the entries, so a
					            		// pull-to-refresh does not append duplicates.
					            		logList.clear();
					            	}
									logList.addAll(list);
									// Runs only when a result array is present; without one, the
									// list and panels stay as they were.
									bindList();
								}
							} catch (JSONException e) {
								// Parse failures are only logged; the loading indicators were
								// already cleared above.
								e.printStackTrace();
							}
						}
					}
				}
			}
		});
		taskRequestHistory.executeExt(request);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if(taskRequestHistory != null && taskRequestHistory.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequestHistory.cancel(true);
		}
	}

	/**
	 * Tapping the empty or offline panel retries from the first page, with the full-screen waiting
	 * panel shown.
	 */
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.pnlEmpty:
		case R.id.pnlOffline:
	    	pnlWaiting.setVisibility(View.VISIBLE);
	    	loadData(Integer.MAX_VALUE);
			break;
		}
	}
	
	/**
	 * On the first call with entries, the adapter is created around logList itself, so later
	 * appends only need notifyDataSetChanged. With no entries, the empty panel replaces the list.
	 */
	private void bindList() {
		if(logList.size() > 0) {
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			} else {
				adapter = new ExchangeLogAdapter(logList);
				listView.setAdapter(adapter);
			}
			
			pullToRefreshListView.setVisibility(View.VISIBLE);
			pnlEmpty.setVisibility(View.GONE);
		} else {
			pullToRefreshListView.setVisibility(View.GONE);
			pnlEmpty.setVisibility(View.VISIBLE);
		}
	}
	
	protected void onFooterRefresh(View view) {
		if(adapter != null && adapter.getCount() > 0 && hasMore) {
	        // Showing the footer here stops onScroll from firing again until the response hides
	        // it.
	        view.setVisibility(View.VISIBLE);
	        // The last entry's LogId is the cursor for the next page.
	        int startId = adapter.getItem(adapter.getCount() - 1).LogId;
	        loadData(startId);
		}
	}
	
	/**
	 * Rows come from the list passed in, which is the fragment's logList, so changes made there
	 * appear after notifyDataSetChanged.
	 */
	protected class ExchangeLogAdapter extends BaseAdapter { 
		private LayoutInflater inflater;
		
		private List<ExchangeLog> list;
		
		private class ViewHolder {
		    TextView labName;
		    TextView labDate;
		    TextView labStatus;
		}
		
		public ExchangeLogAdapter(List<ExchangeLog> list){
			this.inflater = getActivity().getLayoutInflater();
			this.list = list;
		}
		
		public int getCount() {
			return list == null ? 0 : list.size();
		}
		
		public ExchangeLog getItem(int position) {
			// Returns null for a position past the end instead of throwing.
			return position < list.size() ? list.get(position) : null;
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public void clear() {
			this.list.clear();
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			final ExchangeLog item = list.get(position);
			
			ViewHolder holder;
			// A new row is inflated only when none is recycled; a recycled row reuses the
			// ViewHolder stored in its tag, which avoids repeated findViewById calls.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_winninglog, null);
				holder = new ViewHolder();
				holder.labName = (TextView) convertView.findViewById(R.id.labName);
				holder.labDate = (TextView) convertView.findViewById(R.id.labDate);
				holder.labStatus = (TextView) convertView.findViewById(R.id.labStatus);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.labName.setText(item.GiftName);
			holder.labDate.setText(StringUtils.formatDateTime(new Date(item.CreateDate), "yyyy-MM-dd"));
			
			// Status codes -2, -1, 0 and 1 each map to a fixed label and text colour.
			switch(item.Status) {
			case -2:
				holder.labStatus.setText("已过期");
				holder.labStatus.setTextColor(Color.rgb(0x99, 0x99, 0x99));
				break;
			case -1:
				holder.labStatus.setText("未领取");
				holder.labStatus.setTextColor(Color.rgb(0x54, 0xc3, 0x44));
				break;
			case 0:
				holder.labStatus.setText("确认中");
				holder.labStatus.setTextColor(getResources().getColor(R.color.red));
				break;
			case 1:
				holder.labStatus.setText("已兑换");
				holder.labStatus.setTextColor(Color.rgb(0x99, 0x99, 0x99));
				break;
			}
			
	        return convertView; 
		}
	}
	
}
