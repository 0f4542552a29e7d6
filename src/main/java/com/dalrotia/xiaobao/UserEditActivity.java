/*
 * Shows the signed-in user's profile in an edit form and sends the edited values to the server.
 * When the screen opens, the user held by MyApp.getTicket() fills the fields. The user can pick a
 * photo from the gallery, crop it and set it as the icon. A city can be chosen from
 * SelectAreaActivity. Save or submit checks the nickname, builds a RequestPacket and runs it on
 * AsyncTaskUpload. When the server answers with a JSON object, the stored user is replaced and the
 * changed flag is set. That flag makes a later back press report RESULT_OK to the caller.
 */
package com.dalrotia.xiaobao;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.dalrotia.xiaobao.entity.Area;
import com.dalrotia.xiaobao.entity.ResponseError;
import com.dalrotia.xiaobao.entity.UserInfo;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponseHandler;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.trans.ServerException;
import com.dalrotia.xiaobao.trans.TransServer;
import com.dalrotia.xiaobao.trans.UploadFile;
import com.dalrotia.xiaobao.util.ApiUtils;
import com.dalrotia.xiaobao.util.Utility;

import java.io.ByteArrayOutputStream;

public class UserEditActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request codes for the three sub-activities; onActivityResult dispatches on them, and a crop
	 * is only requested after a photo pick returns.
	 */
	private static final int REQ_SELECT_PHOTO = 1001;
	private static final int REQ_CLIP_PHOTO = 1002;
	private static final int REQ_SELECT_AREA = 1003;

	private ProgressBar progHeader;

	private RelativeLayout btnIcon;
	private ImageView imgIcon;
	private EditText txtFocus;
	private EditText txtNick;
	private CheckBox chkMan;
	private CheckBox chkWoman;
	private TextView labCity;
	private LinearLayout btnCity;

	private EditText txtRealName;
	private EditText txtMobile;
	private EditText txtQQ;
	private EditText txtAddress;

	private Button btnSubmit;
	private Button btnSave;

	private UserInfo user = null;
	private AsyncTaskUpload taskSubmit;

	private boolean changed = false;
	/**
	 * Holds the cropped icon from REQ_CLIP_PHOTO; while non-null, submit uploads it as a JPEG, and
	 * onDestroy recycles it.
	 */
	private Bitmap bmpIcon = null;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	/** 性别选择事件 */
	private CompoundButton.OnCheckedChangeListener onGenderChangeListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Only a box becoming checked clears the other one, so at most one gender is checked;
			// both may still be unchecked, which submit sends as "none".
			if (isChecked) {
				if (buttonView == chkMan)
					chkWoman.setChecked(isChecked ? false : true);
				else
					chkMan.setChecked(isChecked ? false : true);
			}
		}
	};

	/**
	 * Set to the last input box that gained focus.
	 */
	private EditText currentEditText = null;
	/**
	 * 输入框焦点事件<br>
	 * 需要设置好txtNick、txtRealName、txtMobile、txtQQ、txtAddress的OnFocusChangeListener<br>
	 * 获取焦点时居中显示，失去焦点时靠右显示
	 */
	private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			EditText txt = (EditText) v;
			if (hasFocus) { // 获取焦点
				txt.setGravity(Gravity.CENTER_HORIZONTAL);
				currentEditText = txt; // 记录当前有焦点的输入框
			} else { // 失去焦点
				txt.setGravity(Gravity.RIGHT);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a signed-in user the activity finishes before any layout is set, so initView and
		// bindData never run.
		if (MyApp.getTicket() == null) {
			Utility.showToast(getApplicationContext(),
					R.string.user_please_login, Toast.LENGTH_SHORT);
			this.finish();
		} else {
			setContentView(R.layout.user_edit);
			user = MyApp.getTicket();
			initView();
			bindData();
		}
	}

	/** 初始化视图 */
	private void initView() {

		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		progHeader = (ProgressBar) findViewById(R.id.progHeader);

		btnIcon = (RelativeLayout) findViewById(R.id.btnIcon);
		btnIcon.setOnClickListener(this);
		imgIcon = (ImageView) findViewById(R.id.imgIcon);
		txtFocus = (EditText) findViewById(R.id.txtFocus);
		txtNick = (EditText) findViewById(R.id.txtNick);
		txtNick.setOnFocusChangeListener(onFocusChangeListener);
		chkMan = (CheckBox) findViewById(R.id.chkMan);
		chkMan.setOnCheckedChangeListener(onGenderChangeListener);
		chkWoman = (CheckBox) findViewById(R.id.chkWoman);
		chkWoman.setOnCheckedChangeListener(onGenderChangeListener);
		btnCity = (LinearLayout) findViewById(R.id.btnCity);
		btnCity.setOnClickListener(this);
		labCity = (TextView) findViewById(R.id.labCity);

		txtRealName = (EditText) findViewById(R.id.txtRealName);
		txtRealName.setOnFocusChangeListener(onFocusChangeListener);
		txtMobile = (EditText) findViewById(R.id.txtMobile);
		txtMobile.setOnFocusChangeListener(onFocusChangeListener);
		txtQQ = (EditText) findViewById(R.id.txtQQ);
		txtQQ.setOnFocusChangeListener(onFocusChangeListener);
		txtAddress = (EditText) findViewById(R.id.txtAddress);
		txtAddress.setOnFocusChangeListener(onFocusChangeListener);

		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);
		btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(this);
	}

	/** 绑定数据 */
	private void bindData() {
		txtNick.setText(user.UserNick);

		// Only values starting with "http" are loaded as remote images; otherwise the layout's
		// default icon stays.
		if (user.UserIcon != null && user.UserIcon.startsWith("http")) {
			imageLoader.displayImage(user.UserIcon, imgIcon,
					MyApp.userIconOptions, MyApp.imageLoadingListener);
		}

		// Both boxes are cleared first, so a gender other than "man" or "woman" (including null or
		// "none") leaves neither checked.
		chkMan.setChecked(false);
		chkWoman.setChecked(false);
		if (user.Gender != null && !user.Gender.equals("none")) {
			if ("man".equals(user.Gender)) {
				chkMan.setChecked(true);
			} else if ("woman".equals(user.Gender)) {
				chkWoman.setChecked(true);
			}
		}

		labCity.setText(user.City);

		txtRealName.setText(user.RealName);
		txtMobile.setText(user.Mobile);
		txtQQ.setText(user.QQ);
		txtAddress.setText(user.Address);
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

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			onBackPressed();
			break;
		case R.id.btnSubmit:
		case R.id.btnSave:
			// Both buttons share one path: nothing is sent unless checkData passes.
			if (checkData()) {
				submit();
			}
			break;

		case R.id.btnIcon:
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(intent, REQ_SELECT_PHOTO);
			break;

		case R.id.btnCity:
			intent = new Intent(UserEditActivity.this,
					SelectAreaActivity.class);
			startActivityForResult(intent, REQ_SELECT_AREA);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// After a successful save, the result is set to RESULT_OK so the caller can refresh;
		// otherwise back behaves as usual.
		if (changed) {
			setResult(Activity.RESULT_OK);
			this.finish();
		} else
			super.onBackPressed();
	}

	/** 检查数据是否填写 */
	private boolean checkData() {
		boolean ret = false;
		// The trimmed nickname is not checked here, only the raw length: "A" is rejected, while
		// "AB" or two spaces pass.
		if (txtNick.getText().length() < 2) {
			Utility.showToast(getApplicationContext(),
					R.string.user_miss_nick, Toast.LENGTH_SHORT);
			txtNick.requestFocus();
		} else {
			ret = true;
		}
		return ret;
	}

	// ////////////////////////////////////// 选择图片//////////////////////////////////////
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bundle extras = null;
		switch (requestCode) {
		case REQ_SELECT_PHOTO:
			if (resultCode == Activity.RESULT_OK && data != null)
				clipPhoto(data.getData(), 240);
			break;
		case REQ_CLIP_PHOTO:
			if (resultCode == Activity.RESULT_OK && data != null) {
				extras = data.getExtras();
				if (extras != null) {
					// With return-data set, the crop result comes back as a Bitmap under the
					// "data" extra, not as a URI.
					bmpIcon = (Bitmap) extras.getParcelable("data");
					imgIcon.setImageBitmap(bmpIcon);
				}
			}
			break;
		case REQ_SELECT_AREA:
			if (resultCode == Activity.RESULT_OK && data != null) {
				Area city = (Area) data.getSerializableExtra("City");
				// The label reads province, a space and the city name, e.g. "Guangdong Shenzhen";
				// the city code is kept in the view's tag.
				labCity.setText(data.getStringExtra("Province") + " "
						+ city.Name);
				labCity.setTag(city.Code);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** 裁剪图片 */
	private void clipPhoto(Uri uri, int outputXY) {
		// Starts the system crop action at a 1:1 aspect with an outputXY by outputXY result; the
		// bitmap returns through REQ_CLIP_PHOTO.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1); // xy比例
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", outputXY);
		intent.putExtra("outputY", outputXY);
		intent.putExtra("return-data", true); // true：不返回uri，false：返回uri
		startActivityForResult(intent, REQ_CLIP_PHOTO);
	}

	@Override
	protected void onDestroy() {
		if (bmpIcon != null && !bmpIcon.isRecycled())
			bmpIcon.recycle();
		super.onDestroy();
	}

	// ////////////////////////////////////// submit//////////////////////////////////////
	private void submit() {
		progHeader.setVisibility(View.VISIBLE);// 进度条可见
		btnSave.setVisibility(View.GONE);
		btnSubmit.setEnabled(false);
		// Moves focus to the hidden field, so the box being edited loses focus and goes back to
		// right alignment.
		txtFocus.requestFocus();

		// A still-running earlier upload is cancelled, so only the newest request's result reaches
		// onPostExecute.
		if (taskSubmit != null
				&& taskSubmit.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskSubmit.cancel(true);
		}

		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/set_user_info";
		request.addArgument("userId", user.UserId);
		request.addArgument("userNick", txtNick.getText().toString().trim());
		// Gender is "man" or "woman" by the checked box, and "none" when neither is checked.
		String gender = "none";
		if (chkMan.isChecked())
			gender = "man";
		else if (chkWoman.isChecked())
			gender = "woman";
		request.addArgument("gender", gender);
		request.addArgument("realName", txtRealName.getText().toString().trim());
		request.addArgument("mobile", txtMobile.getText().toString().trim());
		request.addArgument("qq", txtQQ.getText().toString().trim());
		request.addArgument("address", txtAddress.getText().toString().trim());
		// The city is sent as the label's display text, and only when the label is not empty.
		if (labCity.getText().length() > 0)
			request.addArgument("city", labCity.getText().toString());
		// Runs after all fields are added, so whatever ApiUtils.packagingArgument does covers
		// every argument.
		ApiUtils.packagingArgument(request);

		// 图片
		if (bmpIcon != null) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// JPEG at quality 80; if compression throws, the exception is printed and the
				// request is sent without a file.
				bmpIcon.compress(Bitmap.CompressFormat.JPEG, 80, baos);
				request.uploadFile = new UploadFile(baos.toByteArray(),
						"pic.jpg", "userIcon", "image/jpeg");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		taskSubmit = new AsyncTaskUpload(request);
		taskSubmit.executeExt();
	}

	/**
	 * Sends one RequestPacket off the main thread and updates the form with the outcome; its
	 * callbacks touch the outer activity's views and changed flag.
	 */
	public class AsyncTaskUpload extends com.dalrotia.xiaobao.util.AsyncTask<Void, Void, ResponsePacket> {

		private RequestPacket request = null;

		public AsyncTaskUpload(RequestPacket request) {
			this.request = request;
		}

		@Override
		protected void onPreExecute() {
			progHeader.setVisibility(View.VISIBLE);
		}

		@Override
		protected ResponsePacket doInBackground(Void... args) {

			// The handler callbacks below write into this packet, which is returned once the
			// server call returns.
			final ResponsePacket response = new ResponsePacket();
			TransServer server = new TransServer(MyApp.getWebServerHost());

			ResponseHandler uploadHandler = new ResponseHandler() {

				@Override
				public void onArriveSlice(Object source, int totalSize,
						int sliceSize, int completed) {
				}

				@Override
				public void onError(Object source, RequestPacket request,
						Exception e) {
					response.Error = new ResponseError();
					// Only the exact ServerException class counts as a server error; any other
					// exception, subclasses included, is reported as a network error.
					if (e.getClass().equals(ServerException.class)) {
						response.Error.Code = R.string.alert_ServerErr;
						// The message is only resolved from resources while the activity is still
						// alive; otherwise it stays unset.
						if (!UserEditActivity.this.isFinishing())
							response.Error.Message = getString(R.string.alert_ServerErr);
					} else {
						response.Error.Code = R.string.alert_NetWorkErr;
						if (!UserEditActivity.this.isFinishing())
							response.Error.Message = getString(R.string.alert_NetWorkErr);
					}
				}

				@Override
				public void onReceive(Object source, RequestPacket request,
						String responseHtml) {
					// parseJson returning null means the body holds no error, so the raw body is
					// kept for onPostExecute.
					response.Error = ResponseError.parseJson(responseHtml);
					if (response.Error == null)
						response.ResponseHTML = responseHtml;
				}

				@Override
				public void onStop(Object source, RequestPacket request) {
					Utility.println("upload is stoped");
				}
			};
			// Multipart upload when an icon is attached, a plain request otherwise.
			if (request.uploadFile != null)
				server.upload(request, uploadHandler);
			else
				server.request(request, uploadHandler);

			return response;
		}

		protected void onPostExecute(ResponsePacket response) {
			// Results for a finishing activity are dropped.
			if (!UserEditActivity.this.isFinishing()) {
				progHeader.setVisibility(View.GONE);
				btnSave.setVisibility(View.VISIBLE);
				btnSubmit.setEnabled(true);

				if (response.Error != null) {
					Utility.showToast(getApplicationContext(),
							response.Error.Message, Toast.LENGTH_LONG);
				} else if (response.ResponseHTML.trim().startsWith("{")) {
					Utility.showToast(getApplicationContext(),
							R.string.alert_save_success, Toast.LENGTH_LONG);
					UserInfo newUserInfo = UserInfo
							.parseJson(response.ResponseHTML);
					if (newUserInfo != null)
						MyApp.setTicket(newUserInfo);
					changed = true;
				} else {
					Utility.showToast(getApplicationContext(),
							R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
				}
			}
		}

		protected void onCancelled() {
			super.onCancelled();
		}
	}

}
