// Stand-in for the Youmi video ad SDK: no ad server, so requests fail and no video plays (no reward).
package net.youmi.android.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import net.youmi.android.video.listener.VideoAdListener;
import net.youmi.android.video.listener.VideoAdRequestListener;

public class VideoAdManager {

	/** The error a request reports when no ad is available. */
	private static final int NO_AD = -1;

	private static final VideoAdManager instance = new VideoAdManager();

	private final VideoAdSetting setting = new VideoAdSetting();

	public static VideoAdManager getInstance(Context context) {
		return instance;
	}

	public VideoAdSetting getVideoAdSetting() {
		return setting;
	}

	public void requestVideoAd(final VideoAdRequestListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestFail(NO_AD);
			}
		});
	}

	public void showVideo(Context context, final VideoAdListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onVideoPlayFail();
			}
		});
	}

	public void onDestroy() {
	}

	/** The video player's settings. */
	public static class VideoAdSetting {

		public void setInterruptsTips(String tips) {
		}
	}
}
