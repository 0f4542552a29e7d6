/*
 * Shows a paged list of the users who follow a given user, fetched from the server twenty rows at
 * a time. onCreate picks the user, and initView wires the status panels, the pull-to-refresh list
 * and its loading footer. onTabSelected calls showPage, which triggers the first load. loadData
 * resets the panels and calls requestData, whose callback parses the JSON reply, replaces or
 * extends logList and calls bindList to show either the list or the empty panel. The hasMore flag
 * and the footer's visibility together gate scroll-driven paging, and the single taskRequestData
 * slot means a newer request cancels one still running.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabMyFansFragment extends Fragment implements
		View.OnClickListener, FansManagerActivity.OnTabChangeListener {
	/**
	 * Rows asked for per request; a reply carrying fewer rows than this is taken as the last page.
	 */
	private static final int PAGE_SIZE = 20;
	private LinearLayout pnlEmpty, pnlWaiting, pnlOffline;
	private PullToRefreshListView pullToRefreshListView;
	private ListView listView;
	/**
	 * Whose followers are listed: the "UserId" argument when arguments exist, otherwise the
	 * logged-in user from the ticket.
	 */
	private int userId;
	/**
	 * Loading row under the list; while it is visible no further scroll-driven load starts, and
	 * every reply hides it again.
	 */
	private View footerWaiting = null;
	/**
	 * Reset to true at the start of every reply and cleared when that reply shows the list is
	 * complete, either by count or by a short page.
	 */
	private boolean hasMore = true;
	/**
	 * Every loaded row in display order; the adapter is built on this same list, so appending here
	 * and then calling notifyDataSetChanged updates the view.
	 */
	private List<Fans> logList = new ArrayList<Fans>();
	private FansAdapter adapter;
	/**
	 * Only the latest request is kept; requestData cancels it if it is still running before
	 * starting another.
	 */
	private AsyncTaskRequestAPI taskRequestData;

	public TabMyFansFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			userId = getArguments().getInt("UserId");
		} else {
			userId = MyApp.getTicket().UserId;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tab_my_fans, container, false);
		initView(view);
		return view;
	}

	private void initView(View view) {
		pnlWaiting = (LinearLayout) view.findViewById(R.id.pnlWaiting);
		// Starts in the waiting state: spinner shown, with the empty panel, the offline panel and
		// the list all hidden until the first reply arrives.
		pnlWaiting.setVisibility(View.VISIBLE);
		pnlEmpty = (LinearLayout) view.findViewById(R.id.pnlEmpty);
		pnlEmpty.setVisibility(View.GONE);
		pnlOffline = (LinearLayout) view.findViewById(R.id.pnlOffline);
		pnlOffline.setVisibility(View.GONE);
		// Tapping the empty or offline panel retries the first page through onClick.
		pnlEmpty.setOnClickListener(this);
		pnlOffline.setOnClickListener(this);

		pullToRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.main_refresh_list);
		pullToRefreshListView.setVisibility(View.GONE);

		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Long.MAX_VALUE asks for the first page; the reply handler then replaces logList
				// instead of appending to it.
				loadData(Long.MAX_VALUE);
			}
		});
		pullToRefreshListView.onRefreshComplete();
		listView = pullToRefreshListView.getRefreshableView();
		listView.setFooterDividersEnabled(true);
		// Added as a footer, so the list counts it as one extra row after the data rows.
		footerWaiting = getActivity().getLayoutInflater().inflate(
				R.layout.list_item_refresh_footer, null);
		footerWaiting.setVisibility(View.GONE);
		listView.addFooterView(footerWaiting);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Pages only once data exists, more rows are expected and no footer load is
				// already in flight.
				if (adapter != null && hasMore
						&& footerWaiting.getVisibility() == View.GONE) {
					if (visibleItemCount >= 1) {
						// This fires once the last visible row is four or fewer rows short of
						// the end, so a fast fling still starts a load.
						if ((firstVisibleItem + visibleItemCount) >= (totalItemCount - 4)) {
							onFooterRefresh(footerWaiting);
						}
					}
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Utility.println("position:" + position);
				// Subtracts one for the header row the pull-to-refresh list places before the
				// data. A tap on the footer maps to index getCount(), where getItem returns null,
				// so nothing opens.
				Fans item = adapter.getItem(position - 1);
				if (item != null && item.UserId != null) {
					Intent intent = new Intent(getActivity(),
							UserShowActivity.class);
					intent.putExtra("UserId", item.UserId);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Utility.println("TabMyFansFragment.onActivityCreated");
	}

	@Override
	public void onTabSelected(int position) {
		Utility.println("onTabSelected:" + position);
		showPage();
	}

	/**
	 * Re-attaches the existing adapter when data is already loaded, so returning to the tab does
	 * not refetch; otherwise it shows the spinner and loads the first page. The pnlWaiting check
	 * skips everything until onCreateView has run.
	 */
	private void showPage() {
		if (pnlWaiting != null) {
			if (adapter != null) {
				pnlWaiting.setVisibility(View.GONE);
				this.pnlEmpty.setVisibility(View.GONE);
				pullToRefreshListView.setVisibility(View.VISIBLE);
				listView.setAdapter(adapter);
			} else {
				pnlWaiting.setVisibility(View.VISIBLE);
				pullToRefreshListView.setVisibility(View.GONE);
				loadData(Long.MAX_VALUE);
			}
		}
	}

	private void loadData(long startId) {
		// A call that arrives while the fragment has no activity is ignored, since requestData
		// needs the application context.
		if (getActivity() != null) {
			pnlOffline.setVisibility(View.GONE);
			if (adapter == null)
				pnlWaiting.setVisibility(View.VISIBLE);
			this.pnlEmpty.setVisibility(View.GONE);
			requestData(startId);
		}
	}

	private void requestData(long startId) {
		if (taskRequestData != null
				&& taskRequestData.getStatus().equals(AsyncTask.Status.RUNNING))
			taskRequestData.cancel(true);
		taskRequestData = new AsyncTaskRequestAPI(getActivity()
				.getApplicationContext());

		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/get_fans_list";
		request.addArgument("userId", userId);
		request.addArgument("pageSize", PAGE_SIZE);
		// Long.MAX_VALUE for the first page, or the AttentionId of the last loaded row for the
		// next page.
		request.addArgument("startId", startId);

		taskRequestData.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				if (getActivity() != null) {
					hasMore = true;
					pnlWaiting.setVisibility(View.GONE);
					pullToRefreshListView.onRefreshComplete();
					footerWaiting.setVisibility(View.GONE);
					if (response.Error != null) {
						// A network failure carries the alert_NetWorkErr string id as its code and
						// shows the offline panel; any other error becomes a long toast.
						if (response.Error.Code == R.string.alert_NetWorkErr) {
							pnlOffline.setVisibility(View.VISIBLE);
						} else {
							Utility.showToast(getActivity()
									.getApplicationContext(),
									response.Error.Message, Toast.LENGTH_LONG);
						}
					} else if (!response.ResponseHTML.startsWith("{")) {
						// A body that does not start as a JSON object is treated the same as being
						// offline.
						pnlOffline.setVisibility(View.VISIBLE);
					} else {
						try {
							JSONObject obj = new JSONObject(
									response.ResponseHTML);
							if (!obj.isNull("count")) {
								// Compares the rows held before this page with the server's total.
								// On a first page the left side is 0, so paging stops here only
								// when count is 0. Example: count 45 with 40 rows held gives 40 <
								// 45 and keeps hasMore; that page brings 5 rows, fewer than 20, so
								// the short-page check below clears it.
								if ((startId >= Long.MAX_VALUE ? 0 : logList.size()) >= obj
										.getInt("count")) {
									hasMore = false;
								}
								// The total is stored through MyApp.setLastFans only when the list
								// belongs to the logged-in user.
								if (MyApp.getTicket() != null
										&& MyApp.getTicket().UserId
												.equals(userId)) {
									MyApp.setLastFans(userId,
											obj.getInt("count"));
								}
							}
							if (!obj.isNull("result")) {
								JSONArray array = obj.getJSONArray("result");
								List<Fans> articles = Fans
										.parseJsonArray(array);
								if (articles.size() < PAGE_SIZE) {
									hasMore = false;
								}
								// A first-page reply replaces the list, so a pull-to-refresh does
								// not duplicate rows.
								if (startId >= Long.MAX_VALUE) {
									logList.clear();
								}
								logList.addAll(articles);
								bindList();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		taskRequestData.executeExt(request);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pnlEmpty:
		case R.id.pnlOffline:
			pnlWaiting.setVisibility(View.VISIBLE);
			loadData(Long.MAX_VALUE);
			break;
		}
	}

	/**
	 * Creates the adapter on the first non-empty result and afterwards only notifies it; an empty
	 * logList hides the list and shows the empty panel instead.
	 */
	private void bindList() {
		if (logList.size() > 0) {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			} else {
				adapter = new FansAdapter(logList);
				listView.setAdapter(adapter);
			}
			pullToRefreshListView.setVisibility(View.VISIBLE);
			this.pnlEmpty.setVisibility(View.GONE);
		} else {
			pullToRefreshListView.setVisibility(View.GONE);
			this.pnlEmpty.setVisibility(View.VISIBLE);
		}
	}

	protected void onFooterRefresh(View view) {
		// Shows the footer, which blocks further scroll triggers, then requests the rows after the
		// last one, using its int AttentionId widened to long.
		if (adapter != null && adapter.getCount() > 0 && hasMore) {
			view.setVisibility(View.VISIBLE);
			Fans item = adapter.getItem(adapter.getCount() - 1);
			int startId = item.AttentionId;
			loadData(startId);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (taskRequestData != null
				&& taskRequestData.getStatus().equals(AsyncTask.Status.RUNNING))
			taskRequestData.cancel(true);

	}

	/**
	 * Binds each Fans row to list_item_fans with a ViewHolder cached in the row's tag; it reads
	 * the fragment's logList directly rather than a copy.
	 */
	protected class FansAdapter extends BaseAdapter implements
			android.view.View.OnClickListener {
		private List<Fans> list;
		/**
		 * Taken when the adapter is constructed, so the fragment must be attached to an activity
		 * at that point.
		 */
		private LayoutInflater inflater = getActivity().getLayoutInflater();
		protected Drawable iconUser = null;

		public FansAdapter(List<Fans> list) {
			this.list = list;
			iconUser = getResources().getDrawable(
					R.drawable.icon_user_default);
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public Fans getItem(int position) {
			// Positions at or past the end yield null, which the item-click handler relies on.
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
		public View getView(int position, View convertView, ViewGroup parent) {
			Fans article = list.get(position);
			ViewHolder holder;
			View view = convertView;
			if (convertView == null) {
				view = inflater.inflate(R.layout.list_item_fans, null);
				holder = new ViewHolder();
				holder.imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
				holder.imgVipLevel = (ImageView) view
						.findViewById(R.id.imgVipLevel);
				holder.imgVipLevelYear = (ImageView) view
						.findViewById(R.id.imgVipLevelYear);
				holder.imgPoint = (ImageView) view.findViewById(R.id.imgPoint);
				holder.labName = (TextView) view.findViewById(R.id.labName);
				holder.labLevel = (ImageView) view.findViewById(R.id.labLevel);
				holder.labAttentions = (TextView) view
						.findViewById(R.id.btnAttentions);
				holder.labFans = (TextView) view.findViewById(R.id.btnFans);
				holder.labPosts = (TextView) view.findViewById(R.id.btnPosts);
				holder.btnDelete = (Button) view.findViewById(R.id.btnDelete);
				holder.btnDelete.setOnClickListener(this);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			// Only http URLs that do not end in .bmp go to the image loader; anything else,
			// including null, shows the default icon. The bitmap is cleared first so a recycled
			// row does not keep the previous user's picture while loading.
			if (article.UserIcon != null
					&& article.UserIcon.startsWith("http")
					&& !article.UserIcon.endsWith(".bmp")) {
				holder.imgIcon.setImageBitmap(null);
				ImageLoader.getInstance().displayImage(article.UserIcon,
						holder.imgIcon, MyApp.userIconOptions,
						MyApp.imageLoadingListener);
			} else {
				holder.imgIcon.setImageDrawable(iconUser);
			}
			holder.labName.setText(article.UserNick);
			// Every branch sets both VIP icons' visibility and the name colour, so a recycled row
			// never keeps the previous user's state. IsVip 2 adds the yearly badge; any other
			// nonzero value shows only the level icon.
			if (article.IsVip != 0) {
				holder.imgVipLevel
						.setImageResource(VipLevel.getVipIcon(article.VipPoint));
				holder.imgVipLevel.setVisibility(View.VISIBLE);
				holder.labName.setTextColor(Color.RED);
				if (article.IsVip == 2) {
					holder.imgVipLevelYear.setVisibility(View.VISIBLE);
					holder.imgVipLevelYear
							.setImageResource(R.drawable.icon_vip_year);
				} else {
					holder.imgVipLevelYear.setVisibility(View.GONE);
				}
			} else {
				// Non-VIP names are half-transparent white in night mode and black otherwise.
				if (MyApp.isNightMode()) {
					holder.labName.setTextColor(Color.argb(128, 255, 255, 255));
				} else {
					holder.labName.setTextColor(Color.BLACK);
				}
				holder.imgVipLevel.setVisibility(View.GONE);
				holder.imgVipLevelYear.setVisibility(View.GONE);
			}
			ArticleAdapter.setLevel(holder.labLevel, article.Point,
					article.UserId);
			holder.labFans.setText(getString(R.string.fans_fans,
					article.Fans));
			holder.labAttentions.setText(getString(R.string.fans_attentions,
					article.Attentions));
			holder.labPosts.setText(getString(R.string.fans_posts,
					article.Posts));
			return view;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnDelete:
			}
		}

		/**
		 * Keeps the row's child views so findViewById runs only when a row is first inflated.
		 */
		private class ViewHolder {
			ImageView imgIcon, imgVipLevel, imgVipLevelYear, imgPoint, labLevel;
			TextView labName, labAttentions, labFans, labPosts;
			Button btnDelete;
		}
	}
}
