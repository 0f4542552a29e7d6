/*
 * Shows a free-lottery result dialog. The title gets a random number, the message gets the gift
 * name, and the gift picture is loaded from giftPic through the shared ImageLoader. Pressing OK
 * dismisses the dialog and then finishes the context, so that context must be an Activity.
 */
package com.dalrotia.xiaobao.Fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.dalrotia.xiaobao.MyApp;
import com.dalrotia.xiaobao.R;

import java.util.Random;

public class FreeLotteryDialog extends Dialog implements View.OnClickListener {

	private Context context;
	
	private String giftName;
	private String giftPic;
	
	private Button btnOK;
	
	public FreeLotteryDialog(Context context, String giftName, String giftPic, int theme) {
		super(context, theme);
		this.context = context;
		this.giftName = giftName;
		this.giftPic = giftPic;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_free_lottery);

		initView();
	}

	private void initView() {
		TextView labTitle = (TextView) findViewById(R.id.labTitle);
		Random rand = new Random();
		// nextInt(99) returns 0 to 98, so after the +1 the title shows a number from 1 to 99.
		int number = rand.nextInt(99);
		labTitle.setText(context.getString(R.string.gift_free_lottery_title, number + 1));

		TextView labMessage = (TextView) findViewById(R.id.labMessage);
		labMessage.setText(context.getString(R.string.gift_free_lottery_message, giftName));
		
		ImageView imgPic = (ImageView) findViewById(R.id.imgPic);
		// The picture is cached in memory and on disk and decoded as ARGB_8888 without scaling.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.ARGB_8888)
			.imageScaleType(ImageScaleType.NONE)
			.resetViewBeforeLoading(false)
			.considerExifParams(false)
			.build();		
		ImageLoader.getInstance().displayImage(giftPic, imgPic, options, MyApp.imageLoadingListener);
		
		btnOK = (Button) findViewById(R.id.btnOK);
		btnOK.setOnClickListener(this);
	}

	public void onClick(View v) {
		if(v == btnOK) {
			dismiss();
			
			((Activity) context).finish();
		}
	}


}
