// Stand-in for the Youmi video ad SDK: the result of a video ad request.
package net.youmi.android.video.listener;

public interface VideoAdRequestListener {
	void onRequestSucceed();

	void onRequestFail(int errorCode);
}
