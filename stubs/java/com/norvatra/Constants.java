// Stand-in for the norvatra native-ad SDK: the store keys and the app id/channel settings.
package com.norvatra;

import android.content.Context;

public class Constants {

	/** Store key of the cached ads JSON array. */
	public static String logKeyW = "ads_json";
	/** Manifest meta-data names that carry the channel, tried in this order. */
	public static String apiKeyPart = "NORVATRA_CHANNEL";
	public static String apiKeyPartAlt = "UMENG_CHANNEL";

	public static void setAppId(Context context, String appId) {
		HashUtil.prefs(context).edit().putString("app_id_s", appId).commit();
	}

	public static void setChannel(Context context, String channel) {
		HashUtil.prefs(context).edit().putString("channel_s", channel).commit();
	}
}
