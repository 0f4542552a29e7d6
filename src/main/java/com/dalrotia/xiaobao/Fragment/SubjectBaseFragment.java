/*
 * Gives the subject fragments one flow for their list page. A subclass implements loadData, builds
 * a request with newRequest and sends it through request, checks the answer with answered, then
 * fills subjectList and calls bindList. Only one AsyncTaskRequestAPI is tracked at a time: a new
 * request cancels a running one, and onDestroy cancels it too. When the attached activity
 * implements PageStatusListener, it hears loading start and end, keyed by the concrete class's
 * simple name. The empty and offline panels work as retry buttons.
 */
package com.dalrotia.xiaobao.Fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.dalrotia.xiaobao.AsyncTaskRequestAPI;
import com.dalrotia.xiaobao.MyApp;
import com.dalrotia.xiaobao.OnAsyncTaskEventListener;
import com.dalrotia.xiaobao.R;
import com.dalrotia.xiaobao.SubjectArticleActivity;
import com.dalrotia.xiaobao.entity.Subject;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * What the subject lists (TopSubjectFragment, SubjectListFragment) share: the subject_list page
 * with its waiting, empty and offline panels, the pull-to-refresh list of subjects, the request
 * and its failed answers, and a tap that opens the subject's page.
 */
public abstract class SubjectBaseFragment extends Fragment implements View.OnClickListener {

	/**
	 * Set only while attached, and only if the activity implements PageStatusListener; every use
	 * checks it for null.
	 */
	private PageStatusListener onStatusChanged;

	protected LinearLayout pnlWaiting;
	protected LinearLayout pnlEmpty;
	protected LinearLayout pnlOffline;
	protected PullToRefreshListView pullToRefreshListView;
	protected ListView listView;

	/**
	 * The adapter holds this same list, so subclasses change it in place (clear, add) rather than
	 * replace it, and bindList then notifies the adapter.
	 */
	protected List<Subject> subjectList = new ArrayList<Subject>();
	protected SubjectAdapter adapter;

	/**
	 * The request in flight, or the last one sent; request and onDestroy cancel it while it is
	 * RUNNING.
	 */
	protected AsyncTaskRequestAPI taskRequestSubjects;

	@Override
	public void onAttach(Activity activity) {
		if (activity instanceof PageStatusListener) {
			onStatusChanged = (PageStatusListener) activity;
		}
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		onStatusChanged = null;
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.subject_list, container, false);
		initView(view);
		return view;
	}

	protected void initView(View view) {
		pnlWaiting = (LinearLayout) view.findViewById(R.id.pnlWaiting);
		pnlEmpty = (LinearLayout) view.findViewById(R.id.pnlEmpty);
		pnlOffline = (LinearLayout) view.findViewById(R.id.pnlOffline);
		pnlEmpty.setOnClickListener(this);
		pnlOffline.setOnClickListener(this);

		pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.main_refresh_list);
		// Hidden until bindList finds at least one subject.
		pullToRefreshListView.setVisibility(View.GONE);
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				loadData();
			}
		});
		listView = pullToRefreshListView.getRefreshableView();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItemAtPosition goes through the list view's own adapter, which also counts a
				// footer row (SubjectListFragment adds one); the instanceof check skips any row
				// that is not a Subject.
				Object item = parent.getItemAtPosition(position);
				if (item instanceof Subject) {
					onSubjectClick((Subject) item);
				}
			}
		});
	}

	/**
	 * Loads the list from its start.
	 */
	protected abstract void loadData();

	public void refresh() {
		// Before onCreateView, or once the fragment has left its activity, nothing can be sent, so
		// the listener is told that loading is over and nothing loads.
		if (pnlWaiting == null || getActivity() == null) {
			if (onStatusChanged != null) {
				onStatusChanged.onPageLoading(getClass().getSimpleName(), false);
			}
			return;
		}
		loadData();
	}

	/**
	 * A request of the api, with the user if one is logged in.
	 */
	protected RequestPacket newRequest(String api) {
		RequestPacket request = new RequestPacket();
		request.api = api;
		// Without a ticket the request goes out without a userId.
		if (MyApp.getTicket() != null) {
			request.addArgument("userId", MyApp.getTicket().UserId);
		}
		return request;
	}

	/**
	 * Sends the request in place of one still running.
	 */
	protected void request(RequestPacket request, OnAsyncTaskEventListener listener) {
		// Only a RUNNING task is cancelled; a PENDING or FINISHED one is simply replaced.
		if (taskRequestSubjects != null && taskRequestSubjects.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequestSubjects.cancel(true);
		}
		pnlOffline.setVisibility(View.GONE);
		pnlEmpty.setVisibility(View.GONE);
		if (onStatusChanged != null) {
			onStatusChanged.onPageLoading(getClass().getSimpleName(), true);
		}

		// getActivity() is dereferenced here, so this must only be called while the fragment is
		// attached.
		taskRequestSubjects = new AsyncTaskRequestAPI(getActivity().getApplicationContext());
		taskRequestSubjects.setOnAsyncTaskListener(listener);
		taskRequestSubjects.executeExt(request);
	}

	/**
	 * Ends the waiting for an answer and shows a failed one: the offline panel while nothing is
	 * shown, a toast otherwise. True when the body starts as the answer should.
	 */
	protected boolean answered(ResponsePacket response, String start, boolean nothingShown) {
		// Runs for every answer, failed or not, so the waiting panel, the pull spinner and the
		// listener's loading state are always cleared.
		pnlWaiting.setVisibility(View.GONE);
		pullToRefreshListView.onRefreshComplete();
		if (onStatusChanged != null) {
			onStatusChanged.onPageLoading(getClass().getSimpleName(), false);
		}

		if (response.Error != null) {
			// Only a network error while nothing is shown brings up the offline panel. Other
			// errors, or a network error over a list already shown, keep the list and toast the
			// message. Example: Code alert_NetWorkErr with nothingShown false gives a toast.
			if (response.Error.Code != null && response.Error.Code == R.string.alert_NetWorkErr && nothingShown) {
				pnlOffline.setVisibility(View.VISIBLE);
			} else {
				Utility.showToast(getActivity().getApplicationContext(), response.Error.Message, Toast.LENGTH_LONG);
			}
		} else if (!response.ResponseHTML.startsWith(start)) {
			if (nothingShown) {
				pnlOffline.setVisibility(View.VISIBLE);
			} else {
				Utility.showToast(getActivity().getApplicationContext(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
			}
		} else {
			return true;
		}
		return false;
	}

	protected void bindList() {
		// An empty list hides the list view and shows the empty panel, which can be tapped to
		// reload.
		if (subjectList.size() > 0) {
			// The adapter is created once and keeps subjectList, so later calls only need
			// notifyDataSetChanged.
			if (adapter == null) {
				adapter = new SubjectAdapter(getActivity(), subjectList);
			}
			if (listView.getAdapter() == null) {
				listView.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
			pullToRefreshListView.setVisibility(View.VISIBLE);
			pnlEmpty.setVisibility(View.GONE);
		} else {
			pullToRefreshListView.setVisibility(View.GONE);
			pnlEmpty.setVisibility(View.VISIBLE);
		}
	}

	protected void onSubjectClick(Subject item) {
		Intent intent = new Intent(getActivity(), SubjectArticleActivity.class);
		intent.putExtra("Subject", item.Name);
		intent.putExtra("Banner", item.Banner);
		intent.putExtra("Icon", item.Icon);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pnlEmpty:
		case R.id.pnlOffline:
			// The waiting panel stays visible until answered hides it.
			pnlWaiting.setVisibility(View.VISIBLE);
			loadData();
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// super.onDestroy runs first; a running task is then cancelled with interruption allowed,
		// and a finished one needs nothing.
		if (taskRequestSubjects != null && taskRequestSubjects.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequestSubjects.cancel(true);
		}
	}

	/**
	 * One row per subject: icon, name, intro and members.
	 */
	static class SubjectAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;
		private List<Subject> list;
		private ImageLoader imageLoader = ImageLoader.getInstance();
		/**
		 * Images are cached in memory and on disk and decoded as RGB_565, two bytes per pixel
		 * against four for ARGB_8888, with the placeholder shown while loading and when loading
		 * fails.
		 */
		private DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.showImageOnLoading(R.drawable.placeholder_pic)
				.showImageOnFail(R.drawable.placeholder_pic)
				.build();

		private class ViewHolder {
			ImageView imgIcon;
			TextView labName;
			TextView labIntro;
			TextView labMembers;
		}

		public SubjectAdapter(Activity activity, List<Subject> list) {
			// The application context is only used for getString; rows are inflated with the
			// activity's inflater.
			this.context = activity.getApplicationContext();
			this.inflater = activity.getLayoutInflater();
			this.list = list;
		}

		public int getCount() {
			return list == null ? 0 : list.size();
		}

		public Subject getItem(int position) {
			// Positions past the end give null instead of throwing.
			return position < list.size() ? list.get(position) : null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Subject item = list.get(position);
			ViewHolder holder;
			if (convertView == null) {
				// Inflated with a null parent, so the layout_ attributes on the row's root element
				// are not applied.
				convertView = inflater.inflate(R.layout.list_item_subject, null);
				holder = new ViewHolder();
				holder.imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
				holder.labName = (TextView) convertView.findViewById(R.id.labName);
				holder.labIntro = (TextView) convertView.findViewById(R.id.labIntro);
				holder.labMembers = (TextView) convertView.findViewById(R.id.labMembers);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.labName.setText(item.Name);
			// The intro is hidden when it is null or empty, because a recycled row may still hold
			// another subject's intro.
			if (item.Intro != null && item.Intro.length() > 0) {
				holder.labIntro.setText(item.Intro);
				holder.labIntro.setVisibility(View.VISIBLE);
			} else {
				holder.labIntro.setVisibility(View.GONE);
			}
			// A null Members count shows as 0; a count of 12 fills subject_members with 12.
			holder.labMembers.setText(context.getString(R.string.subject_members, item.Members == null ? 0 : item.Members));
			// Only addresses starting with "http" are loaded. Otherwise any pending load for this
			// recycled ImageView is cancelled, so an earlier row's icon cannot land in it, and the
			// placeholder is set.
			if (item.Icon != null && item.Icon.startsWith("http")) {
				imageLoader.displayImage(item.Icon, holder.imgIcon, options);
			} else {
				imageLoader.cancelDisplayTask(holder.imgIcon);
				holder.imgIcon.setImageResource(R.drawable.placeholder_pic);
			}
			return convertView;
		}
	}
}
