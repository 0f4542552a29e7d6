/*
 * Lets the user choose who may send them messages. The two radio buttons map to MessagePrivacy
 * value "0" (rdoAll) or "1" (rdoAttention). onCreate sets the buttons from the cached setting
 * before attaching their listeners. Each new choice unchecks the other button and sends a
 * one-entry JSON array through loadData to user_settings. The returned "result" array refreshes
 * the cache in MyApp.
 */
package com.dalrotia.xiaobao;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.dalrotia.xiaobao.entity.Setting;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.Utility;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BXSettingPrivacyActivity extends BaseActivity implements View.OnClickListener {

	private ProgressBar				progHeader;
	private RadioButton				rdoAll;
	private RadioButton				rdoAttention;
	private AsyncTaskRequestAPI	taskRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bx_setting_privacy);
		initView();

		bindData();
		// Listeners are attached only after bindData, so setting the initial state sends no save
		// request.
		rdoAll.setOnCheckedChangeListener(onCheckedChangeListener);
		rdoAttention.setOnCheckedChangeListener(onCheckedChangeListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initView() {
		final Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		progHeader = (ProgressBar) findViewById(R.id.progHeader);
		rdoAll = (RadioButton) findViewById(R.id.rdoAll);
		rdoAttention = (RadioButton) findViewById(R.id.rdoAttention);
	}

	private void bindData() {
		final Setting privacy = MyApp.getUserSetting("MessagePrivacy");
		// With no cached setting, both buttons keep their layout state.
		if (privacy != null)
			if ("0".equals(privacy.SettingValue)) {
				rdoAll.setChecked(true);
				rdoAttention.setChecked(false);
			} else {
				rdoAttention.setChecked(true);
				rdoAll.setChecked(false);
			}
	}

	private void loadData(final String data) {
		if (taskRequest != null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING))
			taskRequest.cancel(true);

		// The progress bar is shown for every request and hidden when its reply arrives.
		progHeader.setVisibility(View.VISIBLE);
		taskRequest = new AsyncTaskRequestAPI(getApplicationContext());
		final RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/user_settings";
		if (MyApp.getTicket() != null)
			request.addArgument("userId", MyApp.getTicket().UserId);
		else
			request.addArgument("userId", 0);
		if (data != null)
			request.addArgument("data", data);
		taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				if (BXSettingPrivacyActivity.this.isFinishing())
					return;

				progHeader.setVisibility(View.GONE);
				if (response.Error != null)
					Utility.showToast(getApplicationContext(), response.Error.Message, Toast.LENGTH_LONG);
				else {
					if (!response.ResponseHTML.startsWith("{"))
						Utility.showToast(getApplicationContext(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
					else {
						try {
							final JSONObject obj = new JSONObject(response.ResponseHTML);
							if (!obj.isNull("result")) {
								final List<Setting> settings = Setting.parseJsonArray(obj.getJSONArray("result"));
								if (settings != null)
									MyApp.setUserSettings(settings);
							}

							// Only reads rebind the buttons, so a save does not reset them from
							// the reply.
							if (data == null)
								bindData();
						} catch (JSONException e) {
							Utility.showToast(getApplicationContext(), R.string.alert_JsonDataError, Toast.LENGTH_SHORT);
						}
					}
				}
			}
		});
		taskRequest.executeExt(new RequestPacket[]{request});
	}

	private CompoundButton.OnCheckedChangeListener	onCheckedChangeListener	= new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Unchecking the other button fires this listener again with isChecked false, which is
			// ignored, so each choice sends one request.
			if (isChecked) {
				int val;
				if (buttonView == rdoAll) {
					rdoAttention.setChecked(false);
					val = 0;
				} else {
					rdoAll.setChecked(false);
					val = 1;
				}

				// Example: choosing rdoAttention sends data [{"MessagePrivacy":"1"}].
				loadData(buildData("MessagePrivacy", String.valueOf(val)));
			}
		}
	};

	/**
	 * Wraps one name/value pair in an object inside a JSON array. It returns null on failure, and
	 * then loadData sends a read-only fetch instead.
	 */
	private String buildData(final String name, final String value) {
		final JSONArray list = new JSONArray();
		final JSONObject map = new JSONObject();
		try {
			map.put(name, value);
			list.put(map);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return list.toString();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a still-running request after the screen is destroyed.
		if (taskRequest != null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING))
			taskRequest.cancel(true);
	}
}
