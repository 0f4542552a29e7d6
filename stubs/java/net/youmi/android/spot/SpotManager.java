// Stand-in for the Youmi ad SDK: splash spot ads load nothing (no ad server).
package net.youmi.android.spot;

import android.content.Context;

public class SpotManager {

	private static final SpotManager instance = new SpotManager();

	public static SpotManager getInstance(Context context) {
		return instance;
	}

	public void loadSplashSpotAds() {
	}
}
