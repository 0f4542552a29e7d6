// Stand-in for the Umeng analytics SDK: page and event calls do nothing; online config comes from an in-memory map.
package com.umeng.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MobclickAgent {

	private static final Map<String, String> configParams = new HashMap<String, String>();

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	/**
	 * Reports nothing, unlike Umeng, which records the event.
	 */
	public static void onEvent(Context context, String eventId) {
	}

	public static void updateOnlineConfig(Context context) {
	}

	/** The online value of key, or null when the config has no such key. */
	public static String getConfigParams(Context context, String key) {
		synchronized (configParams) {
			return configParams.get(key);
		}
	}

	/** Test hook: replaces the online config with params (empty by default). */
	public static void setConfigParams(Map<String, String> params) {
		synchronized (configParams) {
			configParams.clear();
			if (params != null) {
				configParams.putAll(params);
			}
		}
	}
}
