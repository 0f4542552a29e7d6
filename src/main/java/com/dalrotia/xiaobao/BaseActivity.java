/*
 * Shared lifecycle for the plain activities. The night theme is applied at creation, the
 * GrabGoldUtility instance is set up on each resume and told before each pause, and the image
 * loader's memory cache is cleared on destroy.
 */
package com.dalrotia.xiaobao;

import android.app.Activity;
import android.os.Bundle;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalrotia.xiaobao.util.GrabGoldUtility;

/**
 * Base of the plain (non-fragment) activities: the same hooks as BaseFragmentActivity.
 */
public class BaseActivity extends Activity {

	private GrabGoldUtility utility;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置主题
		if (MyApp.isNightMode()) {
			// Set right after super.onCreate and before subclasses call setContentView, so the
			// inflated views pick up the theme.
			this.setTheme(R.style.NightTheme);
		}
	}

	@Override
	protected void onDestroy() {
		ImageLoader.getInstance().clearMemoryCache();
		super.onDestroy();
		System.gc();
	}

	@Override
	protected void onResume() {
		utility = GrabGoldUtility.getInstance(this);
		utility.initGrabGold();
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (utility != null) {
			utility.doBeforePause();
		}
		super.onPause();
	}
}
