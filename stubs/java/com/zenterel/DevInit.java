// Stand-in for the zenterel app-wall ad SDK: no ad server, so the app list is empty and downloads earn nothing.
package com.zenterel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class DevInit {

	public static void initGoogleContext(Context context, String appId, String channel) {
	}

	public static void setCurrentUserID(String userId) {
	}

	public static void setCustomService(String className) {
	}

	public static void getList(Context context, int pageIndex, int pageSize, final GetAdListListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.getAdListSucceeded(new ArrayList());
			}
		});
	}

	public static void download(Context context, final String appName, AdType type, final OAPListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.aPF("no download for " + appName);
			}
		});
	}
}
