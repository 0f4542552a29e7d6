// Stand-in for the JPush SDK: no push server; the alias is kept so a test can read it.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.EXTRA.REGISTRATION_ID";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	private static volatile String alias;

	public static void init(Context context) {
	}

	public static void setDebugMode(boolean debug) {
	}

	public static void resumePush(Context context) {
	}

	public static void stopPush(Context context) {
	}

	public static void setAlias(Context context, String alias) {
		JPushInterface.alias = alias;
	}

	/** Test hook: the alias last set, or null. */
	public static String getAlias() {
		return alias;
	}
}
