// Stand-in for the GDT ad SDK: a splash ad that reports failure at once (no ad server).
package com.qq.e.splash;

import android.app.Activity;
import android.view.ViewGroup;

public class SplashAd {

	/** The error reported when no ad is available. */
	private static final int NO_AD = -1;

	public SplashAd(Activity activity, ViewGroup container, String appId, String posId, SplashAdListener listener) {
		if (listener != null) {
			listener.onAdFailed(NO_AD);
		}
	}
}
