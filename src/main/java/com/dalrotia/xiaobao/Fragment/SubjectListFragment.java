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
import android.widget.AbsListView;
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
import com.dalrotia.xiaobao.PostArticleActivity;
import com.dalrotia.xiaobao.R;
import com.dalrotia.xiaobao.SubjectArticleActivity;
import com.dalrotia.xiaobao.entity.Subject;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * The subjects a post can go into (CanPostArticle 1), newest first, paged by the last subject's
 * Pubtime. With the argument fromPostArticle a tap hands the subject to a new PostArticleActivity
 * and closes the host; otherwise it opens the subject's page.
 */
public class SubjectListFragment extends Fragment implements View.OnClickListener {

	private static final int PAGE_SIZE = 20;

	private PageStatusListener onStatusChanged;
	private boolean fromPostArticle = false;

	private LinearLayout pnlWaiting;
	private LinearLayout pnlEmpty;
	private LinearLayout pnlOffline;
	private PullToRefreshListView pullToRefreshListView;
	private ListView listView;
	private View footerWaiting = null;

	private boolean hasMore = true;
	// Pubtime of the last subject the server sent, selectable or not: the next page starts there
	private long lastTime = Long.MAX_VALUE;

	private List<Subject> subjectList = new ArrayList<Subject>();
	private SubjectAdapter adapter;

	private AsyncTaskRequestAPI taskRequestSubjects;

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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			fromPostArticle = getArguments().getBoolean("fromPostArticle", false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.subject_list, container, false);
		initView(view);
		return view;
	}

	private void initView(View view) {
		pnlWaiting = (LinearLayout) view.findViewById(R.id.pnlWaiting);
		pnlEmpty = (LinearLayout) view.findViewById(R.id.pnlEmpty);
		pnlOffline = (LinearLayout) view.findViewById(R.id.pnlOffline);
		pnlEmpty.setOnClickListener(this);
		pnlOffline.setOnClickListener(this);

		pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.main_refresh_list);
		pullToRefreshListView.setVisibility(View.GONE);
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				loadData(Long.MAX_VALUE);
			}
		});
		listView = pullToRefreshListView.getRefreshableView();

		footerWaiting = getActivity().getLayoutInflater().inflate(R.layout.list_item_refresh_footer, null);
		footerWaiting.setVisibility(View.GONE);
		listView.addFooterView(footerWaiting);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (adapter != null && hasMore && footerWaiting.getVisibility() == View.GONE
						&& visibleItemCount >= 1 && firstVisibleItem + visibleItemCount >= totalItemCount) {
					footerWaiting.setVisibility(View.VISIBLE);
					loadData(lastTime);
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object item = parent.getItemAtPosition(position);
				if (item instanceof Subject) {
					onSubjectClick((Subject) item);
				}
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Outside a pager the hint stays true; in a pager only the current page loads now
		if (getUserVisibleHint()) {
			showPage();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			showPage();
		}
	}

	/**
	 * Loads the first page the first time the page is shown; later calls only show what is loaded.
	 */
	public void showPage() {
		if (pnlWaiting == null || getActivity() == null) {
			return;
		}
		if (adapter != null) {
			pnlWaiting.setVisibility(View.GONE);
			bindList();
		} else if (taskRequestSubjects == null || !taskRequestSubjects.getStatus().equals(AsyncTask.Status.RUNNING)) {
			pnlWaiting.setVisibility(View.VISIBLE);
			loadData(Long.MAX_VALUE);
		}
	}

	public void refresh() {
		if (pnlWaiting == null || getActivity() == null) {
			if (onStatusChanged != null) {
				onStatusChanged.onPageLoading("SubjectListFragment", false);
			}
			return;
		}
		loadData(Long.MAX_VALUE);
	}

	private void loadData(final long startTime) {
		if (taskRequestSubjects != null && taskRequestSubjects.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequestSubjects.cancel(true);
		}
		pnlOffline.setVisibility(View.GONE);
		pnlEmpty.setVisibility(View.GONE);
		if (onStatusChanged != null) {
			onStatusChanged.onPageLoading("SubjectListFragment", true);
		}

		taskRequestSubjects = new AsyncTaskRequestAPI(getActivity().getApplicationContext());
		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/get_subject_list";
		if (MyApp.getTicket() != null) {
			request.addArgument("userId", MyApp.getTicket().UserId);
		}
		request.addArgument("pageSize", PAGE_SIZE);
		request.addArgument("startTime", startTime);
		taskRequestSubjects.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				if (getActivity() == null) {
					return;
				}
				pnlWaiting.setVisibility(View.GONE);
				footerWaiting.setVisibility(View.GONE);
				pullToRefreshListView.onRefreshComplete();
				if (onStatusChanged != null) {
					onStatusChanged.onPageLoading("SubjectListFragment", false);
				}

				if (response.Error != null) {
					if (response.Error.Code != null && response.Error.Code == R.string.alert_NetWorkErr && adapter == null) {
						pnlOffline.setVisibility(View.VISIBLE);
					} else {
						Utility.showToast(getActivity().getApplicationContext(), response.Error.Message, Toast.LENGTH_LONG);
					}
				} else if (!response.ResponseHTML.startsWith("[")) {
					if (adapter == null) {
						pnlOffline.setVisibility(View.VISIBLE);
					} else {
						Utility.showToast(getActivity().getApplicationContext(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
					}
				} else {
					List<Subject> list = Subject.parseJsonArray(response.ResponseHTML);
					if (list == null) {
						list = new ArrayList<Subject>();
					}
					hasMore = list.size() >= PAGE_SIZE;
					if (startTime >= Long.MAX_VALUE) {
						subjectList.clear();
					}
					if (list.size() > 0) {
						lastTime = list.get(list.size() - 1).Pubtime;
					}
					int added = 0;
					for (Subject subject : list) {
						if (subject.CanPostArticle != null && subject.CanPostArticle == 1) {
							subjectList.add(subject);
							added++;
						}
					}
					if (added == 0 && hasMore) {
						// nothing selectable on this page: go on to the next one
						if (subjectList.size() == 0) {
							pnlWaiting.setVisibility(View.VISIBLE);
						}
						loadData(lastTime);
						return;
					}
					bindList();
				}
			}
		});
		taskRequestSubjects.executeExt(request);
	}

	private void bindList() {
		if (subjectList.size() > 0) {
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

	private void onSubjectClick(Subject item) {
		if (fromPostArticle) {
			// PostArticleActivity finished itself when it opened this picker, so a new one is
			// started with the subject and the picker closes.
			Intent intent = new Intent(getActivity(), PostArticleActivity.class);
			intent.putExtra("Subject", item.Name);
			startActivity(intent);
			getActivity().finish();
		} else {
			Intent intent = new Intent(getActivity(), SubjectArticleActivity.class);
			intent.putExtra("Subject", item.Name);
			intent.putExtra("Banner", item.Banner);
			intent.putExtra("Icon", item.Icon);
			startActivity(intent);
		}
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

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (taskRequestSubjects != null && taskRequestSubjects.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequestSubjects.cancel(true);
		}
	}

	/**
	 * One row per subject: icon, name, intro and members. TopSubjectFragment uses it too.
	 */
	static class SubjectAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;
		private List<Subject> list;
		private ImageLoader imageLoader = ImageLoader.getInstance();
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
			this.context = activity.getApplicationContext();
			this.inflater = activity.getLayoutInflater();
			this.list = list;
		}

		public int getCount() {
			return list == null ? 0 : list.size();
		}

		public Subject getItem(int position) {
			return position < list.size() ? list.get(position) : null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Subject item = list.get(position);
			ViewHolder holder;
			if (convertView == null) {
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
			if (item.Intro != null && item.Intro.length() > 0) {
				holder.labIntro.setText(item.Intro);
				holder.labIntro.setVisibility(View.VISIBLE);
			} else {
				holder.labIntro.setVisibility(View.GONE);
			}
			holder.labMembers.setText(context.getString(R.string.subject_members, item.Members == null ? 0 : item.Members));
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
