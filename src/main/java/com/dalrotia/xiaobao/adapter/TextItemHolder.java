/*
 * Views shared by every article row: author info, date, content, location and action buttons. The
 * picture and my-post holders extend it.
 */
package com.dalrotia.xiaobao.adapter;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TextItemHolder {
	public RelativeLayout pnlBody;
	public ImageView imgIcon;
	public ImageView labLevel;
	public TextView labName;
	public TextView labCity;
	public TextView labDistance;
	public ImageView imgVipLevel;
	public ImageView imgVipLevelYear;
	public TextView labDate;
	public TextView labContent;
	public LinearLayout pnlLocation;
	public CheckBox chkFavorite;
	public Button btnShare;
	/**
	 * May be null when a layout has no delete button. MyPostAdapter checks for that before
	 * attaching its listener.
	 */
	public Button btnDelete;
	public Button btnComment;
	public LinearLayout btnMessage;
	public Button btnGood;
}
