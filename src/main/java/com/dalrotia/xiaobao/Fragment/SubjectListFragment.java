package com.dalrotia.xiaobao.Fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

import com.dalrotia.xiaobao.OnAsyncTaskEventListener;
import com.dalrotia.xiaobao.PostArticleActivity;
import com.dalrotia.xiaobao.R;
import com.dalrotia.xiaobao.entity.Subject;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;

import java.util.ArrayList;
import java.util.List;

/**
 * The subjects a post can go into (CanPostArticle 1), newest first, paged by the last subject's
 * Pubtime. With the argument fromPostArticle a tap hands the subject to a new PostArticleActivity
 * and closes the host; otherwise it opens the subject's page.
 */
public class SubjectListFragment extends SubjectBaseFragment {

	private static final int PAGE_SIZE = 20;

	private boolean fromPostArticle = false;

	private View footerWaiting = null;

	private boolean hasMore = true;
	// Pubtime of the last subject the server sent, selectable or not: the next page starts there
	private long lastTime = Long.MAX_VALUE;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			fromPostArticle = getArguments().getBoolean("fromPostArticle", false);
		}
	}

	@Override
	protected void initView(View view) {
		super.initView(view);
		// The footer is added before bindList sets the adapter; older Android versions reject
		// addFooterView after setAdapter.
		footerWaiting = getActivity().getLayoutInflater().inflate(R.layout.list_item_refresh_footer, null);
		footerWaiting.setVisibility(View.GONE);
		listView.addFooterView(footerWaiting);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The next page starts when the last row, footer included, is visible. A visible
				// footer marks a page in flight, so only one request goes out; hasMore stops
				// paging at the end.
				if (adapter != null && hasMore && footerWaiting.getVisibility() == View.GONE
						&& visibleItemCount >= 1 && firstVisibleItem + visibleItemCount >= totalItemCount) {
					footerWaiting.setVisibility(View.VISIBLE);
					loadData(lastTime);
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

	@Override
	protected void loadData() {
		loadData(Long.MAX_VALUE);
	}

	private void loadData(final long startTime) {
		RequestPacket request = newRequest("/?json=gender/get_subject_list");
		request.addArgument("pageSize", PAGE_SIZE);
		request.addArgument("startTime", startTime);
		request(request, new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				if (getActivity() == null) {
					return;
				}
				// The footer is hidden whatever the answer, which allows the next scroll load.
				footerWaiting.setVisibility(View.GONE);
				if (answered(response, "[", adapter == null)) {
					List<Subject> list = Subject.parseJsonArray(response.ResponseHTML);
					if (list == null) {
						list = new ArrayList<Subject>();
					}
					// Judged on the raw page before filtering: 20 sent with 3 selectable still
					// means more pages.
					hasMore = list.size() >= PAGE_SIZE;
					// Long.MAX_VALUE marks the first page, which replaces the list instead of
					// appending.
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
					// Pages with nothing selectable are skipped one after another until one adds a
					// subject or the server runs out.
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
	}

	@Override
	protected void onSubjectClick(Subject item) {
		if (fromPostArticle) {
			// PostArticleActivity finished itself when it opened this picker, so a new one is
			// started with the subject and the picker closes.
			Intent intent = new Intent(getActivity(), PostArticleActivity.class);
			intent.putExtra("Subject", item.Name);
			startActivity(intent);
			getActivity().finish();
		} else {
			super.onSubjectClick(item);
		}
	}
}
