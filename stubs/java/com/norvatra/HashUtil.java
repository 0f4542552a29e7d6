// Stand-in for the norvatra native-ad SDK: its local key/value store and a dp conversion.
package com.norvatra;

import android.content.Context;
import android.content.SharedPreferences;

public class HashUtil {

	static final String PREFS = "norvatra";

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String key) {
		return getString(context, key, null);
	}

	public static String getString(Context context, String key, String def) {
		return prefs(context).getString(key, def);
	}

	public static int dpToPx(Context context, float dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
