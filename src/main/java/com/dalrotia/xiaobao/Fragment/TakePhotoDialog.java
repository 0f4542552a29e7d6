/*
 * Shows a two-button dialog that lets the user choose the camera or the gallery as an image
 * source. The caller passes one listener per choice and a theme. onCreate inflates
 * dialog_take_photo, and initView wires both buttons to onClick, which runs the matching listener
 * when one was given and then dismisses the dialog either way.
 */
package com.dalrotia.xiaobao.Fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalrotia.xiaobao.PostArticleActivity;
import com.dalrotia.xiaobao.R;

public class TakePhotoDialog extends Dialog implements View.OnClickListener {
	private Context context;
	private View.OnClickListener onFromCameraClicked;
	private View.OnClickListener onFromGalleryClicked;

	public TakePhotoDialog(Context context,
			View.OnClickListener onFromCameraClicked,
			View.OnClickListener onFromGalleryClicked, int theme) {
		super(context, theme);
		this.context = context;
		this.onFromCameraClicked = onFromCameraClicked;
		this.onFromGalleryClicked = onFromGalleryClicked;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_take_photo);
		initView();
	}

	private void initView() {
		Button btnFromCamera = (Button) findViewById(R.id.btnFromCamera);
		btnFromCamera.setOnClickListener(this);
		Button btnFromGallery = (Button) findViewById(R.id.btnFromGallery);
		btnFromGallery.setOnClickListener(this);
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		// The title is replaced with fixed text only when the dialog is opened from
		// PostArticleActivity.
		if (context instanceof PostArticleActivity) {
			tv_title.setText("请选择图片");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnFromCamera:
			if (onFromCameraClicked != null)
				onFromCameraClicked.onClick(null);
			dismiss();
			break;
		case R.id.btnFromGallery:
			if (onFromGalleryClicked != null)
				onFromGalleryClicked.onClick(null);
			dismiss();
			break;
		}
	}
}
