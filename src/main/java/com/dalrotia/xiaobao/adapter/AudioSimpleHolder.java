/*
 * Holds the playback controls of one audio row; AudioPlayHelper fills it and reads it when binding
 * or redrawing that row.
 */
package com.dalrotia.xiaobao.adapter;

import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AudioSimpleHolder {
	public Button btnPlay;
	public TextView labDuration;
	public ProgressBar progPlaying;
	public TextView labPlays;
	public Button btnPause;
	public RelativeLayout pnlPrePlay;

}
