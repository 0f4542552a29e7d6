/*
 * Builds one ad tile as a RelativeLayout: an image filled by ImageLoader2 from the bound ViewData,
 * a download button with pressed and normal backgrounds and a label centred over it, and an
 * invisible spacer below. setViewMargin must run before setViewData, because setViewData reads the
 * margin fields when it builds layout params; Data.loadAdViews keeps that order. Image clicks go
 * to AdClickListener and button clicks to ButtonClickListener, and both receive this view and the
 * same ViewData.
 */
package com.norvatra;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;

public class AdView extends RelativeLayout{
	boolean bound;
	ViewData viewData;
	Context context;
	
	/**
	 * Fixed ids let the BELOW rules point at the image and at the button container; each AdView
	 * gives its own children these same two ids.
	 */
	private static int adImageId = 4685262;
	private static int adLayoutId = 4685263;
	
	private RelativeLayout.LayoutParams imageParams;
	
	private RelativeLayout.LayoutParams textParams;
	
	Drawable normalDrawable;
	Drawable pressDrawable;
	Bitmap normalBitmap;
	Bitmap pressBitmap;
	
	/**
	 * Margins in dp, converted to px in setViewData; they stay 0 unless setViewMargin was called
	 * first.
	 */
	private int topMargin;
	private int leftMargin;
	private int rightMargin;
	private int bottomMargin;
	
	public AdView(Context context) {
		super(context);
		this.context = context;
	}
	
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public AdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
	
	/**
	 * A StateListDrawable uses the first state set that matches, so the pressed-and-enabled entry
	 * must come before the empty set, which matches every state. Both drawables are null until
	 * setViewData has read the assets.
	 */
	public StateListDrawable setBg(){
		StateListDrawable sld = new StateListDrawable();
		sld.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, pressDrawable);
		sld.addState(new int[]{}, normalDrawable);
		return sld;
	}

	/**
	 * Each call appends a fresh set of children, so a view is meant to be bound once; it returns
	 * this for chaining.
	 */
	public AdView setViewData(ViewData vd, ImageLoader2 imageLoader) {
		bound = true;
		this.viewData = vd;
		AdImageView iv = new AdImageView(this, context);
		imageParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		imageParams.addRule(CENTER_HORIZONTAL);
		imageParams.topMargin = HashUtil.dpToPx(context, topMargin);
		imageParams.leftMargin = HashUtil.dpToPx(context, leftMargin);
		imageParams.rightMargin = HashUtil.dpToPx(context, rightMargin);
		// The extra 10 is added after dp conversion, so it is raw pixels.
		imageParams.bottomMargin = HashUtil.dpToPx(context, bottomMargin)+10;
		iv.setId(adImageId);
		iv.setLayoutParams(imageParams);
		iv.setAdjustViewBounds(true);
		imageLoader.display(vd, iv, context, true);
		
		// If either asset fails to open, the IOException is dropped and the drawables not yet
		// assigned keep their earlier value (null on the first call).
		try {
			normalBitmap = BitmapFactory.decodeStream(context.getAssets().open("download_normal.png"));
			normalDrawable = new BitmapDrawable(normalBitmap);
			pressBitmap = BitmapFactory.decodeStream(context.getAssets().open("download_press.png"));
			pressDrawable = new BitmapDrawable(pressBitmap);
		} catch (IOException e) {
		}
		
		iv.setOnClickListener(new AdClickListener(this, vd));
		
		RelativeLayout ll = new RelativeLayout(context);
		android.widget.RelativeLayout.LayoutParams llParams = new android.widget.RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		llParams.addRule(RelativeLayout.BELOW, adImageId);
		llParams.addRule(CENTER_HORIZONTAL);
		ll.setId(adLayoutId);
		ll.setClickable(true);
		ll.setFocusable(true);
		ll.setLayoutParams(llParams);
		addView(ll);
		
		ImageView downloadIv = new ImageView(context);
		// 80x30 dp button; the TextView is centred in the same container, so the label sits on top
		// of the button image.
		LayoutParams ivParams = new LayoutParams(HashUtil.dpToPx(context, 80.0F), HashUtil.dpToPx(context, 30.0F));
		ivParams.addRule(CENTER_IN_PARENT);
		downloadIv.setLayoutParams(ivParams);
		downloadIv.setClickable(true);
		downloadIv.setFocusable(true);
		downloadIv.setBackgroundDrawable(setBg());
		ll.addView(downloadIv);
		
		TextView tv = new TextView(context);
		textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textParams.addRule(CENTER_IN_PARENT);
		tv.setLayoutParams(textParams);
		tv.setText("下载");
		tv.setTextColor(Color.parseColor("#526c90"));
		tv.setTextSize(16);
		ll.addView(tv);
		
		View viewLine = new View(context);
		// Spacer height is bottomMargin in dp; an INVISIBLE view still takes space, so the default
		// 10 dp adds a gap under the button.
		LayoutParams vlParams = new LayoutParams(LayoutParams.MATCH_PARENT, HashUtil.dpToPx(context, bottomMargin));
		vlParams.addRule(RelativeLayout.BELOW, adLayoutId);
		viewLine.setLayoutParams(vlParams);
		viewLine.setVisibility(INVISIBLE);
		addView(viewLine);
		
		downloadIv.setOnClickListener(new ButtonClickListener(this, vd));
		
		// The image is added last, so it draws above its siblings; the BELOW rules need only its
		// id, not its child position.
		addView(iv);
		this.setClickable(true);
		return this;
	}
	
	
	/**
	 * Reads indexes 0 to 3 as top, left, right, bottom; a shorter array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setViewMargin(int[] margins) {
		topMargin = margins[0];
		leftMargin = margins[1];
		rightMargin = margins[2];
		bottomMargin = margins[3];
	}
}
