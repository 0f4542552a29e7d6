package com.dalrotia.xiaobao.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Places where third-party ad SDKs (banners, interstitials, app walls) would be shown. None is
 * built in: a banner's container is left empty and hidden, and the other calls do nothing.
 */
public class AdUtils {

	/**
	 * The container is emptied and set to GONE so it takes no space in the layout. A null
	 * container is ignored.
	 */
	private static void hideBanner(ViewGroup container) {
		if (container != null) {
			container.removeAllViews();
			container.setVisibility(View.GONE);
		}
	}

	public static void showGDTBannerAd(Activity activity, ViewGroup container, String posId) {
		hideBanner(container);
	}

	public static void showWDJBannerAd(Activity activity, ViewGroup container, String posId) {
		hideBanner(container);
	}

	public static void showBaiduBannerAd(Activity activity, ViewGroup container, String posId) {
		hideBanner(container);
	}

	/**
	 * The interstitial and app-wall calls below do nothing.
	 */
	public static void showGdtInterstitialAd(Activity activity, String posId) {
	}

	public static void showWdjInterteristal(Activity activity, String posId) {
	}

	public static void showBaiduInterteristal(Activity activity, String posId) {
	}

	public static void showGDTAPPWall(Activity activity) {
	}

	public static void showWDJAPPWall(Activity activity) {
	}
}
