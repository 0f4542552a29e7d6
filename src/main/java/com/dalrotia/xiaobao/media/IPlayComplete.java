/*
 * The single callback AudioPlayer implements when its playback worker finishes.
 */
package com.dalrotia.xiaobao.media;

public interface IPlayComplete {
	public void onPlayComplete();
}
