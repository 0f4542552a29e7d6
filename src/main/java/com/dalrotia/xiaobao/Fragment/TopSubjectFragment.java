package com.dalrotia.xiaobao.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dalrotia.xiaobao.AsyncTaskRequestAPI;
import com.dalrotia.xiaobao.MyApp;
import com.dalrotia.xiaobao.OnAsyncTaskEventListener;
import com.dalrotia.xiaobao.R;
import com.dalrotia.xiaobao.SubjectArticleActivity;
import com.dalrotia.xiaobao.entity.Subject;
import com.dalrotia.xiaobao.sqlite.DBHelper;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The recommended subjects: the stored top list first, then the server's recommendation, which
 * replaces the stored top list. A tap opens the subject's page.
 */
public class TopSubjectFragment extends Fragment implements View.OnClickListener {

	private PageStatusListener onStatusChanged;

	private LinearLayout pnlWaiting;
	private LinearLayout pnlEmpty;
	private LinearLayout pnlOffline;
	private PullToRefreshListView pullToRefreshListView;
	private ListView listView;

	private List<Subject> subjectList = new ArrayList<Subject>();
	private SubjectListFragment.SubjectAdapter adapter;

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
				loadData();
			}
		});
		listView = pullToRefreshListView.getRefreshableView();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object item = parent.getItemAtPosition(position);
				if (item instanceof Subject) {
					Subject subject = (Subject) item;
					Intent intent = new Intent(getActivity(), SubjectArticleActivity.class);
					intent.putExtra("Subject", subject.Name);
					intent.putExtra("Banner", subject.Banner);
					intent.putExtra("Icon", subject.Icon);
					startActivity(intent);
				}
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (adapter == null) {
			// what is stored shows at once, the server's answer replaces it
			subjectList.clear();
			subjectList.addAll(DBHelper.getInstance().getDBSubject().getTopList());
			if (subjectList.size() > 0) {
				bindList();
			} else {
				pnlWaiting.setVisibility(View.VISIBLE);
			}
			loadData();
		} else {
			bindList();
		}
	}

	public void refresh() {
		if (pnlWaiting == null || getActivity() == null) {
			if (onStatusChanged != null) {
				onStatusChanged.onPageLoading("TopSubjectFragment", false);
			}
			return;
		}
		loadData();
	}

	private void loadData() {
		if (taskRequestSubjects != null && taskRequestSubjects.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequestSubjects.cancel(true);
		}
		pnlOffline.setVisibility(View.GONE);
		pnlEmpty.setVisibility(View.GONE);
		if (onStatusChanged != null) {
			onStatusChanged.onPageLoading("TopSubjectFragment", true);
		}

		taskRequestSubjects = new AsyncTaskRequestAPI(getActivity().getApplicationContext());
		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/get_subject_recommend";
		if (MyApp.getTicket() != null) {
			request.addArgument("userId", MyApp.getTicket().UserId);
		}
		taskRequestSubjects.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				if (getActivity() == null) {
					return;
				}
				pnlWaiting.setVisibility(View.GONE);
				pullToRefreshListView.onRefreshComplete();
				if (onStatusChanged != null) {
					onStatusChanged.onPageLoading("TopSubjectFragment", false);
				}

				if (response.Error != null) {
					if (response.Error.Code != null && response.Error.Code == R.string.alert_NetWorkErr && subjectList.size() == 0) {
						pnlOffline.setVisibility(View.VISIBLE);
					} else {
						Utility.showToast(getActivity().getApplicationContext(), response.Error.Message, Toast.LENGTH_LONG);
					}
				} else if (!response.ResponseHTML.startsWith("{")) {
					if (subjectList.size() == 0) {
						pnlOffline.setVisibility(View.VISIBLE);
					} else {
						Utility.showToast(getActivity().getApplicationContext(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
					}
				} else {
					try {
						JSONObject json = new JSONObject(response.ResponseHTML);
						List<Subject> result = null;
						if (!json.isNull("result")) {
							result = Subject.parseJsonArray(json.getJSONArray("result"));
						}
						if (result != null) {
							DBHelper.getInstance().getDBSubject().saveList(result, true);
							subjectList.clear();
							subjectList.addAll(result);
						}
					} catch (JSONException e) {
						e.printStackTrace();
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
				adapter = new SubjectListFragment.SubjectAdapter(getActivity(), subjectList);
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pnlEmpty:
		case R.id.pnlOffline:
			pnlWaiting.setVisibility(View.VISIBLE);
			loadData();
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
}
