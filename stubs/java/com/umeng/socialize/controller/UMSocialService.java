// Stand-in for the Umeng social SDK: shares always succeed locally and are recorded; sign-in answers the account a test set up.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.sso.UMWXHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UMSocialService {

	/** The status a platform answers for a completed share or user-info request. */
	private static final int OK = 200;
	/** The status of a user-info request when no account has signed in. */
	private static final int NOT_AUTHORIZED = 401;

	// the account the user will pick at the next sign-in (null uid: the user cancels)
	private static String nextUid, nextScreenName, nextAvatarUrl;
	// the account of the last sign-in that completed
	private static String uid, screenName, avatarUrl;

	private static String lastSharedText, lastSharedTargetUrl;

	private final SocializeEntity entity;
	private final Config config = new Config();
	private final List<SocializeListeners.SnsPostListener> listeners = new ArrayList<SocializeListeners.SnsPostListener>();

	private String shareContent;
	private String appWebSite;

	UMSocialService(String descriptor) {
		entity = new SocializeEntity(descriptor);
	}

	public Config getConfig() {
		return config;
	}

	public void setShareContent(String content) {
		this.shareContent = content;
	}

	/**
	 * The image is dropped, unlike Umeng, which shares it with the text.
	 */
	public void setShareMedia(UMImage image) {
	}

	/**
	 * The platform is ignored, so one url serves every platform, unlike Umeng, which keeps it per
	 * platform.
	 */
	public void setAppWebSite(SHARE_MEDIA platform, String url) {
		this.appWebSite = url;
	}

	public synchronized void registerListener(SocializeListeners.SnsPostListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public synchronized void unregisterListener(SocializeListeners.SnsPostListener listener) {
		listeners.remove(listener);
	}

	public void directShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
		share(platform, listener);
	}

	/** Shares the current content to WeChat, reporting to the registered listeners only. */
	public void openShare(Activity activity, boolean forceShowUI) {
		share(SHARE_MEDIA.WEIXIN, null);
	}

	private void share(final SHARE_MEDIA platform, final SocializeListeners.SnsPostListener listener) {
		synchronized (UMSocialService.class) {
			lastSharedText = shareContent;
			lastSharedTargetUrl = appWebSite;
		}
		final List<SocializeListeners.SnsPostListener> targets = new ArrayList<SocializeListeners.SnsPostListener>();
		if (listener != null) {
			targets.add(listener);
		}
		synchronized (this) {
			targets.addAll(listeners);
		}
		onMainThread(new Runnable() {
			@Override
			public void run() {
				for (SocializeListeners.SnsPostListener l : targets) {
					l.onStart();
					l.onComplete(platform, OK, entity);
				}
			}
		});
	}

	public void doOauthVerify(Context context, final SHARE_MEDIA platform, final SocializeListeners.UMAuthListener listener) {
		final String pickedUid;
		synchronized (UMSocialService.class) {
			pickedUid = nextUid;
			if (pickedUid != null) {
				uid = nextUid;
				screenName = nextScreenName;
				avatarUrl = nextAvatarUrl;
			}
			nextUid = nextScreenName = nextAvatarUrl = null;
		}
		onMainThread(new Runnable() {
			@Override
			public void run() {
				listener.onStart(platform);
				if (pickedUid == null) {
					listener.onCancel(platform);
				} else {
					Bundle value = new Bundle();
					value.putString("uid", pickedUid);
					listener.onComplete(value, platform);
				}
			}
		});
	}

	public void getPlatformInfo(Context context, SHARE_MEDIA platform, final SocializeListeners.UMDataListener listener) {
		final Map<String, Object> info;
		synchronized (UMSocialService.class) {
			if (uid == null) {
				info = null;
			} else {
				info = new HashMap<String, Object>();
				info.put("uid", uid);
				if (screenName != null) {
					info.put("screen_name", screenName);
				}
				if (avatarUrl != null) {
					info.put("profile_image_url", avatarUrl);
				}
			}
		}
		onMainThread(new Runnable() {
			@Override
			public void run() {
				listener.onStart();
				listener.onComplete(info == null ? NOT_AUTHORIZED : OK, info);
			}
		});
	}

	private static void onMainThread(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	/**
	 * Test hook: the account the user picks at the next sign-in (doOauthVerify). A null uid, or
	 * no call at all, makes that sign-in answer onCancel. Applies to one sign-in.
	 */
	public static synchronized void setNextSignIn(String uid, String screenName, String avatarUrl) {
		nextUid = uid;
		nextScreenName = screenName;
		nextAvatarUrl = avatarUrl;
	}

	/** Test hook: the text of the last share. */
	public static synchronized String getLastSharedText() {
		return lastSharedText;
	}

	/** Test hook: the web site url set for the last share. */
	public static synchronized String getLastSharedTargetUrl() {
		return lastSharedTargetUrl;
	}

	/** The service's platform settings. */
	public static class Config {

		public void setSsoHandler(UMSsoHandler handler) {
		}

		/** No handler here starts an activity for a result, so none answers a request code. */
		public UMSsoHandler getSsoHandler(int requestCode) {
			return null;
		}

		public UMWXHandler supportWXCirclePlatform(Context context, String appId, String contentUrl) {
			return new UMWXHandler(context, appId, contentUrl);
		}
	}
}
