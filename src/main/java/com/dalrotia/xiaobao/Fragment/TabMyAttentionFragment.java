/*
 * Shows a paged list of the users that one user follows, either the user passed in the "UserId"
 * argument or the signed-in user. Nothing loads until the host calls onTabSelected, which leads to
 * loadData and then requestData, and each response is added to logList and shown through bindList.
 * logList is the same list object that FansAdapter holds, so appends and removals reach the
 * adapter without copying. Long.MAX_VALUE as startId marks a first-page or refresh load, which
 * replaces the list. Any other value is the AttentionId of the last row and appends the next page.
 */
package com.dalrotia.xiaobao.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.dalrotia.xiaobao.AsyncTaskRequestAPI;
import com.dalrotia.xiaobao.FansManagerActivity;
import com.dalrotia.xiaobao.MyApp;
import com.dalrotia.xiaobao.OnAsyncTaskEventListener;
import com.dalrotia.xiaobao.R;
import com.dalrotia.xiaobao.UserShowActivity;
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

public class TabMyAttentionFragment extends Fragment implements android.view.View.OnClickListener, FansManagerActivity.OnTabChangeListener {
	private LinearLayout pnlWaiting;
	private LinearLayout pnlEmpty;
	private TextView labEmpty;
	private LinearLayout pnlOffline;

	/**
	 * The footer below the list doubles as the in-flight flag for paging: it is visible only while
	 * a next-page request runs.
	 */
	private PullToRefreshListView pullToRefreshListView = null;
	private ListView listView = null;
	private FansAdapter adapter;
	private View footerWaiting = null;
	/**
	 * Reset to true on every response, then cleared when the server count is reached or a page
	 * comes back short. It gates both the scroll trigger and onFooterRefresh.
	 */
	private boolean hasMore = true;
	
	private int userId;
	private List<Fans> logList = new ArrayList<Fans>();
	/**
	 * Decides whether rows get a delete button and which empty-list text is shown. Only the
	 * signed-in user's own list can be edited.
	 */
	private boolean isCurrentUser = false;
	private static final int PAGE_SIZE = 20;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments present means another user's list is being viewed. Without arguments, the user
		// id is taken from the current ticket.
		if (this.getArguments() != null) {
			userId = this.getArguments().getInt("UserId");
			isCurrentUser = false;
		}
		else {
			userId = MyApp.getTicket().UserId;
			isCurrentUser = true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.tab_my_attention, container, false);
		initView(v);
		return v;
	}

	private void initView(View v)
	{
		pnlWaiting = (LinearLayout)v.findViewById(R.id.pnlWaiting);
		// The waiting panel shows and the list stays hidden until the first response, or until
		// showPage finds an existing adapter.
		pnlWaiting.setVisibility(View.VISIBLE);
		
		pnlEmpty = (LinearLayout)v.findViewById(R.id.pnlEmpty);
		pnlEmpty.setVisibility(View.GONE);
		labEmpty = (TextView)v.findViewById(R.id.labEmpty);
		// The layout's default empty text is kept for the signed-in user. Another user's list gets
		// its own wording.
		if (!isCurrentUser)
			labEmpty.setText(R.string.user_attention_empty);
		pnlOffline = (LinearLayout)v.findViewById(R.id.pnlOffline);
		pnlOffline.setVisibility(View.GONE);
		
		pnlEmpty.setOnClickListener(this);
		pnlOffline.setOnClickListener(this);
		
		pullToRefreshListView = (PullToRefreshListView)v.findViewById(R.id.main_refresh_list);
		pullToRefreshListView.setVisibility(View.GONE);
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-to-refresh always reloads from the first page, and the response then clears
				// logList before adding rows.
				loadData(Long.MAX_VALUE);
			}
		});
		pullToRefreshListView.onRefreshComplete();
		listView = pullToRefreshListView.getRefreshableView();
		listView.setFooterDividersEnabled(true);
		
		// footer
		footerWaiting = getActivity().getLayoutInflater().inflate(R.layout.list_item_refresh_footer, null);
		footerWaiting.setVisibility(View.GONE);
		// The footer is added before any adapter is set on the list, and it starts hidden.
		listView.addFooterView(footerWaiting);
		// footer listener
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (adapter!=null && hasMore && footerWaiting.getVisibility()==View.GONE && visibleItemCount>=1) {
					final int lastItem = firstVisibleItem + visibleItemCount;
					// Paging fires once the last visible position is four or fewer short of the
					// total, and only while the footer is hidden. A footer already showing
					// means a request is in flight, so no second page load starts while one runs.
					if (lastItem >= totalItemCount - 4) {
						onFooterRefresh(footerWaiting);
					}
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions count the pull-to-refresh header, so one is subtracted. A tap on the
				// footer, for example position 21 with 20 rows, gives getItem(20), which returns
				// null and is ignored.
				Fans item = adapter.getItem(position-1); // header
				if (item!=null && item.UserId!=null) {
					Intent intent = new Intent(getActivity(), UserShowActivity.class);
					intent.putExtra("UserId", item.UserId);
					// FLAG_ACTIVITY_CLEAR_TOP makes the profile screen reuse an existing instance
					// in the task rather than stacking a new one.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
		});
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onTabSelected(int position) {
		{
			// Called by the host when a tab is chosen. The position is not used, and every
			// selection goes through showPage.
			showPage();
		}
	}
	
	private void showPage()
	{
		// A null pnlWaiting means onCreateView has not run yet, so there are no views to update. A
		// selection at that point does nothing.
		if (pnlWaiting != null) {
			// Once data has loaded, selecting the tab again only rebinds the existing adapter.
			// Only the first selection triggers a network load.
			if (adapter != null) {
				pnlWaiting.setVisibility(View.GONE);
				pnlEmpty.setVisibility(View.GONE);
				pullToRefreshListView.setVisibility(View.VISIBLE);
				listView.setAdapter(adapter);
			}
			else {
				pnlWaiting.setVisibility(View.VISIBLE);
				pullToRefreshListView.setVisibility(View.GONE);
				loadData(Long.MAX_VALUE);
			}
		}
	}

	private AsyncTaskRequestAPI taskRequestData;
	private void loadData(long startId)
	{
		
		// A response or a retry can arrive after the fragment has been detached. Without an
		// activity there is no context to build the request.
		if (getActivity() != null) {
			pnlOffline.setVisibility(View.GONE);
			// The full-screen waiting panel appears only before the first data. Later page loads
			// leave the list visible and rely on the footer or the refresh header instead.
			if (adapter == null)
				pnlWaiting.setVisibility(View.VISIBLE);
			pnlEmpty.setVisibility(View.GONE);
			requestData(startId);
		}
	}
	
	private void requestData(long startId)
	{
		// A request still running is cancelled before the new one starts. This keeps one list
		// request outstanding at a time.
		if (taskRequestData != null && taskRequestData.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequestData.cancel(true);
		}
		taskRequestData = new AsyncTaskRequestAPI(getActivity().getApplicationContext());
		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/get_attention_list";
		request.addArgument("userId", userId);
		request.addArgument("pageSize", PAGE_SIZE);
		request.addArgument("startId", startId);
		taskRequestData.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				if (getActivity() != null) {
					hasMore = true;
					pnlWaiting.setVisibility(View.GONE);
					// Both progress indicators are reset on every outcome, error included, so the
					// pull header and the footer never stay stuck.
					pullToRefreshListView.onRefreshComplete();
					footerWaiting.setVisibility(View.GONE);
					if (response.Error != null) {
						// The error code is compared against a string resource id. A match means a
						// network failure and shows the tappable offline panel. Any other error
						// only shows its message as a toast.
						if (response.Error.Code.intValue() == R.string.alert_NetWorkErr) {
							pnlOffline.setVisibility(View.VISIBLE);
						}
						else {
							Utility.showToast(getActivity().getApplicationContext(), response.Error.Message, Toast.LENGTH_LONG);
						}
					}
					else {
						// A body that does not start with "{" is not treated as JSON, so it is
						// handled like being offline.
						if (!response.ResponseHTML.startsWith("{")) {
							pnlOffline.setVisibility(View.VISIBLE);
						}
						else {
							try {
								JSONObject jsonObject;
								jsonObject = new JSONObject(response.ResponseHTML);
								// This compares the size from before this page is added against
								// the server's total, counting zero rows on a first-page or
								// refresh load. When the two are equal, the page now
								// arriving is treated as the last one.
								if (!jsonObject.isNull("count") && (startId >= Long.MAX_VALUE ? 0 : logList.size()) >= jsonObject.getInt("count")) {
									hasMore = false;
								}
								if (!jsonObject.isNull("result")) {
									List<Fans> list = Fans.parseJsonArray(jsonObject.getJSONArray("result"));
									// A short page also ends paging. For example, 13 rows against
									// a PAGE_SIZE of 20 sets hasMore to false even when the count
									// check above did not.
									if (list.size() < PAGE_SIZE) {
										hasMore = false;
									}
									// For a refresh, logList is cleared only after a parseable
									// result has arrived. A failed refresh therefore leaves the
									// old rows in place.
									if (startId >= Long.MAX_VALUE) {
										logList.clear();
									}
									logList.addAll(list);
									bindList();
								}
							} catch (JSONException e) {
								 // On a JSON error the exception is only printed. The list, panels
								 // and hasMore keep the state set above.
								 e.printStackTrace();
							}
						}
					}
				}
			}
		});
		taskRequestData.executeExt(request);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId() )
		{
			default:
			break;
			// Tapping either the empty panel or the offline panel retries from the first page.
			case R.id.pnlEmpty:
			case R.id.pnlOffline:
				{
					pnlWaiting.setVisibility(View.VISIBLE);
					loadData(Long.MAX_VALUE);
				}
				break;
		}
	}
	
	private void bindList()
	{
		Utility.println("bindList hasMore=" + hasMore);
		if (logList.size() > 0) {
			Utility.println("bindList logList="+logList.size());
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			else {
				// The adapter is created only once and wraps logList itself. Later pages just call
				// notifyDataSetChanged.
				adapter = new FansAdapter(logList);
				listView.setAdapter(adapter);
			}
			pullToRefreshListView.setVisibility(View.VISIBLE);
			pnlEmpty.setVisibility(View.GONE);
		}
		else {
			// With no rows, the list hides and the empty panel shows. This also covers a refresh
			// that returned nothing.
			pullToRefreshListView.setVisibility(View.GONE);
			pnlEmpty.setVisibility(View.VISIBLE);
		}
	}
	// Fans Adapter
	protected class FansAdapter extends BaseAdapter implements View.OnClickListener {
		/**
		 * Rows are built from the fragment's views and strings. The adapter can only be created
		 * while the fragment is attached, which bindList ensures.
		 */
		private LayoutInflater inflater = getActivity().getLayoutInflater();
		private List<Fans> list;
		protected Drawable iconUser = null;
		private String attentionNotify = null;

		public FansAdapter(List<Fans> list) {
			this.list = list;
			iconUser = getResources().getDrawable(R.drawable.icon_user_default);
			// The text shown in rows whose AttentionId is not positive comes from the config
			// parameter "AttentionNotify", read once when the adapter is created.
			attentionNotify = MobclickAgent.getConfigParams(getActivity().getApplicationContext(), "AttentionNotify");
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public Fans getItem(int position) {
			// Out-of-range positions return null instead of throwing, which is how footer taps are
			// filtered out.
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

		class ViewHolder {
			public ImageView imgIcon;
			public ImageView imgPoint;
			public TextView labName;
			public ImageView labLevel;
			public ImageView imgVipLevel;
			public ImageView imgVipLevelYear;
			public LinearLayout pnlFans;
			public TextView labAttentions;
			public TextView labFans;
			public TextView labPosts;
			Button btnDelete;
			TextView labNotify;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			Fans item = list.get(position);
			ViewHolder holder;
			// Rows are recycled through a ViewHolder kept in the view tag. Every field set below
			// is therefore reset on each bind, so no value from a previously shown user survives.
			if (view == null) {
				view = inflater.inflate(R.layout.list_item_fans, null);
				holder = new ViewHolder();
				holder.imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
				holder.imgPoint = (ImageView) view.findViewById(R.id.imgPoint);
				holder.labName = (TextView) view.findViewById(R.id.labName);
				holder.labLevel = (ImageView) view.findViewById(R.id.labLevel);
				holder.imgVipLevel = (ImageView)view.findViewById(R.id.imgVipLevel);
				holder.imgVipLevelYear = (ImageView)view.findViewById(R.id.imgVipLevelYear);
				holder.pnlFans = (LinearLayout)view.findViewById(R.id.pnlFans);
				holder.labAttentions = (TextView)view.findViewById(R.id.btnAttentions);
				holder.labFans = (TextView)view.findViewById(R.id.btnFans);
				holder.labPosts = (TextView)view.findViewById(R.id.btnPosts);
				holder.btnDelete = (Button)view.findViewById(R.id.btnDelete);
				holder.btnDelete.setOnClickListener(this);
				holder.labNotify = (TextView)view.findViewById(R.id.labNotify);
				view.setTag(holder);
			}
			else {
				holder = (ViewHolder)view.getTag();
			}
			if (item.UserIcon!=null && item.UserIcon.startsWith("http") && !item.UserIcon.endsWith(".bmp")) {
				// The old bitmap is cleared first so a recycled row doesn't show the previous
				// user's icon while the new one loads. Icon URLs that are not http or that end in
				// ".bmp" use the default drawable.
				holder.imgIcon.setImageBitmap(null);
				ImageLoader.getInstance().displayImage(item.UserIcon, holder.imgIcon, MyApp.userIconOptions, MyApp.imageLoadingListener);
			}
			else {
				holder.imgIcon.setImageDrawable(iconUser);
			}
			holder.labName.setText(item.UserNick);

			// A non-zero IsVip shows the VIP icon for VipPoint and a red name. The value 2 adds
			// the yearly badge. Non-VIP names follow night mode.
			if (item.IsVip.intValue() != 0) {
				holder.imgVipLevel.setImageResource(VipLevel.getVipIcon(item.VipPoint));
				holder.imgVipLevel.setVisibility(View.VISIBLE);
				holder.labName.setTextColor(Color.RED);
				if (item.IsVip.intValue() == 2) {
					holder.imgVipLevelYear.setVisibility(View.VISIBLE);
					holder.imgVipLevelYear.setImageResource(R.drawable.icon_vip_year);
				}
				else {
					holder.imgVipLevelYear.setVisibility(View.GONE);
				}
			}
			else {
				if (MyApp.isNightMode())
					holder.labName.setTextColor(Color.argb(128, 255, 255, 255));
				else
					holder.labName.setTextColor(Color.BLACK);
				holder.imgVipLevel.setVisibility(View.GONE);
				holder.imgVipLevelYear.setVisibility(View.GONE);
			}
			ArticleAdapter.setLevel(holder.labLevel, item.Point, item.UserId);
			
			holder.labFans.setText(getString(R.string.fans_fans, item.Fans));
			holder.labAttentions.setText(getString(R.string.fans_attentions, item.Attentions));
			holder.labPosts.setText(getString(R.string.fans_posts, item.Posts));

			// The delete button appears only on the signed-in user's own list and only for real
			// attention rows. The Fans item goes into the button's tag for onClick.
			if (isCurrentUser && item.AttentionId > 0) {
				holder.btnDelete.setVisibility(View.VISIBLE);
				holder.btnDelete.setTag(item);
			}
			else {
				holder.btnDelete.setVisibility(View.GONE);
			}
			
			// A row with AttentionId not above zero hides the count panel and shows the configured
			// notify text instead.
			if (item.AttentionId <= 0) {
				holder.pnlFans.setVisibility(View.GONE);
				holder.labNotify.setText(attentionNotify);
				holder.labNotify.setVisibility(View.VISIBLE);
			}
			else {
				holder.pnlFans.setVisibility(View.VISIBLE);
				holder.labNotify.setVisibility(View.GONE);
			}
			return view;
		}
		
	    @Override
	    public void onClick(View v) {
	            switch (v.getId()) {
	                    case R.id.btnDelete:
	                        if (v.getTag() != null) {
	                        	final Fans fans = (Fans)v.getTag();
	                        	// targetId is captured before the dialog opens because the confirm
	                        	// callback runs later.
	                        	final int targetId = fans.UserId;
								// Nothing is sent until the confirm button is pressed. The null
								// argument gives the cancel choice no action.
								Utility.showConfirmDialog(getActivity(), getActivity().getString(R.string.fans_cancel_attention_confirm, fans.UserNick), new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										requestCancelAttention(targetId);
									}}, null);
	                        }
	                        break;
	    			}
	    }
	    
	    private void requestCancelAttention(final int targetId) {
			// 加载数据
			if (getActivity() instanceof FansManagerActivity)
				((FansManagerActivity) getActivity()).setHeaderWaiting(true);
			
	    	AsyncTaskRequestAPI taskRequest = new AsyncTaskRequestAPI(getActivity().getApplicationContext());
			RequestPacket request = new RequestPacket();
			request.api = "/?json=gender/delete_attention";
			request.addArgument("userId", MyApp.getTicket().UserId);
			request.addArgument("targetId", targetId);
			taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
				@Override
				public void OnPostExecute(ResponsePacket response) {
					if (getActivity() != null) {
						if (getActivity() instanceof FansManagerActivity)
							((FansManagerActivity) getActivity()).setHeaderWaiting(false);
						if (response.Error != null) {
							Utility.showToast(getActivity().getApplicationContext(), response.Error.Message, Toast.LENGTH_LONG);
						}
						else {
							// A response body of 50 characters or fewer counts as success. A
							// longer body is shown as a network error toast.
							if (response.ResponseHTML.length() <= 50) {
								// The scan runs from the end and stops at the first match, so
								// exactly one row with that UserId is removed. Because list is
								// logList, the fragment's data changes too.
								for (int i = list.size()-1; i >= 0; i--) {
									if (list.get(i).UserId.equals(targetId)) {
										list.remove(i);
										break;
									}
								}
								notifyDataSetChanged();
							}
							else {
								Utility.showToast(getActivity().getApplicationContext(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
							}
						}
					}
				}
			});
			taskRequest.executeExt(request);
	    }
	}

	
	// footer listener
	protected void onFooterRefresh(View v) {
		Utility.println("onFooterRefresh hasMore="+hasMore);
		// With no adapter, an empty list or no further pages, nothing is requested and the footer
		// stays hidden.
		if (adapter != null && adapter.getCount() > 0 && hasMore) {
			v.setVisibility(View.VISIBLE);
			Fans fans = adapter.getItem(adapter.getCount() - 1);
			// Paging uses a cursor: the last row's AttentionId becomes startId, so the next page
			// is whatever the server returns after that attention.
			int startId = fans.AttentionId;
			loadData(startId);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Only the list request is cancelled here. A cancel-attention request already sent still
		// runs, and its listener skips its work once getActivity() is null.
		if (taskRequestData != null && taskRequestData.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequestData.cancel(true);
		}
	}	
}
