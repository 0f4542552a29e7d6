/*
 * Answers connectivity questions from the network that ConnectivityManager reports as active. Each
 * public method looks it up again through getActiveNetwork, so the result reflects the moment of
 * the call. A missing service or no active network counts as not connected.
 */
package com.dalrotia.xiaobao.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态
 */
public class NetworkUtil {

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean usingWifi(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * "WIFI", the mobile network's sub type (for example "LTE"), or "NONE" when not connected.
	 */
	public static String getNetworkTypeName(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		if (info == null || !info.isConnected()) {
			return "NONE";
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "WIFI";
		}
		// On a non-Wi-Fi connection the subtype name is preferred, and the type name is used when
		// the subtype is null or empty.
		String subtype = info.getSubtypeName();
		if (subtype != null && subtype.length() > 0) {
			return subtype;
		}
		return info.getTypeName();
	}
}
