/*
 * Adds picture, gif and length-label views to the text row holder for posts that carry images.
 */
package com.dalrotia.xiaobao.adapter;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pl.droidsonroids.gif.GifImageView;

public class PicItemHolder extends TextItemHolder {
	public RelativeLayout pnlPic;
	public ImageView imgPic;
	public ImageView imgGif;
	public GifImageView gifView;
	public TextView labLengthy;
}
