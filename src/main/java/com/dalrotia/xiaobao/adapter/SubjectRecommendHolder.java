/*
 * Row views for a subject recommendation row: icon, name, open state, level, a join button and a
 * bottom block.
 */
package com.dalrotia.xiaobao.adapter;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SubjectRecommendHolder {
	public LinearLayout pnlBottomBlock;
	public ImageView imgIcon;
	public TextView labName;
	public TextView labStateOpen;
	public ImageView labLevel;
	public Button joinNow;
}
