// Stand-in for the Youmi ad SDK: initialisation does nothing (no ad server).
package net.youmi.android;

import android.content.Context;

public class AdManager {

	private static final AdManager instance = new AdManager();

	public static AdManager getInstance(Context context) {
		return instance;
	}

	public void init(String appId, String appSecret) {
	}
}
