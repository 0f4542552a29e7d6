/*
 * Views for one recommended subject item, plus the Subject it currently shows, kept with the
 * views.
 */
package com.dalrotia.xiaobao.adapter;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrotia.xiaobao.entity.Subject;

public class SubjectRecommendItemHolder {
	public ImageView imgIcon;
	public TextView labName;
	public TextView labMember;
	public TextView labStateOpen;
	public ImageView labLevel;
	public Button joinNow;
	public Subject subject;
}
