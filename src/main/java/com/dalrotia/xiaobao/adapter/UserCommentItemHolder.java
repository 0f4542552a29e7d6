/*
 * Comment row views: picture fields plus smiley, face image, comment text, audio controls and a
 * like button.
 */
package com.dalrotia.xiaobao.adapter;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class UserCommentItemHolder extends PicItemHolder {

	ImageView imgSmilies;
	RelativeLayout pnlFace;
	ImageView imgFace;
	TextView labComment;
	public AudioSimpleHolder audioHolder;
	Button btnGoodComment;

}
