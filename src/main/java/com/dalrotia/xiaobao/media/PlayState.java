/*
 * Numeric playback state codes: idle, preparing, playing and paused.
 */
package com.dalrotia.xiaobao.media;

public interface PlayState {
	final static int MPS_IDLE = 0;
	final static int MPS_PREPARE = 1;
	final static int MPS_PLAYING = 2;
	final static int MPS_PAUSE = 3;
}
