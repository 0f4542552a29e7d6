// Stand-in for the GDT ad SDK: the events of a splash ad.
package com.qq.e.splash;

public interface SplashAdListener {
	void onAdPresent();

	void onAdFailed(int errCode);

	void onAdDismissed();
}
