/*
 * Shows the user's message settings screen. It labels the do-not-disturb button from the cached
 * "MessageDND" setting and opens the privacy and shielded-user screens. bindData reads only the
 * cache held by MyApp. loadData fetches user_settings and stores the returned "result" array back
 * into that cache. bindData runs from the cache on creation, again after a read-only reply, and
 * again when the do-not-disturb dialog is dismissed.
 */
package com.dalrotia.xiaobao;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.dalrotia.xiaobao.Fragment.DndDialog;
import com.dalrotia.xiaobao.entity.Setting;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.Utility;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BXSettingActivity extends BaseActivity implements View.OnClickListener {

	private Button					btnPrivacy;
	private Button					btnShield;
	private Button					btnDND;
	private ProgressBar			progHeader;
	private AsyncTaskRequestAPI	taskRequest;
	/**
	 * Indexed by the stored MessageDND value, so that value must be 0, 1 or 2.
	 */
	private final int[]	dndTextRes	= { R.string.fans_message_dnd_close, R.string.fans_message_dnd_night, R.string.fans_message_dnd_all };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bx_setting);
		initView();

		// Labels the button from the cache first, so it shows a value while the server copy loads.
		bindData();
		progHeader.setVisibility(View.VISIBLE);
		// A null payload makes this a read-only fetch that rebinds the button when the reply
		// arrives.
		loadData(null);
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
		btnPrivacy = (Button) findViewById(R.id.btnPrivacy);
		btnPrivacy.setOnClickListener(this);
		btnShield = (Button) findViewById(R.id.btnShield);
		btnShield.setOnClickListener(this);
		btnDND = (Button) findViewById(R.id.btnDND);
		btnDND.setOnClickListener(this);
	}

	private void bindData() {
		final Setting dnd = MyApp.getUserSetting("MessageDND");
		int dndVal = 0;
		if (dnd != null)
			dndVal = Integer.parseInt(dnd.SettingValue);
		btnDND.setText(getString(R.string.fans_message_dnd, getString(dndTextRes[dndVal])));
	}

	private void loadData(final String data) {
		if (taskRequest != null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING))
			taskRequest.cancel(true);
		taskRequest = new AsyncTaskRequestAPI(getApplicationContext());
		final RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/user_settings";
		// Without a login ticket the request is sent with userId 0.
		if (MyApp.getTicket() != null)
			request.addArgument("userId", MyApp.getTicket().UserId);
		else
			request.addArgument("userId", 0);

		if (data != null)
			request.addArgument("data", data);

		taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				if (BXSettingActivity.this.isFinishing())
					return;

				progHeader.setVisibility(View.GONE);
				if (response.Error != null)
					Utility.showToast(getApplicationContext(), response.Error.Message, Toast.LENGTH_LONG);
				else {
					// The reply must be a JSON object; anything else is reported as a network
					// error.
					if (!response.ResponseHTML.startsWith("{"))
						Utility.showToast(getApplicationContext(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
					else {
						try {
							final JSONObject obj = new JSONObject(response.ResponseHTML);
							// A non-null "result" array replaces the cached settings that bindData
							// reads.
							if (!obj.isNull("result")) {
								final List<Setting> settings = Setting.parseJsonArray(obj.getJSONArray("result"));
								if (settings != null)
									MyApp.setUserSettings(settings);
							}

							// Only read-only fetches rebind; a request carrying data leaves the
							// label as it is.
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnPrivacy:
			final Intent intent = new Intent(this, BXSettingPrivacyActivity.class);
			startActivity(intent);
			break;
		case R.id.btnShield:
			final Intent intent3 = new Intent(this, BXShieldedActivity.class);
			startActivity(intent3);
			break;
		case R.id.btnDND:
			final DndDialog dialog = new DndDialog(this, R.style.MyDialog);
			dialog.setCancelable(true);
			dialog.show();
			// The width is set after show() to the display width minus Utility.dip2px(this, 40),
			// with the height wrapping its content.
			dialog.getWindow().setLayout(dialog.getWindow().getWindowManager().getDefaultDisplay().getWidth() - Utility.dip2px(this, 40), ViewGroup.LayoutParams.WRAP_CONTENT);

			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Re-reads MessageDND from the cache, so the label reflects whatever the
					// dialog left there.
					bindData();
				}
			});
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
