/*
 * Signs a user in through QQ, Weixin or Sina Weibo with the Umeng social SDK, then registers that
 * identity with the app's own server. A click runs three stages in turn: loginFromUmeng asks the
 * SDK for OAuth authorization, requestLoginInfoFromUmeng fetches the platform profile once a uid
 * comes back, and postUserInfo sends the mapped UserInfo to the login API. Each stage shows
 * progHeader and disables the three login buttons. Each callback that finishes a stage first
 * checks that the activity is not finishing and then restores them. A successful server reply
 * stores the user through MyApp and returns it to the caller as the UserInfo extra with RESULT_OK.
 */
package com.dalrotia.xiaobao;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.zenterel.DevInit;
import com.dalrotia.xiaobao.entity.UserInfo;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.Utility;

import java.util.Map;
import java.util.Set;

/**
 * 登录
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private ProgressBar progHeader;
	private LinearLayout btnLoginByQQ;
	private LinearLayout btnLoginByWeixin;
	private LinearLayout btnLoginBySina;

	/**
	 * SDK controller created in onCreate under the login descriptor; every login stage and the
	 * Sina SSO handler go through it.
	 */
	private UMSocialService umController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.login);

		// The controller and SSO handlers are set up before initView wires the buttons, so no
		// click can reach loginFromUmeng without them.
		umController = UMServiceFactory.getUMSocialService("com.umeng.login", RequestType.SOCIAL);
		
		//参数1为当前Activity， 参数2为开发者在QQ互联申请的APP ID，参数3为开发者在QQ互联申请的APP kEY.
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
		qqSsoHandler.addToSocialSDK();
		
		//参数1为当前Activity，参数2为开发者在QQ互联申请的APP ID，参数3为开发者在QQ互联申请的APP kEY.
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(this, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
		qZoneSsoHandler.addToSocialSDK();
		
        //参数1为当前Activity，参数2为开发者的AppID，参数3为开发者申请的APP键值.
		UMWXHandler wxHandler = new UMWXHandler(this, "YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
		wxHandler.addToSocialSDK();
		
		//设置新浪微博SSO授权
        umController.getConfig().setSsoHandler(new SinaSsoHandler());
		
		this.initView();
	}

	private void initView() {
		Button btnBack = (Button) this.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		this.progHeader = (ProgressBar) this.findViewById(R.id.progHeader);

		this.btnLoginByQQ = (LinearLayout) this.findViewById(R.id.btnLoginByQQ);
		this.btnLoginByQQ.setOnClickListener(this);

		this.btnLoginBySina = (LinearLayout) this.findViewById(R.id.btnLoginBySina);
		this.btnLoginBySina.setOnClickListener(this);

		this.btnLoginByWeixin = (LinearLayout) this.findViewById(R.id.btnLoginByWeixin);
		this.btnLoginByWeixin.setOnClickListener(this);
	}


	public void onResume() {
	    super.onResume();
	    MobclickAgent.onResume(this);
	}
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
	
	
	@Override
	public void onClick(View v) {
		// The QQ button requests QZONE authorization, which requestLoginInfoFromUmeng later maps
		// back to the platform string "qq".
		switch (v.getId()) {
			case R.id.btnLoginByQQ:
				this.loginFromUmeng(com.umeng.socialize.bean.SHARE_MEDIA.QZONE);
				break;

			case R.id.btnLoginByWeixin:
				this.loginFromUmeng(com.umeng.socialize.bean.SHARE_MEDIA.WEIXIN);
				break;

			case R.id.btnLoginBySina:
				this.loginFromUmeng(com.umeng.socialize.bean.SHARE_MEDIA.SINA);
				break;

			case R.id.btnBack:
				this.onBackPressed();
				break;

			default:
				break;
		}
	}


	/**
	 * The three login buttons are locked before the SDK call so a second tap cannot start a
	 * parallel authorization; onError, onComplete and onCancel unlock them again.
	 */
	private void loginFromUmeng(final SHARE_MEDIA platform) {
		progHeader.setVisibility(View.VISIBLE);
		btnLoginByQQ.setEnabled(false);
		btnLoginBySina.setEnabled(false);
		btnLoginByWeixin.setEnabled(false);
		umController.doOauthVerify(this, platform, new SocializeListeners.UMAuthListener() {
			@Override
			public void onStart(SHARE_MEDIA platform) {
			}

			@Override
			public void onError(SocializeException e, SHARE_MEDIA platform) {
				e.printStackTrace();
				
				// Returning when the activity is finishing avoids touching views or showing toasts
				// for a screen that is closing; every later callback repeats this guard.
				if(LoginActivity.this.isFinishing())return;
				progHeader.setVisibility(View.GONE);
				btnLoginByQQ.setEnabled(true);
				btnLoginBySina.setEnabled(true);
				btnLoginByWeixin.setEnabled(true);
				Toast.makeText(getApplicationContext(), "授权失败:" + e.getMessage() , Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onComplete(Bundle value, SHARE_MEDIA platform) {
				if(LoginActivity.this.isFinishing())return;
				progHeader.setVisibility(View.GONE);
				btnLoginByQQ.setEnabled(true);
				btnLoginBySina.setEnabled(true);
				btnLoginByWeixin.setEnabled(true);
				
				// Only a result bundle with a uid counts as authorized: its keys are printed and
				// the profile request follows, otherwise a failure toast is shown.
				if (value != null && value.getString("uid") != null) {
					Utility.println("doOauthVerify.onComplete");
					for (String key : value.keySet()) {
						Utility.println(key);
					}
					
					LoginActivity.this.requestLoginInfoFromUmeng(platform);
				} else {
					Toast.makeText(getApplicationContext(), "授权失败" , Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onCancel(SHARE_MEDIA platform) {
				if(LoginActivity.this.isFinishing())return;
				progHeader.setVisibility(View.GONE);
				btnLoginByQQ.setEnabled(true);
				btnLoginBySina.setEnabled(true);
				btnLoginByWeixin.setEnabled(true);
			}
		});
	}

	/**
	 * Runs only after authorization succeeded; it disables the buttons again because the auth
	 * callback has just re-enabled them.
	 */
	private void requestLoginInfoFromUmeng(final SHARE_MEDIA platform) {
		progHeader.setVisibility(View.VISIBLE);
		btnLoginByQQ.setEnabled(false);
		btnLoginBySina.setEnabled(false);
		btnLoginByWeixin.setEnabled(false);
		umController.getPlatformInfo(this, platform, new SocializeListeners.UMDataListener() {
			@Override
			public void onStart() {
				Utility.println("获取平台数据开始...");
			}

			@Override
			public void onComplete(int status, Map<String, Object> info) {
				if(LoginActivity.this.isFinishing())return;
				progHeader.setVisibility(View.GONE);
				btnLoginByQQ.setEnabled(true);
				btnLoginBySina.setEnabled(true);
				btnLoginByWeixin.setEnabled(true);
				
				// Any status other than 200, or a null map, only logs the status and leaves the
				// buttons enabled so the user can retry.
				if (status == 200 && info != null) {
					StringBuilder sb = new StringBuilder();
					Set<String> keys = info.keySet();
					for (String key : keys) {
						sb.append(key + "=" + info.get(key).toString() + "\r\n");
					}
					Utility.println(sb.toString());
					
					UserInfo userInfo = new UserInfo();

					// 用户身份
					if (info.containsKey("uid")) {
						userInfo.UserName = info.get("uid").toString();
						
					} else if (info.containsKey("unionid")) {
						userInfo.UserName = info.get("unionid").toString();
					}
					
					// 用户昵称
					if (info.containsKey("screen_name")) {
						userInfo.UserNick = info.get("screen_name").toString();
					} else if(info.containsKey("nickname")) {
						userInfo.UserNick = info.get("nickname").toString();
					}
					
					// 头像地址
					if (info.containsKey("profile_image_url")) {
						userInfo.UserIcon = info.get("profile_image_url").toString();
					} else if(info.containsKey("headimgurl")) {
						userInfo.UserIcon = info.get("headimgurl").toString();
					}
					
					// QZONE maps to "qq", SINA to "sina", and every other platform, which from
					// onClick can only be WEIXIN, to "weixin".
					if (platform.equals(SHARE_MEDIA.QZONE)) {
						userInfo.Platform = "qq";
						
					} else if (platform.equals(SHARE_MEDIA.SINA)) {
						userInfo.Platform = "sina";
						
					} else {
						userInfo.Platform = "weixin";
						
					}
					
					postUserInfo(userInfo);
					
				} else {
					Log.e("APP", "发生错误：" + status);
				}
			}
		});
		Utility.println("getPlatformInfo.finish");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancelling a running login request keeps its result from being applied after the
		// activity is gone.
		if (taskSubmitLogin != null && taskSubmitLogin.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskSubmitLogin.cancel(true);
		}
	}

	
	/**
	 * Holds the latest login request so a new submission and onDestroy can cancel one still
	 * running.
	 */
	private AsyncTaskRequestAPI taskSubmitLogin;
	private void postUserInfo(final UserInfo user) {
		progHeader.setVisibility(View.VISIBLE);
		btnLoginByQQ.setEnabled(false);
		btnLoginBySina.setEnabled(false);
		btnLoginByWeixin.setEnabled(false);

		// Only one login request runs at a time: a still running one is cancelled before the new
		// task replaces it.
		if (taskSubmitLogin != null && taskSubmitLogin.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskSubmitLogin.cancel(true);
		}

		taskSubmitLogin = new AsyncTaskRequestAPI(getApplicationContext());
		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/login";
		request.addArgument("userName", user.UserName);
		request.addArgument("platform", user.Platform);
		request.addArgument("userNick", user.UserNick);
		request.addArgument("userIcon", user.UserIcon);
		// HomeUrl and Gender are never assigned in this class, so they carry whatever a new
		// UserInfo holds.
		request.addArgument("homeUrl", user.HomeUrl);
		request.addArgument("gender", user.Gender);

		taskSubmitLogin.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
            @Override
            public void OnPostExecute(ResponsePacket response) {
            	if(LoginActivity.this.isFinishing())return;
				progHeader.setVisibility(View.GONE);
				btnLoginByQQ.setEnabled(true);
				btnLoginBySina.setEnabled(true);
				btnLoginByWeixin.setEnabled(true);
				
                // Three outcomes: an error shows its message, a body beginning with "{" is parsed
                // as the logged-in user, and any other body is treated as a network error.
                if (response.Error != null) {
                	Utility.showToast(getApplicationContext(), response.Error.Message, Toast.LENGTH_LONG);
                	
                } else if (response.ResponseHTML.startsWith("{")) {
					UserInfo user = UserInfo.parseJson(response.ResponseHTML);
					if (user.UserId == null) {
						user.UserId = 8; 
					}
					// An empty or missing platform in the reply falls back to "qq".
					if (user.Platform == null || user.Platform.length() <= 0) {
						user.Platform = "qq";
					}
					// Order: the ticket is stored, favorites are requested by UserId, the push
					// service is resumed and the current user id is set, and only then is the user
					// returned to the caller.
					MyApp.setTicket(user);
					MyApp.requestFavorite(user.UserId);
					
					// 开启极光推送服务
					MyApp.resumeJPushService(getApplicationContext());
					
			    	// 设置当前用户标识
			    	DevInit.setCurrentUserID(user.UserId.toString());
					Intent intent = new Intent();
					// The caller receives the parsed UserInfo under the "UserInfo" extra with
					// RESULT_OK; this putExtra call compiles only because UserInfo is Serializable
					// or Parcelable.
					intent.putExtra("UserInfo", user);
					setResult(RESULT_OK, intent);
					finish();

				} else {
					Utility.showToast(getApplicationContext(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
				}
            }
		});
		taskSubmitLogin.executeExt(request);
	}

	
	  /** 
	    * SSO授权结果回调
	    * */
	 @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 	// SSO flows return through this callback; the extras are only logged, then the intent
		 	// is passed unchanged to the SSO handler registered for requestCode.
		 	super.onActivityResult(requestCode, resultCode, data);
		 	
		 	Log.d("APP", "#### ssoHandler.authorizeCallBack");
		 	
		 	// result stays the text "null" unless the extras hold at least one key; an exception
		 	// from a missing intent or bundle is swallowed so the forwarding below still runs.
		 	String result = "null"; 
		 	try {
			 	Bundle bundle = data.getExtras();
				Set<String> keySet = bundle.keySet();
				if(keySet.size() > 0) {
					result = "result size:" + keySet.size();
				}
				
				for (String key : keySet) {
					Log.d("APP", "Result:" + key);
				}
				
		 	} catch(Exception e) {}
		 	
		 	Log.d("APP", "onActivityResult   " + requestCode + "   " + resultCode + "   " + result);
		 	// 用来执行登录/分享的结果回调。
		 	UMSocialService umController = UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);
		 	UMSsoHandler ssoHandler = umController.getConfig().getSsoHandler(requestCode);
		 	// When no handler is found for requestCode, the result is not forwarded.
		 	if (ssoHandler != null) {
		 		ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		 		Log.d("APP", "#### ssoHandler.authorizeCallBack");
		 	}
	 }

}
