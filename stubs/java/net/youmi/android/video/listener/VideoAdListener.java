// Stand-in for the Youmi video ad SDK: the events of a video ad being shown.
package net.youmi.android.video.listener;

public interface VideoAdListener {
	void onVideoPlayFail();

	void onVideoPlayComplete();

	void onVideoPlayInterrupt();

	void onDownloadComplete(String id);

	void onNewApkDownloadStart();

	void onVideoLoadComplete();

	void onVideoCallback(boolean completeEffect);
}
