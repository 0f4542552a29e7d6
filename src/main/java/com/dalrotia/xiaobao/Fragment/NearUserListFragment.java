/*
 * Shows a pageable list of nearby users fetched from the search_near API, with pull-to-refresh,
 * scroll-triggered paging and follow/unfollow buttons on each row. loadData sends the request, and
 * its callback either replaces or appends to nearUserList; bindList then either creates the
 * NearUserAdapter once over that same list or notifies it. Each resume, pull-down, or tap on the
 * empty or offline panel reloads from offset 0. Scrolling near the end requests the next page,
 * using the current list size as the offset. The hasMore flag and the server-reported count stop
 * paging, and footerWaiting's visibility marks a page request in flight. The adapter's follow
 * actions update AttentionId on the shared list and redraw the rows.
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.dalrotia.xiaobao.AsyncTaskRequestAPI;
import com.dalrotia.xiaobao.MyApp;
import com.dalrotia.xiaobao.NearUserActivity;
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

public class NearUserListFragment extends Fragment implements View.OnClickListener {

	/**
	 * Only one list request is kept. loadData cancels it if it is still running before starting a
	 * new one, and onDestroy cancels it too.
	 */
	private AsyncTaskRequestAPI taskRequestFavorites;

	private TextView labTitle;
	private ProgressBar progHeader;
	private LinearLayout pnlEmpty;
	private LinearLayout pnlOffline;
	private LinearLayout pnlWaiting;

	private ListView listView;
	private PullToRefreshListView pullToRefreshListView;
	/**
	 * Inflated once. Its visibility doubles as the in-flight flag for a next-page request:
	 * onFooterRefresh sets it VISIBLE and every loadData callback sets it GONE again.
	 */
	private View footerWaiting = null;

	private int fontSize;
	private NearUserAdapter adapter;

	private int userId;
	/**
	 * Cleared on errors, on an empty page, or once the list reaches count. It is reset to true at
	 * the start of every callback, so a reload re-enables paging.
	 */
	private boolean hasMore = true;
	/**
	 * Created on the first non-empty page and afterwards only cleared or appended, never
	 * reassigned, because the adapter holds this same list object.
	 */
	private List<Fans> nearUserList;
	/**
	 * Total reported by the server. The 1000 default applies only until a response carries a count
	 * field.
	 */
	private int count = 1000;
	/**
	 * Set by the adapter on each getView so refreshView can walk the rows currently laid out.
	 */
	private ViewGroup parentView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Captures the logged-in user's id, which is sent with every list request and re-read on
		// retry taps.
		userId = MyApp.getTicket().UserId;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_near_user_page, container, false);
		initView(view);
		// The waiting panel stays up until the first loadData callback hides it.
		pnlWaiting.setVisibility(View.VISIBLE);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(getActivity());
		// Reloads from offset 0 on every resume, so returning to the page replaces the list rather
		// than keeping earlier pages.
		loadData(0);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(getActivity());
	}

	private void initView(View view) {

		labTitle = (TextView) view.findViewById(R.id.labTitle);

		Button btnBack = (Button) view.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		progHeader = (ProgressBar) view.findViewById(R.id.progHeader);

		pnlEmpty = (LinearLayout) view.findViewById(R.id.pnlEmpty);
		pnlEmpty.setVisibility(View.GONE);
		pnlEmpty.setOnClickListener(this);

		pnlOffline = (LinearLayout) view.findViewById(R.id.pnlOffline);
		pnlOffline.setVisibility(View.GONE);
		pnlOffline.setOnClickListener(this);

		pnlWaiting = (LinearLayout) view.findViewById(R.id.pnlWaiting);
		pnlWaiting.setVisibility(View.GONE);

		pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.main_refresh_list);
		pullToRefreshListView.setVisibility(View.GONE);
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				loadData(0);
			}
		});
		pullToRefreshListView.onRefreshComplete();
		listView = pullToRefreshListView.getRefreshableView();

		footerWaiting = getActivity().getLayoutInflater().inflate(R.layout.list_item_refresh_footer, null);
		footerWaiting.setVisibility(View.GONE);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The footer check stops a second page request while one is running. adapter stays
				// null until the first non-empty page is bound.
				if (adapter != null && hasMore && footerWaiting.getVisibility() == View.GONE && visibleItemCount >= 1) {
					int lastItemPosition = firstVisibleItem + visibleItemCount - 1;
					// Paging starts when the last visible row reaches the second-to-last row; the
					// pull-to-refresh header takes a row, so this is the last user row that can be
					// reached.
					if (lastItemPosition >= totalItemCount - 2) {
						onFooterRefresh(footerWaiting);
					}
				}
			}
		});

		listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Row 0 is the pull-to-refresh header, so the tapped position is shifted by one to
				// index the adapter. getItem returns null for positions past the list end.
				Fans user = (Fans) adapter.getItem(position - 1);
				if (user == null) {
					return;
				}
				Intent intent = new Intent(getActivity(), UserShowActivity.class);
				intent.putExtra("UserId", user.UserId);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

	}

	protected void onFooterRefresh(View view) {
		if (adapter != null && adapter.getCount() > 0 && hasMore && nearUserList != null) {
			view.setVisibility(View.VISIBLE);
			// The offset is the number of users already loaded: with 20 users shown, the next
			// request asks for startId 20.
			int startId = nearUserList.size();
			loadData(startId);
		}
	}

	private void loadData(int start) {

		if (start >= Integer.MAX_VALUE && adapter != null) {
		}

		// Only a task that is still running is cancelled; a pending or finished one is simply
		// replaced.
		if (taskRequestFavorites != null && taskRequestFavorites.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequestFavorites.cancel(true);
		}
		taskRequestFavorites = new AsyncTaskRequestAPI(getActivity());
		RequestPacket request = new RequestPacket();

		request.api = "/?json=gender/search_near";
		request.addArgument("userId", userId);
		request.addArgument("startId", start);

		taskRequestFavorites.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				// Responses that arrive while the fragment is not visible are dropped without
				// touching the views.
				if (!isVisible())
					return;
				hasMore = true;
				pnlWaiting.setVisibility(View.GONE);
				pullToRefreshListView.onRefreshComplete();
				footerWaiting.setVisibility(View.GONE);
				// A transport error stops paging and shows the offline panel, and tapping that
				// panel retries from offset 0.
				if (response.Error != null) {
					hasMore = false;
					Utility.showToast(getActivity(), response.Error.Message, Toast.LENGTH_LONG);
					pnlOffline.setVisibility(View.VISIBLE);
				} else {
					pnlOffline.setVisibility(View.GONE);
					pnlEmpty.setVisibility(View.GONE);
					// Any body that is not a JSON object is treated as a network error and stops
					// paging.
					if (!response.ResponseHTML.startsWith("{")) {
						Utility.showToast(getActivity(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
						hasMore = false;
					} else {
						try {
							JSONObject obj = new JSONObject(response.ResponseHTML);
							if (!obj.isNull("count")) {
								count = obj.getInt("count");
							}
							if (!obj.isNull("result")) {
								List<Fans> users = Fans.parseJsonArray(obj.getJSONArray("result"));
								if (users == null || users.size() == 0) {
									hasMore = false;
									// Only an empty first page clears the list and shows the empty
									// panel. An empty later page just stops paging and keeps the
									// rows already shown.
									if (start == 0) {
										if (nearUserList != null) {
											nearUserList.clear();
										}
										if (adapter != null) {
											adapter.notifyDataSetChanged();
										}
										pnlEmpty.setVisibility(View.VISIBLE);
									}
								}
								if (users != null && users.size() > 0) {
									if (nearUserList == null) {
										nearUserList = new ArrayList<Fans>();
									} else if (start == 0) {
										nearUserList.clear();
									}
									nearUserList.addAll(users);
									bindList();
								}
							} else {
								pnlEmpty.setVisibility(View.VISIBLE);
							}
							// Example: with count 45 and pages of 20, 20 and 5 users, the third
							// page brings the list to 45 and paging stops even though that page
							// was not empty.
							if (nearUserList != null && nearUserList.size() >= count) {
								hasMore = false;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		taskRequestFavorites.executeExt(request);
	}

	/**
	 * The adapter is built once over nearUserList itself, and later calls only notify it. This
	 * relies on nearUserList remaining the same object.
	 */
	private void bindList() {
		if (nearUserList != null && nearUserList.size() > 0) {
			pullToRefreshListView.setVisibility(View.VISIBLE);
			pnlEmpty.setVisibility(View.GONE);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			} else {
				adapter = new NearUserAdapter(nearUserList);
				listView.setAdapter(adapter);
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
			// Retries re-read the user id from the ticket before reloading from offset 0.
			userId = MyApp.getTicket().UserId;
			pnlWaiting.setVisibility(View.VISIBLE);
			loadData(0);
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (taskRequestFavorites != null && taskRequestFavorites.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequestFavorites.cancel(true);
		}
	}

	/**
	 * Adapter over the fragment's user list. It also acts as the click listener for both follow
	 * panels on every row, reading the target user from each panel's tag.
	 */
	public class NearUserAdapter extends BaseAdapter implements View.OnClickListener {

		private List<Fans> list;
		private LayoutInflater inflater;

		protected Drawable iconUser = null;

		public NearUserAdapter(List<Fans> list) {
			this.list = list;
			inflater = getActivity().getLayoutInflater();
			iconUser = getResources().getDrawable(R.drawable.icon_user_default);
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			// Positions past the end return null instead of throwing.
			return position < list.size() ? list.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Remembers the list view so refreshView can reach its children.
			parentView = parent;
			ViewHolder holder = null;
			final Fans user = list.get(position);

			// Rows are recycled: a new row is inflated, and its views cached in a ViewHolder tag,
			// only when no convertView is offered.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(getActivity(), R.layout.list_item_near_user, null);
				holder.labName = (TextView) convertView.findViewById(R.id.labName);
				holder.labDistance = (TextView) convertView.findViewById(R.id.labDistance);
				holder.labCity = (TextView) convertView.findViewById(R.id.labCity);
				holder.imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
				holder.labLevel = (ImageView) convertView.findViewById(R.id.labLevel);
				holder.imgVipLevel = (ImageView) convertView.findViewById(R.id.imgVipLevel);
				holder.imgVipLevelYear = (ImageView) convertView.findViewById(R.id.imgVipLevelYear);
				holder.pnlAttention = (RelativeLayout) convertView.findViewById(R.id.pnlAttention);
				holder.pnlAttention.setOnClickListener(this);
				holder.pnlNotAttention = (RelativeLayout) convertView.findViewById(R.id.pnlNotAttention);
				holder.pnlNotAttention.setOnClickListener(this);
				holder.pnlLocation = (LinearLayout) convertView.findViewById(R.id.pnlLocation);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Only http URLs that do not end in .bmp are passed to the image loader. Clearing the
			// bitmap first keeps a recycled row from showing the previous user's icon while
			// loading; any other value gets the default icon.
			if (user.UserIcon != null && user.UserIcon.startsWith("http") && !user.UserIcon.endsWith(".bmp")) {
				holder.imgIcon.setImageBitmap(null);
				ImageLoader.getInstance().displayImage(user.UserIcon, holder.imgIcon, MyApp.userIconOptions,
						MyApp.imageLoadingListener);
			} else {
				holder.imgIcon.setImageDrawable(iconUser);
			}

			holder.labName.setText(user.UserNick);
			// Any nonzero IsVip draws the VIP icon and a red name, and the value 2 adds the yearly
			// badge. Non-VIP names are half-transparent white in night mode and black otherwise.
			if (user.IsVip != 0) {
				holder.imgVipLevel.setImageResource(VipLevel.getVipIcon(user.VipPoint));
				holder.imgVipLevel.setVisibility(View.VISIBLE);
				holder.labName.setTextColor(Color.RED);

				if (user.IsVip == 2) {
					holder.imgVipLevelYear.setVisibility(View.VISIBLE);
					holder.imgVipLevelYear.setImageResource(R.drawable.icon_vip_year);
				} else
					holder.imgVipLevelYear.setVisibility(View.GONE);
			} else {
				if (MyApp.isNightMode()) {
					holder.labName.setTextColor(Color.argb(128, 255, 255, 255));
				} else {
					holder.labName.setTextColor(Color.BLACK);
				}
				holder.imgVipLevel.setVisibility(View.GONE);
				holder.imgVipLevelYear.setVisibility(View.GONE);
			}
			ArticleAdapter.setLevel(holder.labLevel, user.Point, user.UserId);

			double distance = Utility.GetDistance(user.LonX, user.LatY, MyApp.getTicket().LonX,
					MyApp.getTicket().LatY);
			// The distance is read as kilometres. Zero or less hides the label, a value under 1 is
			// shown in metres, and anything else in kilometres to four decimals.
			if (distance <= 0) {
				holder.labDistance.setVisibility(View.GONE);
			} else if (distance < 1) {
				// The long division truncates: 0.3456 gives round(3456) = 3456, and 3456 / 10 =
				// 345, shown as 345.0m.
				distance = Math.round(distance * 10000) / 10;
				holder.labDistance.setText(distance + "m");
				holder.labDistance.setVisibility(View.VISIBLE);
			} else {
				holder.labDistance.setVisibility(View.VISIBLE);
				// Example: 2.345678 gives round(23456.78) = 23457, and 23457 / 10000.0 = 2.3457,
				// shown as 2.3457km.
				distance = Math.round(distance * 10000) / 10000.0;
				holder.labDistance.setText(distance + "km");
			}
			holder.labCity.setText(user.Location);

			// A nonzero AttentionId means the user is already followed, so the unfollow panel is
			// shown and tagged. Otherwise the follow panel carries the user.
			if (user.AttentionId != 0) {
				holder.pnlNotAttention.setVisibility(View.VISIBLE);
				holder.pnlNotAttention.setTag(user);
			} else {
				holder.pnlAttention.setTag(user);
				holder.pnlNotAttention.setVisibility(View.GONE);
			}

			return convertView;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.pnlAttention:
				if (v.getTag() != null) {
					Fans user = (Fans) v.getTag();
					int targetId = user.UserId;
					requestAttention(targetId);
				}
				break;
			// Unfollowing asks for confirmation first, and only the dialog's confirm click sends
			// the request.
			case R.id.pnlNotAttention:
				if (v.getTag() != null) {
					final Fans user = (Fans) v.getTag();
					final int targetId = user.UserId;
					Utility.showConfirmDialog(getActivity(),
							getActivity().getString(R.string.fans_cancel_attention_confirm, user.UserNick),
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									requestCancelAttention(targetId);
								}
							}, null);

				}
				break;
			}
		}

		/**
		 * Matches the i-th laid-out child to the i-th list entry and shows or hides that child's
		 * unfollow panel according to the entry's AttentionId.
		 */
		public void refreshView(int start_index) {
			for (int i = 0; i < parentView.getChildCount(); i++) {
				View pnlNotAttentation = parentView.getChildAt(i).findViewById(R.id.pnlNotAttention);
				Fans user = list.get(i);
				if (user.AttentionId != 0) {
					pnlNotAttentation.setVisibility(View.VISIBLE);
				} else {
					pnlNotAttentation.setVisibility(View.GONE);
				}
			}
		}

		/**
		 * 发送关注请求
		 */
		private void requestAttention(final int targetId) {
			// The host's header spinner is shown only when the host is a NearUserActivity.
			if (getActivity() instanceof NearUserActivity) {
				((NearUserActivity) getActivity()).setHeaderWaiting(true);
			}
			AsyncTaskRequestAPI taskRequest = new AsyncTaskRequestAPI(getActivity());
			RequestPacket request = new RequestPacket();
			request.api = "/?json=gender/add_attention";
			request.addArgument("userId", MyApp.getTicket().UserId);
			request.addArgument("targetId", targetId);
			taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
				@Override
				public void OnPostExecute(ResponsePacket response) {
					if (!isVisible())
						return;
					if (getActivity() instanceof NearUserActivity) {
						((NearUserActivity) getActivity()).setHeaderWaiting(false);
					}
					if (response.Error != null) {
						Utility.showToast(getActivity(), response.Error.Message, Toast.LENGTH_LONG);
					} else if (response.ResponseHTML.length() <= 50) {
						// Searches from the end for the first user with this id and stores the
						// target id as its AttentionId. On redraw, getView then shows the unfollow
						// panel for that user.
						for (int i = list.size() - 1; i >= 0; i--) {
							if (list.get(i).UserId.equals(targetId)) {
								list.get(i).AttentionId = targetId;
								break;
							}
						}
						Utility.showToast(getActivity(), "关注成功！", Toast.LENGTH_LONG);
						notifyDataSetChanged();
					} else {
						Utility.showToast(getActivity(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
					}
				}
			});
			taskRequest.executeExt(request);
		}

		/**
		 * 发送取消关注请求
		 */
		private void requestCancelAttention(final int targetId) {
			if (getActivity() instanceof NearUserActivity) {
				((NearUserActivity) getActivity()).setHeaderWaiting(true);
			}
			// This request and its toasts use the application context instead of the activity.
			AsyncTaskRequestAPI taskRequest = new AsyncTaskRequestAPI(getActivity().getApplicationContext());
			RequestPacket request = new RequestPacket();
			request.api = "/?json=gender/delete_attention";
			request.addArgument("userId", MyApp.getTicket().UserId);
			request.addArgument("targetId", targetId);
			taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
				@Override
				public void OnPostExecute(ResponsePacket response) {
					if (!isVisible())
						return;
					if (getActivity() instanceof NearUserActivity) {
						((NearUserActivity) getActivity()).setHeaderWaiting(false);
					}
					if (response.Error != null) {
						Utility.showToast(getActivity().getApplicationContext(), response.Error.Message, Toast.LENGTH_LONG);
					} else if (response.ResponseHTML.length() <= 50) {
						for (int i = list.size() - 1; i >= 0; i--) {
							if (list.get(i).UserId.equals(targetId)) {
								// Resetting AttentionId to 0 switches the row back to the follow
								// state once notifyDataSetChanged redraws it.
								list.get(i).AttentionId = 0;
								break;
							}
						}
						notifyDataSetChanged();
					} else {
						Utility.showToast(getActivity().getApplicationContext(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
					}
				}
			});
			taskRequest.executeExt(request);
		}
	}

	/**
	 * Per-row cache of child views, stored as the row's tag so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		public TextView labName;
		public TextView labDistance;
		public TextView labCity;
		public ImageView imgIcon;
		public ImageView labLevel;
		public ImageView imgVipLevel;
		public ImageView imgVipLevelYear;
		public RelativeLayout pnlAttention;
		public RelativeLayout pnlNotAttention;
		public LinearLayout pnlLocation;
	}
}
