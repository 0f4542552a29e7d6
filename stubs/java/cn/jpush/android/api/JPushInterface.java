// Stand-in for the JPush SDK: no push server; a push arrives as the broadcast JPushReceiver reads.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.EXTRA.REGISTRATION_ID";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	/**
	 * Starts no push service, unlike JPush.
	 */
	public static void init(Context context) {
	}

	public static void resumePush(Context context) {
	}

	public static void setAlias(Context context, String alias) {
	}
}
