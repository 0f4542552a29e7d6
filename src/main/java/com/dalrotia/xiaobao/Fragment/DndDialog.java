/*
 * Lets the user pick one of three message do-not-disturb modes, with each radio button's tag
 * holding the value stored under the MessageDND setting. The mode shown on open comes from the
 * cached user settings. Every new choice is sent to the server, and a result array in its reply
 * replaces the cached settings.
 */
package com.dalrotia.xiaobao.Fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Toast;

import com.dalrotia.xiaobao.AsyncTaskRequestAPI;
import com.dalrotia.xiaobao.MyApp;
import com.dalrotia.xiaobao.OnAsyncTaskEventListener;
import com.dalrotia.xiaobao.R;
import com.dalrotia.xiaobao.entity.Setting;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.Utility;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 私信免打扰
 */
public class DndDialog extends Dialog {
	private Context context;
	private RadioButton rdoAll;
	private RadioButton rdoClose;
	private RadioButton rdoNight;
	private RadioButton[] rdoGroups;
	/**
	 * Reacts only when a button becomes checked, so the unchecks made by setChecked send no extra
	 * requests.
	 */
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (isChecked) {
				setChecked((RadioButton) buttonView);

				// 保存此设置并提交到服务器
				loadData(buildData("MessageDND", (String) buttonView.getTag()));
			}
		}
	};

	public DndDialog(Context context, int themeResId) {
		super(context, themeResId);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_dnd);
		initView();
		bindData();

		// Listeners are attached after bindData, so the selection restored from settings is not
		// submitted back to the server.
		rdoAll.setOnCheckedChangeListener(onCheckedChangeListener);
		rdoNight.setOnCheckedChangeListener(onCheckedChangeListener);
		rdoClose.setOnCheckedChangeListener(onCheckedChangeListener);
	}

	private void initView() {
		rdoAll = (RadioButton) findViewById(R.id.rdoAll);
		rdoClose = (RadioButton) findViewById(R.id.rdoClose);
		rdoNight = (RadioButton) findViewById(R.id.rdoNight);
		rdoGroups = new RadioButton[] { rdoAll, rdoNight, rdoClose };
	}

	/**
	 * Unchecks every other button so exactly one stays checked; the chosen one is already checked
	 * when this runs.
	 */
	private void setChecked(RadioButton rdoChecked) {
		for (RadioButton rdo : rdoGroups) {
			if (rdo != rdoChecked) {
				rdo.setChecked(false);
			}
		}
	}

	/**
	 * Checks the button whose tag equals tag and unchecks the rest, so a tag matching none leaves
	 * all three unchecked. tag must not be null.
	 */
	private void setChecked(String tag) {
		for (RadioButton rdo : rdoGroups) {
			if (tag.equals((String) rdo.getTag())) {
				rdo.setChecked(true);
			} else {
				rdo.setChecked(false);
			}
		}
	}

	/**
	 * Falls back to the close option when no MessageDND setting is cached.
	 */
	private void bindData() {
		Setting dnd = MyApp.getUserSetting("MessageDND");
		if (dnd != null) {
			setChecked(dnd.SettingValue);
		} else {
			setChecked((String) rdoClose.getTag());
		}
	}

	/**
	 * 加载或提交用户设置
	 */
	private void loadData(final String data) {
		// With data, the setting is submitted; with null, settings are only fetched and, on a
		// parsed reply, the buttons are rebound.
		AsyncTaskRequestAPI taskRequest = new AsyncTaskRequestAPI(context.getApplicationContext());
		RequestPacket request = new RequestPacket();

		request.api = "/?json=gender/user_settings";
		// Without a ticket, userId 0 is sent, as BXSettingActivity does.
		if (MyApp.getTicket() != null) {
			request.addArgument("userId", MyApp.getTicket().UserId);
		} else {
			request.addArgument("userId", 0);
		}
		if (data != null) {
			request.addArgument("data", data);
		}
		taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				if (response.Error == null) {
					// 解析返回结果
					if (response.ResponseHTML.startsWith("{")) {
						try {
							JSONObject obj = new JSONObject(
									response.ResponseHTML);
							// 设置列表
							if (!obj.isNull("result")) {
								List<Setting> settings = Setting
										.parseJsonArray(obj
												.getJSONArray("result"));
								if (settings != null) {
									MyApp.setUserSettings(settings);
								}
							}
							if (data == null) {
								bindData();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				// Errors are toasted only while the dialog is still on screen. A request error
				// shows its own message, and a reply that is not a JSON object shows the generic
				// network error.
				if (isShowing()) {
					if (response.Error != null) {
						Utility.showToast(context.getApplicationContext(),
								response.Error.Message, Toast.LENGTH_LONG);
					} else if (!response.ResponseHTML.startsWith("{")) {
						Utility.showToast(context.getApplicationContext(),
								R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
					}
				}
			}
		});
		taskRequest.executeExt(request);
	}

	/**
	 * Wraps one pair in a JSON array; for example, name MessageDND and value v give
	 * [{"MessageDND":"v"}]. On a JSONException it returns null, which loadData treats as a plain
	 * load.
	 */
	private String buildData(String name, String value) {
		JSONArray list = new JSONArray();
		JSONObject json = new JSONObject();
		try {
			json.put(name, value);
			// 添加到数组中
			list.put(json);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return list.toString();
	}
}
