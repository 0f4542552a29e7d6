/*
 * Row views for a user's own post: picture views plus the audit bar, audit labels and an audio
 * control holder.
 */
package com.dalrotia.xiaobao.adapter;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MyPostItemHolder extends PicItemHolder {

	public LinearLayout pnlButtomBar;
	public ImageView imgIsPass;
	public TextView labNoAudit;
	public TextView labAuditing;
	public AudioSimpleHolder audioHolder;
}
