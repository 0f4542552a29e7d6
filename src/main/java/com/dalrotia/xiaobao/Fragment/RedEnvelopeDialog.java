/*
 * Shows a red-envelope dialog with an amount label, an activity-period label and a spinning light
 * image. A tap on the grab button asks the server for a red envelope, but only while a login
 * ticket exists. The reply callback reports server errors and parses a JSON object reply. When
 * that reply holds a Money value, it is passed as an int to the listener given at construction and
 * the dialog closes.
 */
package com.dalrotia.xiaobao.Fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrotia.xiaobao.AsyncTaskRequestAPI;
import com.dalrotia.xiaobao.MyApp;
import com.dalrotia.xiaobao.OnAsyncTaskEventListener;
import com.dalrotia.xiaobao.R;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.Utility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 红包对话框
 */

public class RedEnvelopeDialog extends Dialog implements View.OnClickListener {
	/**
	 * Both strings are shown as given, only framed by label text in initView; the theme argument
	 * passes straight to Dialog.
	 */
	private String money;
	private String time;
	private RedEnvelopeLinstener redEnvelopeLinstener;
	private ImageView imgLight;
	private RelativeLayout btnQiang;

	public RedEnvelopeDialog(Context context, String money, String time, RedEnvelopeLinstener redEnvelopeLinstener, int theme) {
		super(context, theme);
		this.money = money;
		this.time = time;
		this.redEnvelopeLinstener = redEnvelopeLinstener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_redenvelope);
		initView();
	}

	private void initView() {
		TextView labMoney = (TextView) findViewById(R.id.labMoney);
		labMoney.setText("￥" + money + "元红包");

		TextView labTime = (TextView) findViewById(R.id.labTime);
		labTime.setText("活动时间：" + time);

		btnQiang = (RelativeLayout) findViewById(R.id.btnQiang);
		btnQiang.setOnClickListener(this);

		imgLight = (ImageView) findViewById(R.id.imgLight);
		// The animation is started from a posted runnable, so it runs from the view's message
		// queue after this setup finishes rather than inside it.
		imgLight.post(new Runnable() {
			public void run() {
				startAnimation(imgLight);
			}
		});
	}

	/**
	 * Spins the view one full turn every 5000 ms about its own centre (0.5 of its width and
	 * height) at constant speed. It repeats Integer.MAX_VALUE times, so it keeps turning while the
	 * dialog is shown, and fillAfter keeps the last frame.
	 */
	public static void startAnimation(ImageView imageView) {
		RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(5000);
		rotateAnimation.setFillAfter(true);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		rotateAnimation.setRepeatCount(Integer.MAX_VALUE);
		imageView.startAnimation(rotateAnimation);
	}

	public interface RedEnvelopeLinstener {
		public void onRedEnvelope(int money);
	}

	@Override
	public void onClick(View v) {
		if (v == btnQiang) {
			checkRedEnvelope();
		}
	}

	/**
	 * With no ticket the tap does nothing and no request is sent.
	 */
	private void checkRedEnvelope() {
		if (MyApp.getTicket() != null) {
			AsyncTaskRequestAPI taskRequest = new AsyncTaskRequestAPI(getContext());
			RequestPacket request = new RequestPacket();
			request.api = "/?json=gender/lottery_red_packet";
			if (MyApp.getTicket() != null)
				request.addArgument("userId", MyApp.getTicket().UserId);
			taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
				@Override
				public void OnPostExecute(ResponsePacket response) {
					// Results that arrive after the dialog has been closed are dropped.
					if (isShowing()) {
						if (response.Error != null) {
							// Code 405 is shown in a message dialog and closes this one; any other
							// error only shows a long toast and leaves the dialog open.
							if (response.Error.Code.equals(405)) {
								Utility.showMessageDialog(getContext(), response.Error.Message);
								dismiss();
							} else {
								Utility.showToast(getContext().getApplicationContext(), response.Error.Message, Toast.LENGTH_LONG);
							}
						}
						// The body is checked even after an error, and anything not starting with
						// a JSON object brace shows the network-error toast.
						if (!response.ResponseHTML.startsWith("{")) {
							Utility.showToast(getContext().getApplicationContext(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
						} else {
							try {
								JSONObject obj = new JSONObject(response.ResponseHTML);
								// Without a Money entry, or with a null one, the dialog stays
								// open; otherwise a string such as "5" becomes 5 for the listener
								// and the dialog closes.
								if (!obj.isNull("Money")) {
									if (redEnvelopeLinstener != null) {
										redEnvelopeLinstener.onRedEnvelope(Integer.parseInt(obj.getString("Money")));
									}
									dismiss();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			});
			taskRequest.execute(request);
		}
	}
}
