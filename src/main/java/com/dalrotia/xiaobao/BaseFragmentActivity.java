/*
 * Base for fragment-hosting screens that applies the night theme when MyApp reports night mode. It
 * also sets up a GrabGoldUtility on each resume and calls its pause hook before pausing.
 */
package com.dalrotia.xiaobao;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalrotia.xiaobao.util.GrabGoldUtility;

public class BaseFragmentActivity extends FragmentActivity {

	// 主题
	protected boolean nightTheme = false;
	private GrabGoldUtility utility;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置主题
		if (MyApp.isNightMode()) {
			this.setTheme(R.style.NightTheme);
			nightTheme = true;
		}
	}

	@Override
	protected void onDestroy() {
		// run the gc
		ImageLoader.getInstance().clearMemoryCache();
		for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
			getSupportFragmentManager().getBackStackEntryAt(i);
		}
		super.onDestroy();
		System.gc();
	}
	
	@Override
	protected void onResume() {
		// The instance is fetched again on every resume; onPause checks for null in case no resume
		// has happened.
		utility = GrabGoldUtility.getInstance(this);
		utility.initGrabGold();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		if(utility != null) {
			utility.doBeforePause();
		}
		super.onPause();
	}
}
