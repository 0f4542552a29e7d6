/*
 * Builds and runs the app's "more" settings screen. It reads a coin amount from remote config
 * before inflating the layout, then binds every button and checkbox to this activity's onClick or
 * to inline listeners that write straight to MyApp settings. Each resume refreshes the traffic
 * label and measures the image disk cache on a background task. The measured size is kept in the
 * clear-cache button's tag, which gates the confirm-then-clear flow. A version check posts a
 * request through AsyncTaskRequestAPI and turns the reply into an update dialog that can start
 * DownloadService.
 */
package com.dalrotia.xiaobao;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.dalrotia.xiaobao.entity.Version;
import com.dalrotia.xiaobao.sqlite.DBArticle;
import com.dalrotia.xiaobao.sqlite.DBHelper;
import com.dalrotia.xiaobao.trans.DownloadService;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.FavoriteUtils;
import com.dalrotia.xiaobao.util.FileUtils;
import com.dalrotia.xiaobao.util.ShareUtils;
import com.dalrotia.xiaobao.util.StringUtils;
import com.dalrotia.xiaobao.util.Utility;

import java.io.File;
import java.io.IOException;

public class TabMoreActivity extends BaseActivity implements View.OnClickListener {
	private Button btnBack;
	private Button btnUser, btnLogout;
	private TextView btnFont, btnTraffic, btnDownload, btnShare, btnClearCache;
	private TextView btnFeedback, btnHelp, btnGiveGood, btnVersion, btnAboutme,btnLottery;
	private LinearLayout pnlAudit;
	private TextView tvAttentionWX;
	/**
	 * Coin amount from the remote config key "WeiXinMoney". It stays 0 when the key is empty, and
	 * then the default string resource is shown instead.
	 */
	private int weiXinMoney=0;
	private CheckBox chkHistory, chkNightMode;
	private ProgressBar progHeader;
	/**
	 * True from the start of a clear until its task reports back to a live activity. While true,
	 * clicks on the clear button open no second confirm dialog.
	 */
	private boolean clearCacheing = false;
	private UMSocialService mController;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mController = UMServiceFactory.getUMSocialService("com.umeng.share",
				RequestType.SOCIAL);
		// This is read before initView runs, because initView uses weiXinMoney to pick the WeChat
		// label text.
		String WeiXinMoney=MobclickAgent.getConfigParams(this, "WeiXinMoney");
		if(!TextUtils.isEmpty(WeiXinMoney)){
			weiXinMoney=Integer.parseInt(WeiXinMoney);
		}
		setContentView(R.layout.tab_more_new);
		initView();
	}

	private void initView() {
		this.btnUser = (Button) findViewById(R.id.btnUser);
		this.btnUser.setOnClickListener(this);

		this.btnBack = (Button) findViewById(R.id.btnBack);
		this.btnBack.setOnClickListener(this);

		this.progHeader = (ProgressBar) findViewById(R.id.progHeader);

		this.btnFont = (TextView) findViewById(R.id.btnFont);
		this.btnFont.setOnClickListener(this);

		this.btnTraffic = (TextView) findViewById(R.id.btnTraffic);
		this.btnTraffic.setOnClickListener(this);
		this.btnDownload = (TextView) findViewById(R.id.btnDownload);
		this.btnShare = (TextView) findViewById(R.id.btnShare);
		this.btnShare.setOnClickListener(this);
		this.btnClearCache = (TextView) findViewById(R.id.btnClearCache);
		this.btnClearCache.setOnClickListener(this);

		this.btnFeedback = (TextView) findViewById(R.id.btnFeedback);
		this.btnFeedback.setOnClickListener(this);
		this.btnHelp = (TextView) findViewById(R.id.btnHelp);
		this.btnHelp.setOnClickListener(this);
		this.btnVersion = (TextView) findViewById(R.id.btnVersion);
		this.btnVersion.setOnClickListener(this);
		this.btnAboutme = (TextView) findViewById(R.id.btnAboutme);
		this.btnAboutme.setOnClickListener(this);
		btnGiveGood = (TextView) findViewById(R.id.btnGiveGood);
		btnGiveGood.setOnClickListener(this);
		btnLottery = (TextView) findViewById(R.id.btnLottery);
		btnLottery.setOnClickListener(this);

		this.pnlAudit = (LinearLayout) findViewById(R.id.pnlAudit);
		this.tvAttentionWX=(TextView) findViewById(R.id.tvAttentionWX);
		// For example, a config value of "50" puts 50 into the built label, while 0 or an absent
		// key falls back to R.string.text_attention_weixin.
		if(weiXinMoney>0){
			tvAttentionWX.setText("关注微信:demoaccount(送"+weiXinMoney+"金币)");
		}else{
			tvAttentionWX.setText(R.string.text_attention_weixin);
		}
		tvAttentionWX.setOnClickListener(this);
		this.chkHistory = (CheckBox) findViewById(R.id.chkHistory);
		this.chkNightMode = (CheckBox) findViewById(R.id.chkNightMode);

		this.btnLogout = (Button) findViewById(R.id.btnLogout);
		this.btnLogout.setOnClickListener(this);
		// Visibility is set only here at creation and is not rechecked on resume.
		if (MyApp.getTicket() == null) {
			this.btnLogout.setVisibility(View.GONE);
		} else {
			this.btnLogout.setVisibility(View.VISIBLE);
		}

		CharSequence[] szFontModes = getResources().getTextArray(
				R.array.FontModeText);
		// getFontMode is used directly as an index into FontModeText, so it must lie within that
		// array's bounds.
		CharSequence fontMode = szFontModes[MyApp.getFontMode()];
		btnFont.setText(getString(R.string.setting_font, fontMode));
		chkHistory.setChecked(MyApp.isEnableSavePosition());
		chkHistory
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton v,
							boolean checked) {
						// The new value is written to MyApp on every toggle, with no separate save
						// step.
						MyApp.setEnableSavePosition(checked);
					}
				});

		chkNightMode.setChecked(MyApp.isNightMode());
		chkNightMode
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@SuppressLint("NewApi")
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						MyApp.setNightMode(isChecked);
						if (isChecked) {
							MobclickAgent.onEvent(TabMoreActivity.this,
									"NightMode");
							setTheme(R.style.NightTheme);
						} else {
							setTheme(R.style.DaytimeTheme);
						}
						// setTheme affects only views inflated afterwards, so the screen is
						// rebuilt. On API 11 and up that is recreate(); below that, the activity
						// finishes and MainActivity is started in a new task.
						if (Utility.getSystemVersionCode() >= 11) {
							recreate();
						} else {
							Intent intent = new Intent(TabMoreActivity.this, MainActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							finish();
							startActivity(intent);
						}
					}
				});
		this.btnVersion.setText(getString(R.string.setting_version, Utility.getVersionName()));
	}

	@Override
	public void onResume() {
		Log.d("APP", "TabMoreFragment.onResume chkHistory:" + chkHistory);
		super.onResume();
		// Running showPage here means that after returning from SettingTrafficActivity the new
		// traffic mode appears and the cache size is measured again.
		showPage();
	}

	@Override
	public void onDestroy() {
		Log.d("APP", "TabMoreFragment.onDestroy:" + this);
		super.onDestroy();
		// A running update check is cancelled so its result is not handled after destruction. Its
		// callback also checks isFinishing.
		if (taskRequestUpdate != null
				&& taskRequestUpdate.getStatus().equals(
						AsyncTask.Status.RUNNING)) {
			taskRequestUpdate.cancel(true);
		}
	}

	public void showPage() {
		if (btnClearCache != null && this != null) {
			CharSequence[] szTypes = getResources().getTextArray(
					R.array.TrafficModeText);
			CharSequence msg = szTypes[MyApp.getTrafficMode()];
			btnTraffic.setText(getString(R.string.setting_traffic, msg));
			// The tag is reset to 0 before measuring. Clicking clear while the size is unknown
			// then does nothing, because onClick requires the tag to be above 0.
			btnClearCache.setTag(Long.valueOf(0));
			readCacheSize();
		}
	}

	private void readCacheSize() {
		// With no disk cache directory, the size is reported as 0 and the "no data" text is shown.
		if (ImageLoader.getInstance().getDiskCache().getDirectory() != null) {
			AsyncTaskReadCache task = new AsyncTaskReadCache();
			task.executeExt(ImageLoader.getInstance().getDiskCache()
					.getDirectory().getAbsolutePath());
			btnClearCache.setText(R.string.setting_clear_cache_loading);
		} else {
			setClearCacheText(0);
		}
	}

	/**
	 * size is in bytes. Storing it in the tag feeds both the clear-confirm check and the amount
	 * shown in the success toast.
	 */
	public void setClearCacheText(long size) {
		if (size > 0) {
			btnClearCache.setText(getString(R.string.setting_clear_cache,
					StringUtils.formatFileSize(size)));
		} else {
			btnClearCache.setText(R.string.setting_clear_cache_nodata);
		}
		btnClearCache.setTag(Long.valueOf(size));
	}

	/**
	 * Read markers and saved reading positions are cleared at once on the calling thread; only the
	 * image files are deleted in the background. Without a cache directory nothing at all is
	 * cleared.
	 */
	private void clearCache() {
		if (ImageLoader.getInstance().getDiskCache().getDirectory() != null) {
			// 清除已阅读标记
			DBArticle db = DBHelper.getInstance().getDBArticle();
			db.clear();
			// 清除记录的断点
			MyApp.clearLastPosition();
			// 清除图片
			AsyncTaskClearCache task = new AsyncTaskClearCache();
			task.executeExt(ImageLoader.getInstance().getDiskCache()
					.getDirectory().getAbsolutePath());
			clearCacheing = true;
			btnClearCache.setText(R.string.setting_clear_cache_clearing);
		}
	}

	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnShare:
			String sharetxt = MobclickAgent.getConfigParams(this,
					"ShareApp");
			// Each remote config value falls back to a built-in default when it is null or blank.
			if (sharetxt == null || sharetxt.trim().length() <= 0) {
				sharetxt = getString(R.string.setting_shareto_msg);
			}
			String appCover = MobclickAgent.getConfigParams(this,
					"AppCover");
			if (appCover == null || appCover.trim().length() <= 0) {
				appCover = "http://short.example/cover";
			}
			String url = MobclickAgent.getConfigParams(this,
					"AppHome");
			if (url == null || url.trim().length() <= 0) {
				url = "http://www.app.example/about.html";
			}
			// The listener is registered just before the share panel opens and removes itself in
			// onComplete.
			mController.registerListener(snsPostListener);
			// The share body is sharetxt followed directly by the url, with no separator between
			// them.
			ShareUtils.openShare(this, getString(R.string.app_name), sharetxt+url,
					appCover, url);
			break;
		case R.id.btnHelp:
			Intent intent = new Intent(this, HelpActivity.class);
			startActivity(intent);
			break;
		case R.id.btnLogout:
			Utility.showConfirmDialog(this, getString(R.string.user_logout_confirm), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					logout();
				}
			}, null);
			break;
		case R.id.btnGiveGood:
			// If starting the market intent throws, a web page opens instead. The given-good flag
			// is set only when the market intent starts.
			try {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id="
						+ getPackageName()));
				startActivity(intent);
				MyApp.setGivenGood(1);
			} catch (Exception e) {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri
						.parse("http://m.app.xiaomi.com/detail/56388"));
				startActivity(intent);
			}
			break;
		case R.id.btnTraffic:
			intent = new Intent(this, SettingTrafficActivity.class);
			startActivity(intent);
			break;
		case R.id.btnFont:
			intent = new Intent(this, SettingFontActivity.class);
			startActivity(intent);
			break;
		case R.id.btnClearCache:
			// The tag is always a Long here, because showPage stores 0 and setClearCacheText
			// stores the measured size.
			long len = (Long)btnClearCache.getTag();
			if (!clearCacheing && len>0) {
				Utility.showConfirmDialog(this, getString(R.string.setting_clear_cache_comfirm), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clearCache();
					}
				}, null);
			}
			break;
		case R.id.btnLottery:
			// The gift mall opens only for a logged-in user, meaning a non-null ticket; otherwise
			// a login prompt toast is shown.
			if(MyApp.getTicket()!=null){
				intent=new Intent(this,GiftMallActivity.class);
				startActivity(intent);
			}else{
				Utility.showToast(this, R.string.alert_please_login, Toast.LENGTH_SHORT);
			}
			break;
		case R.id.btnFeedback:
			intent = new Intent(this, FeedbackActivity.class);
			startActivity(intent);
			break;
		case R.id.btnVersion:
			checkUpdate();
			break;
		case R.id.tvAttentionWX:
			Utility.showWindowView(this);
			break;
		case R.id.btnAboutme:
			intent = new Intent(this, AboutMeActivity.class);
			startActivity(intent);
			break;
		}
	}

	private void logout() {
		// Clearing the ticket and the favorite map ends the session locally before the screen
		// closes.
		MyApp.setTicket(null);
		FavoriteUtils.clearFavoriteMap(this);
		Utility.showToast(this, getString(R.string.user_logout_success), Toast.LENGTH_SHORT);
		MyApp.resumeJPushService(this);
		this.finish();
	}

	private AsyncTaskRequestAPI taskRequestUpdate = null;
	/**
	 * Starts a server version check, cancelling any check still running so that only the newest
	 * one reports back.
	 */
	public void checkUpdate() {
		if (taskRequestUpdate != null
				&& taskRequestUpdate.getStatus().equals(
						AsyncTask.Status.RUNNING)) {
			taskRequestUpdate.cancel(true);
		}
		taskRequestUpdate = new AsyncTaskRequestAPI(this);
		Utility.showWaitDialog(this, R.string.alert_wait, taskRequestUpdate);
		RequestPacket request = new RequestPacket();
		// The server gets the client type, this build's version code, the UMENG_CHANNEL metadata
		// value and the OS version code.
		request.api = "/?json=gender/check_version";
		request.addArgument("client", "android");
		request.addArgument("versionCode", Utility.getVersionCode());
		request.addArgument("channel", Utility.getMetaData(this, "UMENG_CHANNEL"));
		request.addArgument("osVersion", Utility.getSystemVersionCode());
		taskRequestUpdate.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				// The reply is ignored when the activity is finishing, so no dialog is built for a
				// closing screen.
				if (!isFinishing()) {
					Utility.cancelWaitDialog();
					if (null != response.Error) {
						Utility.showToast(TabMoreActivity.this, response.Error.Message, 1);
					} else {
						// An empty body means no newer version is available, so the "already
						// updated" toast is shown instead of a dialog.
						if (response.ResponseHTML.trim().length() > 0) {
							final Version version = Version.parseJson(response.ResponseHTML.trim());
							AlertDialog.Builder builder = new AlertDialog.Builder(
									TabMoreActivity.this).setTitle(
									getString(R.string.setting_version_foundnew)+version.VersionName)
									.setOnCancelListener(new DialogInterface.OnCancelListener() {

										@Override
										public void onCancel(DialogInterface dialog) {
											if (version.Necessary) {
												dialog.dismiss();
											}
										}
									})
									.setMessage(version.UpdateLog)
									.setPositiveButton(
											getString(R.string.btn_updatenow),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													Utility.showToast(TabMoreActivity.this, R.string.setting_version_downloading, 0);
													Intent updateIntent = new Intent(TabMoreActivity.this, DownloadService.class);
													updateIntent.setAction("update");
													updateIntent.putExtra("Url", version.Url);
													// DownloadService gets the "update" action, the
													// download Url, and a title made of the app name, a
													// space and the new version name.
													updateIntent.putExtra("AppName", getString(R.string.app_name)+" "+version.VersionName);
													startService(updateIntent);
												}
											});
							// The ignore button is added only for optional updates; a required
							// update offers just the update-now button.
							if (!version.Necessary) {
								builder.setNeutralButton(
										getString(R.string.btn_ignore),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
										}
								});
							}

							builder.create().show();
						} else {
							Utility.showToast(TabMoreActivity.this, getString(R.string.setting_version_updated), 1);
						}
					}
				}
			}
		});
		taskRequestUpdate.execute(request);
	}
	
	/**
	 * Reports the share result as a toast, then detaches itself so repeated share clicks do not
	 * stack listeners.
	 */
	private SocializeListeners.SnsPostListener snsPostListener = new SocializeListeners.SnsPostListener() {

		@Override
		public void onStart() {
		}

		@Override
		public void onComplete(SHARE_MEDIA platform, int eCode,
				SocializeEntity entity) {
			if (TabMoreActivity.this != null) {
				// An eCode of 200 counts as success; any other code shows the failure toast.
				if (eCode == 200) {
					Utility.showToast(TabMoreActivity.this, R.string.share_success, 0);
				} else {
					Utility.showToast(TabMoreActivity.this, R.string.share_faild, 0);
				}
			}
			if (mController != null)
				mController.unregisterListener(snsPostListener);
		}
	};

	/**
	 * Deletes every file under the cache directory passed as args[0] and reports success as a
	 * Boolean.
	 */
	class AsyncTaskClearCache extends com.dalrotia.xiaobao.util.AsyncTask<String, Void, Boolean> {

		public AsyncTaskClearCache() {
		}

		@Override
		protected Boolean doInBackground(String... args) {
			Utility.println("clear cache:" + args[0]);
			Boolean b;
			try {
				FileUtils.clearFiles(args[0]);
				b = true;
			} catch (IOException e) {
				e.printStackTrace();
				// An IOException from clearFiles becomes false, which onPostExecute reports as a
				// failed clear.
				b = false;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!isFinishing()) {
				clearCacheing = false;
				// The tag still holds the size measured before clearing, so the success toast
				// reports the amount freed, for example "3 MB". readCacheSize then measures again,
				// which usually gives the "no data" text.
				long len = (Long)btnClearCache.getTag();
				if (result) {
					Utility.showToast(TabMoreActivity.this, getString(R.string.setting_clear_cache_success, StringUtils.formatFileSize(len)), Toast.LENGTH_SHORT);
					readCacheSize();
				} else {
					Utility.showToast(TabMoreActivity.this, R.string.setting_clear_cache_faild, Toast.LENGTH_SHORT);
					// On failure the label had read "clearing", so the previous size text is put
					// back.
					btnClearCache.setText(getString(R.string.setting_clear_cache, StringUtils.formatFileSize(len)));
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskLoadFromCache Canceled");
		}
	}

	/**
	 * Measures the total size of the directory at args[0] off the UI thread and passes the result
	 * to setClearCacheText.
	 */
	class AsyncTaskReadCache extends com.dalrotia.xiaobao.util.AsyncTask<String, Void, Long> {
		public AsyncTaskReadCache() {
		}

		@Override
		protected Long doInBackground(String... args) {
			Utility.println("cache at:" + args[0]);
			long len = 0;
			try {
				len = FileUtils.getDirSize(new File(args[0]));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return len;
		}

		@Override
		protected void onPostExecute(Long result) {
			if (!isFinishing()) {
				setClearCacheText(result);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskLoadFromCache Canceled");
		}
	}
}
