/*
 * Audio row views: the text row fields, a picture panel and nested playback controls.
 */
package com.dalrotia.xiaobao.adapter;

import android.widget.ImageView;
import android.widget.RelativeLayout;

public class AudioItemHolder extends TextItemHolder {
	public RelativeLayout pnlPic;
	public ImageView imgPic;

	public AudioSimpleHolder audioHolder;
}
