// Stand-in for the norvatra native-ad SDK: online parameters as last stored on the device.
package com.norvatra;

import android.content.Context;

public class NetworkUtil2 {

	public static String getLocalParams(Context context, String key, String def) {
		if (context == null) {
			return def;
		}
		return HashUtil.getString(context, "param_" + key, def);
	}
}
