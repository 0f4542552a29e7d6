package com.dalrotia.xiaobao.Fragment;

import android.os.Bundle;
import android.view.View;

import com.dalrotia.xiaobao.OnAsyncTaskEventListener;
import com.dalrotia.xiaobao.entity.Subject;
import com.dalrotia.xiaobao.sqlite.DBHelper;
import com.dalrotia.xiaobao.trans.ResponsePacket;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The recommended subjects: the stored top list first, then the server's recommendation, which
 * replaces the stored top list. A tap opens the subject's page.
 */
public class TopSubjectFragment extends SubjectBaseFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A non-null adapter means the list was already loaded, so it is only bound again.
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

	@Override
	protected void loadData() {
		request(newRequest("/?json=gender/get_subject_recommend"), new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				if (getActivity() == null) {
					return;
				}
				// The offline panel appears only when neither the stored list nor an earlier
				// answer shows anything.
				if (answered(response, "{", subjectList.size() == 0)) {
					try {
						JSONObject json = new JSONObject(response.ResponseHTML);
						List<Subject> result = null;
						if (!json.isNull("result")) {
							result = Subject.parseJsonArray(json.getJSONArray("result"));
						}
						// Only a non-null result replaces the stored and shown lists; a null
						// "result" keeps the old ones.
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
	}
}
