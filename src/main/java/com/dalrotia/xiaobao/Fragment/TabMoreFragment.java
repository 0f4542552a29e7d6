/*
 * Runs the "more"/settings tab of MainActivity. initView finds the rows and wires them to onClick,
 * onActivityCreated binds the font, history and night-mode values from MyApp, and showPage
 * refreshes the traffic mode, cache size and audit panel on each resume. The cache size is read by
 * a background task and stored as a Long in btnClearCache's tag. The clear-confirm check and the
 * post-clear toast read that tag, and the clearCacheing flag blocks a second clear while one runs.
 * The version check keeps its task in taskRequestUpdate so it can be cancelled when it is rerun
 * and in onDestroy.
 */
package com.dalrotia.xiaobao.Fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.dalrotia.xiaobao.AboutMeActivity;
import com.dalrotia.xiaobao.AsyncTaskRequestAPI;
import com.dalrotia.xiaobao.AuditArticleEditorActivity;
import com.dalrotia.xiaobao.FeedbackActivity;
import com.dalrotia.xiaobao.GiftMallActivity;
import com.dalrotia.xiaobao.HelpActivity;
import com.dalrotia.xiaobao.MainActivity;
import com.dalrotia.xiaobao.MyApp;
import com.dalrotia.xiaobao.OnAsyncTaskEventListener;
import com.dalrotia.xiaobao.R;
import com.dalrotia.xiaobao.SettingFontActivity;
import com.dalrotia.xiaobao.SettingTrafficActivity;
import com.dalrotia.xiaobao.entity.Version;
import com.dalrotia.xiaobao.sqlite.DBArticle;
import com.dalrotia.xiaobao.sqlite.DBHelper;
import com.dalrotia.xiaobao.trans.DownloadService;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.FileUtils;
import com.dalrotia.xiaobao.util.ShareUtils;
import com.dalrotia.xiaobao.util.StringUtils;
import com.dalrotia.xiaobao.util.Utility;

import java.io.File;
import java.io.IOException;

public class TabMoreFragment extends Fragment implements View.OnClickListener {
	private Button btnUser;
	private ProgressBar progHeader;
	private TextView btnFont, btnShare, btnTraffic, btnDownload, btnClearCache, btnFeedback, btnHelp, btnVersion, btnAboutme, btnGiveGood, btnLottery;
	private CheckBox chkHistory, chkNightMode;
	private TextView tvAttentionWX;
	/**
	 * Set in onAttach and used to open the menu and to finish the app on a required update.
	 */
	private MainActivity parent;
	private UMSocialService mController;
	/**
	 * Coin count from the online config parameter "WeiXinMoney". 0 means the plain label resource
	 * is shown.
	 */
	private int weiXinMoney = 0;

	@Override
	public void onAttach(Activity activity) {
		// The cast throws ClassCastException if the fragment is attached to any activity other
		// than MainActivity.
		parent = (MainActivity) activity;
        
        super.onAttach(activity);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mController = UMServiceFactory.getUMSocialService("com.umeng.share",
				RequestType.SOCIAL);
		// An empty or null value leaves weiXinMoney at 0. A non-numeric value makes parseInt throw
		// NumberFormatException.
		String WeiXinMoney = MobclickAgent.getConfigParams(getActivity(), "WeiXinMoney");
		if (!TextUtils.isEmpty(WeiXinMoney)) {
			weiXinMoney = Integer.parseInt(WeiXinMoney);
		}
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.tab_more, container, false); 
		initView(mView);
		
		Log.d("APP", "TabMoreFragment.onCreateView:" + mView);
		return mView;
	}
	
	/**
	 * showPage and onActivityCreated dereference these fields, so they rely on this having run
	 * first. showPage guards on btnClearCache being null for that reason.
	 */
	private void initView(View view) {
		btnUser = (Button) view.findViewById(R.id.btnUser);
		btnUser.setOnClickListener(this);
		progHeader = (ProgressBar) view.findViewById(R.id.progHeader);
		btnFont = (TextView) view.findViewById(R.id.btnFont);
		btnFont.setOnClickListener(this);
		btnTraffic = (TextView) view.findViewById(R.id.btnTraffic);
		btnTraffic.setOnClickListener(this);
		btnDownload = (TextView) view.findViewById(R.id.btnDownload);
		btnShare = (TextView) view.findViewById(R.id.btnShare);
		btnShare.setOnClickListener(this);
		btnClearCache = (TextView)view.findViewById(R.id.btnClearCache);
		btnClearCache.setOnClickListener(this);
		btnFeedback = (TextView) view.findViewById(R.id.btnFeedback);
		btnFeedback.setOnClickListener(this);
		btnHelp = (TextView) view.findViewById(R.id.btnHelp);
		btnHelp.setOnClickListener(this);
		btnVersion = (TextView) view.findViewById(R.id.btnVersion);
		btnVersion.setOnClickListener(this);
		btnAboutme = (TextView)view.findViewById(R.id.btnAboutme);
		btnAboutme.setOnClickListener(this);
		btnGiveGood = (TextView) view.findViewById(R.id.btnGiveGood);
		btnGiveGood.setOnClickListener(this);
		btnLottery = (TextView) view.findViewById(R.id.btnLottery);
		btnLottery.setOnClickListener(this);
		btnAudit = (TextView)view.findViewById(R.id.btnAudit);
		btnAudit.setOnClickListener(this);
		pnlAudit = (LinearLayout)view.findViewById(R.id.pnlAudit);
		tvAttentionWX = (TextView)view.findViewById(R.id.tvAttentionWX);
		// For example, weiXinMoney 50 puts 50 into the generated label, while 0 or less falls back
		// to R.string.text_attention_weixin.
		if (weiXinMoney > 0) {
			tvAttentionWX.setText("关注微信:sampleaccount(送" + weiXinMoney + "金币)");
		} else {
			tvAttentionWX.setText(R.string.text_attention_weixin);
		}
		tvAttentionWX.setOnClickListener(this);
		chkHistory = (CheckBox) view.findViewById(R.id.chkHistory);
		chkNightMode = (CheckBox) view.findViewById(R.id.chkNightMode);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// MyApp.getFontMode() is used directly as an index, so it must be within the length of
		// R.array.FontModeText.
		CharSequence[] fontModeArray = getActivity().getResources().getTextArray(R.array.FontModeText);
		CharSequence  fontMod = fontModeArray[MyApp.getFontMode()];
		btnFont.setText(getString(R.string.setting_font, fontMod));

		// The checked state is set before the listener is attached, so this initial value does not
		// call back into MyApp.
		chkHistory.setChecked(MyApp.isEnableSavePosition());
		chkHistory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton v, boolean checked) {
				MyApp.setEnableSavePosition(checked);
			}
		});
		
		chkNightMode.setChecked(MyApp.isNightMode());
		chkNightMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@SuppressLint("NewApi")
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The mode is saved before the activity is rebuilt so that the new instance reads
				// it when it starts.
				MyApp.setNightMode(isChecked);
				if(isChecked){
					MobclickAgent.onEvent(getActivity(), "NightMode");
					getActivity().setTheme(R.style.NightTheme);
				} else {
					getActivity().setTheme(R.style.DaytimeTheme);
				}
				// Activity.recreate exists only from API 11. Older systems finish and restart
				// MainActivity as a new task instead.
				if (Utility.getSystemVersionCode() >= 11) {
					getActivity().recreate();
				} else {
					Intent intent = new Intent(getActivity(), MainActivity.class);
	                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                getActivity().finish();
	                getActivity().startActivity(intent);
				}
			}
		});
		
		btnVersion.setText(getString(R.string.setting_version, Utility.getVersionName()));
	}
	
	@Override
	public void onResume() {
		Log.d("APP", "TabMoreFragment.onResume chkHistory:" + chkHistory);
		super.onResume();
		// Refreshing on every resume shows a traffic mode changed in SettingTrafficActivity once
		// the user returns.
		showPage();
	}
	
	@Override
	public void onDestroy() {
		Log.d("APP", "TabMoreFragment.onDestroy:" + this);
		super.onDestroy();
		// Cancel cancellable tasks
		if (taskRequestUpdate != null && taskRequestUpdate.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequestUpdate.cancel(true);
		}
	}
	
	public void showPage() {
		// Returns early when the view has not been built yet or the fragment is detached, since
		// every step below needs both.
		if (btnClearCache == null || getActivity() == null) return;
		
		CharSequence[] trafficModeArray = getResources().getTextArray(R.array.TrafficModeText);
		CharSequence trafficMod = trafficModeArray[MyApp.getTrafficMode()];
		btnTraffic.setText(getString(R.string.setting_traffic, trafficMod));
		// The tag is reset to 0 while the size is being read, so a tap on btnClearCache during the
		// read offers no clear.
		btnClearCache.setTag(Long.valueOf(0));
		
		readCacheSize();
		
		// Users whose ticket has Level 10 or more see the audit panel. onClick checks the same
		// threshold again before opening the editor.
		if (MyApp.getTicket() != null && MyApp.getTicket().Level >= 10) {
			pnlAudit.setVisibility(View.VISIBLE);
		} else {
			pnlAudit.setVisibility(View.GONE);
		}
	}
	
	private void readCacheSize() {
		// If the image loader has no disk cache directory, no task is started and the no-data text
		// with tag 0 is set at once.
		if (ImageLoader.getInstance().getDiskCache().getDirectory() != null) {
			AsyncTaskReadCache task = new AsyncTaskReadCache();
			task.executeExt(ImageLoader.getInstance().getDiskCache().getDirectory().getAbsolutePath());
			// The loading text stays until AsyncTaskReadCache.onPostExecute calls
			// setClearCacheText.
			btnClearCache.setText(R.string.setting_clear_cache_loading);
		} else {
			setClearCacheText(0);
		}
	}
	
	/**
	 * 显示缓存长度
	 */
	public void setClearCacheText(long bytesLen) {
		// A positive size shows its formatted value, while 0 or less shows the no-data text. In
		// both cases the tag keeps the number for onClick and for the post-clear toast.
		if (bytesLen > 0) {
			btnClearCache.setText(getString(R.string.setting_clear_cache, StringUtils.formatFileSize(bytesLen)));
		} else {
			btnClearCache.setText(R.string.setting_clear_cache_nodata);
		}
		btnClearCache.setTag(Long.valueOf(bytesLen));
	}
	
	private TextView btnAudit;
	/**
	 * Registered each time the share row is tapped, and unregistered by itself when the share
	 * completes and again in onDestroyView. A code of 200 shows the success toast and any other
	 * code shows the failure toast. The null check skips both toasts when the fragment is already
	 * detached.
	 */
	private SocializeListeners.SnsPostListener snsPostListener = new SocializeListeners.SnsPostListener() {
		@Override
		public void onStart() {
		}

		@Override
		public void onComplete(SHARE_MEDIA platform, int eCode,
				SocializeEntity entity) {
			if (getActivity() != null) {
				if (eCode == 200) {
					Utility.showToast(getActivity().getApplicationContext(),
							R.string.share_success, Toast.LENGTH_SHORT);
				} else {
					Utility.showToast(getActivity().getApplicationContext(),
							R.string.share_faild, Toast.LENGTH_SHORT);
				}
			}
			if (mController != null) {
				mController.unregisterListener(snsPostListener);
			}
		}
	};
	/**
	 * Holds the last version-check task so checkUpdate and onDestroy can cancel it while it runs.
	 */
	private AsyncTaskRequestAPI taskRequestUpdate = null;
	private LinearLayout pnlAudit;
	
	/**
	 * The article database and saved reading positions are cleared at once on the calling thread.
	 * Only the disk files are deleted in the background. When there is no cache directory, nothing
	 * is cleared and clearCacheing stays false.
	 */
	private void clearCache() {
		if (ImageLoader.getInstance().getDiskCache().getDirectory() != null) {
			// 删除数据库
			DBArticle dbManager = DBHelper.getInstance().getDBArticle();
			dbManager.clear();
			MyApp.clearLastPosition();


			AsyncTaskClearCache task = new AsyncTaskClearCache();
			task.executeExt(ImageLoader.getInstance().getDiskCache().getDirectory().getAbsolutePath());
			// Set once the task is started and reset in AsyncTaskClearCache.onPostExecute.
			clearCacheing = true;
			btnClearCache.setText(R.string.setting_clear_cache_clearing);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		
		switch (v.getId()) {
		//分享
		case R.id.btnShare:
			// Each of the three config values falls back to a built-in default when it is null or
			// blank.
			String sharetxt = MobclickAgent.getConfigParams(getActivity(), "ShareApp");
			if (sharetxt == null || sharetxt.trim().length() <= 0) {
				sharetxt = getString(R.string.setting_shareto_msg);
			}
			String appCover = MobclickAgent.getConfigParams(getActivity(), "AppCover");
			if (appCover == null || appCover.trim().length() <= 0) {
				appCover = "http://share.example/cover.png";
			}
			String url = MobclickAgent.getConfigParams(getActivity(), "AppHome");
			if (url == null || url.trim().length() <= 0) {
				url = "http://www.apphome.example/about.html";
			}
			mController.registerListener(snsPostListener);
			// The shared text is the message followed directly by the URL, with no separator
			// between them.
			ShareUtils.openShare(getActivity(), getString(R.string.app_name), sharetxt + url, appCover, url);
			break;
		//帮助
		case R.id.btnHelp:
			intent = new Intent(getActivity(), HelpActivity.class);
			getActivity().startActivity(intent);
			break;
		
		
		case R.id.btnUser:
			parent.showMenu();
			break;
			
		case R.id.btnAudit:
			// The level is checked again here as well as in showPage, since the ticket may have
			// changed since the panel was last shown.
			if (MyApp.getTicket() != null && MyApp.getTicket().Level >= 10) {
				intent = new Intent(getActivity(), AuditArticleEditorActivity.class);
				intent.putExtra("isPublish", 0);
				getActivity().startActivity(intent);
			}
			break;
		case R.id.btnGiveGood:
			// If no app handles the market link, startActivity throws and the catch opens a web
			// page instead. setGivenGood(1) is reached only when the market link opened.
			try {
    	        intent = new Intent(Intent.ACTION_VIEW);
    	        intent.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
    	        startActivity(intent);
    	        MyApp.setGivenGood(1);
    	    } catch (Exception e) {
    	    	intent = new Intent(Intent.ACTION_VIEW);
	   	        intent.setData(Uri.parse("http://m.app.xiaomi.com/detail/56388"));
	   	        startActivity(intent);
    	    }
			break;
			
		case R.id.btnTraffic:
			intent = new Intent(getActivity(), SettingTrafficActivity.class);
			getActivity().startActivity(intent);
			break;
		case R.id.btnFont:
			intent = new Intent(getActivity(), SettingFontActivity.class);
			getActivity().startActivity(intent);
			break;
		
		case R.id.btnClearCache:
			// The tag holds the last size set by showPage or setClearCacheText, which is 0 while
			// the size is unknown or being read.
			long len = (Long)btnClearCache.getTag();
			// No dialog is shown while a clear is running or when the size is 0. For example, a
			// tap during the read does nothing.
			if (!clearCacheing && len > 0) {
				Utility.showConfirmDialog(getActivity(), getString(R.string.setting_clear_cache_comfirm), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clearCache();
					}
				}, null);
			}
			break;
		case R.id.btnLottery:
			if (MyApp.getTicket() != null) {
				intent = new Intent(getActivity(), GiftMallActivity.class);
				startActivity(intent);
			} else {
				// When not logged in, the user gets a toast and the menu opens instead of the gift
				// mall.
				Utility.showToast(getActivity().getApplicationContext(), R.string.alert_please_login, Toast.LENGTH_SHORT);
				parent.showMenu();
			}
			break;
		case R.id.btnFeedback:
			intent = new Intent(getActivity(), FeedbackActivity.class);
			getActivity().startActivity(intent);
			break;
		
		case R.id.btnVersion:
			// 检查新版本
			checkUpdate();
			break;
		case R.id.tvAttentionWX:
			Utility.showWindowView(getActivity());
			break;
			
		case R.id.btnAboutme:
			intent = new Intent(getActivity(), AboutMeActivity.class);
			startActivity(intent);
			break;
		}
	}
	
	@Override
	public void onDestroyView() {
		// Unregistering here keeps a share callback from reaching this fragment after its view is
		// gone.
		if (mController != null) {
			mController.unregisterListener(snsPostListener);
		}
		super.onDestroyView();
	}
	
	private boolean clearCacheing = false;
	
	/**
	 * 检查版本更新
	 */
	public void checkUpdate() {
		// Any running check is cancelled before a new task is made, so only one version request is
		// in flight. The request sends the client type, the app version code, the channel and the
		// OS version.
		if (taskRequestUpdate != null && taskRequestUpdate.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequestUpdate.cancel(true);
		}
		taskRequestUpdate = new AsyncTaskRequestAPI(getActivity().getApplicationContext());
		Utility.showWaitDialog(getActivity(), R.string.alert_wait, taskRequestUpdate);
		
		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/check_version";
		request.addArgument("client", "android");
		request.addArgument("versionCode", Utility.getVersionCode());
		request.addArgument("channel", Utility.getMetaData(getActivity(), "UMENG_CHANNEL"));
		request.addArgument("osVersion", Utility.getSystemVersionCode());
		
		taskRequestUpdate.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				// Returns before touching getActivity when the fragment is no longer visible.
				if (!isVisible()) return;
				Utility.cancelWaitDialog();
				// An error shows its message, an empty body means the app is up to date, and any
				// other body is parsed as a Version and shown in an update dialog.
				if (response.Error != null) {
					Utility.showToast(getActivity(), response.Error.Message, Toast.LENGTH_LONG);
				} else {
					if (response.ResponseHTML.trim().length() <= 0) {
						Utility.showToast(getActivity(), getString(R.string.setting_version_updated), Toast.LENGTH_LONG);
					} else {
						final Version version = Version.parseJson(response.ResponseHTML.trim());
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
						.setTitle(getString(R.string.setting_version_foundnew) + version.VersionName)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// For a required update, cancelling the dialog finishes
								// MainActivity, so the user cannot go on with the old version.
								if (version.Necessary) {
						        	dialog.dismiss();
						        	parent.finish();
				                }
							}
						})
						.setMessage(version.UpdateLog);
						builder.setPositiveButton(getString(R.string.btn_updatenow), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								Utility.showToast(getActivity().getApplicationContext(), R.string.setting_version_downloading, Toast.LENGTH_SHORT);
								// The download runs in DownloadService under the action "update",
								// with the URL and a display name made of the app name and the
								// version name.
								Intent intent = new Intent(getActivity(), DownloadService.class);
					    		intent.setAction("update");
					    		intent.putExtra("Url", version.Url);
					    		intent.putExtra("AppName", getString(R.string.app_name) + " " + version.VersionName);
					    		getActivity().startService(intent);
							}
						});
						// The ignore button is offered only for optional updates. Its empty
						// handler just lets the dialog dismiss itself.
						if (!version.Necessary) {
							builder.setNeutralButton(getString(R.string.btn_ignore), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							});
						}
						builder.create().show();
					}
				}
			}
		});
		taskRequestUpdate.execute(request);
	}
	
	/**
	 * Runs on the project's own AsyncTask class through executeExt. The result is true only when
	 * clearFiles returns without an IOException.
	 */
	class AsyncTaskClearCache extends com.dalrotia.xiaobao.util.AsyncTask<String, Void, Boolean> {
		public AsyncTaskClearCache(){}
		@Override
		protected Boolean doInBackground(String... args) {
			Utility.println("clear cache:" + args[0]);
			boolean result = false;
			try {
				FileUtils.clearFiles(args[0]);
				result = true;
			} catch (IOException e) {
				e.printStackTrace();
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The clear is over even when the fragment is not visible, so a later clear can start.
			clearCacheing = false;
			if (!isVisible()) return;
			// The tag still holds the size read before the clear, so the success toast reports how
			// much was removed. readCacheSize then reads the new size and resets the label.
			long len = (Long)btnClearCache.getTag();
			if (result) {
				Utility.showToast(getActivity().getApplicationContext(), getString(R.string.setting_clear_cache_success, StringUtils.formatFileSize(len)), Toast.LENGTH_SHORT);
				// 重新显示清理文件长度
				readCacheSize();
			} else {
				Utility.showToast(getActivity().getApplicationContext(), R.string.setting_clear_cache_faild, Toast.LENGTH_SHORT);
				// On failure the label goes back to the old size in place of the "clearing" text.
				btnClearCache.setText(getString(R.string.setting_clear_cache, StringUtils.formatFileSize(len)));
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskLoadFromCache Canceled");
		}
	}
	
	/**
	 * Any exception while summing the directory leaves the length at 0, which setClearCacheText
	 * shows as no data.
	 */
	class AsyncTaskReadCache extends com.dalrotia.xiaobao.util.AsyncTask<String, Void, Long> {
		public AsyncTaskReadCache(){}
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
			// When the fragment is not visible the result is dropped, and the tag stays 0 until
			// the next showPage.
			if (!isVisible()) return;
			setClearCacheText(result);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskLoadFromCache Canceled");
		}
	}
}
