/*
 * Shows a confirmation dialog that can present an ad's icon, banner, name and intro above an HTML
 * message with OK and cancel buttons. The content view is inflated in onCreate, after which
 * initView fills and wires the views once. For GDT ads, it looks up the matching native ad in the
 * app-wide list and reports its exposure on the ad body panel. Clicking OK or the ad body runs the
 * OK listener, cancel runs the cancel listener, and every path then dismisses.
 */
package com.dalrotia.xiaobao.Fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qq.e.gdtnativead.GDTNativeAdDataRef;
import com.umeng.analytics.MobclickAgent;
import com.dalrotia.xiaobao.MyApp;
import com.dalrotia.xiaobao.R;
import com.dalrotia.xiaobao.entity.AdItem;

public class AdConfirmDialog  extends Dialog implements View.OnClickListener {
	
	private String message = null;
	private String btnOkText = null;
	private int layout = 0;
	private String btnCancelText = null;
	private View.OnClickListener onOKClicked;
    private View.OnClickListener onCancelClicked;
    private Button btnOK;
    private Button btnCancel;
    private ImageView imgAdIcon;
    private ImageView imgAdPic;
    private TextView  labAdName;
    private LinearLayout pnlAdBody;
    private AdItem ad;
    
    /**
     * Leaves ad null, so no ad views are filled. A positive layout id replaces the default layout
     * and also decides whether cancel is logged as a refused login.
     */
    public AdConfirmDialog(Context context, String message,
                        View.OnClickListener onOKClicked, View.OnClickListener onCancelClicked,int theme,int layout) {
        super(context, theme);
        this.message = message;
        this.onOKClicked = onOKClicked;
        this.onCancelClicked = onCancelClicked;
        this.layout = layout;
    }
	
	/**
	 * Leaves layout at 0, so onCreate uses the default ad-confirm layout and cancel never logs the
	 * refused-login event.
	 */
	public AdConfirmDialog(final Context context, String message,
            final View.OnClickListener onOKClicked, final View.OnClickListener onCancelClicked,int theme,final AdItem ad) {
		super(context, theme);
		this.message = message;
		this.onOKClicked = onOKClicked;
		this.onCancelClicked = onCancelClicked;
		this.ad = ad;
	}
	
	public String getBtnOkText() {
		return btnOkText;
	}

	/**
	 * Only takes effect if set before onCreate runs, because initView reads it once; null keeps
	 * the layout's own button text.
	 */
	public void setBtnOkText(String btnOkText) {
		this.btnOkText = btnOkText;
	}

	public String getBtnCancelText() {
		return btnCancelText;
	}

	/**
	 * Like the OK text, this must be set before the dialog is created; null keeps the layout's
	 * text.
	 */
	public void setBtnCancelText(String btnCancelText) {
		this.btnCancelText = btnCancelText;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Zero or a negative id falls back to the default layout.
        if(layout>0) setContentView(layout); 
        else setContentView(R.layout.dialog_ad_confirm);
        initView();
    }
	
	private void initView()
	{
		ImageView imgAdIcon = (ImageView)this.findViewById(R.id.imgAdIcon);
		ImageView imgAdPic = (ImageView)this.findViewById(R.id.imgAdPic);
		TextView labAdName = (TextView)this.findViewById(R.id.labAdName);
		TextView labAdContent = (TextView)this.findViewById(R.id.labAdContent);
		ImageView imgClose = (ImageView)this.findViewById(R.id.imgClose);
		imgClose.setOnClickListener(this);
		
		if(ad!=null){
			ImageLoader.getInstance().displayImage(ad.Icon, imgAdIcon,MyApp.userIconOptions);
			ImageLoader.getInstance().displayImage(ad.Banner, imgAdPic,MyApp.userIconOptions);
			labAdName.setText(ad.Name);
			labAdContent.setText(ad.Intro);
		}
		
		if(ad!=null && "GDT".equals(ad.Platform)){
			ImageView imageIcGDT = (ImageView)this.findViewById(R.id.imageIcGDT);
			imageIcGDT.setVisibility(View.VISIBLE);
			LinearLayout pnlAdBody = (LinearLayout)this.findViewById(R.id.pnlAdBody);
			// Finds the native ad whose title equals this ad's name; exposure is reported only
			// when a match exists.
			GDTNativeAdDataRef ad = this.getGDTAdByName(this.ad.Name);
			if(ad!=null) ad.onExposured(pnlAdBody);
		}
		
		LinearLayout pnlAdBody = (LinearLayout)this.findViewById(R.id.pnlAdBody);
		pnlAdBody.setOnClickListener(this);
		
		TextView labMessage = (TextView)this.findViewById(R.id.labMessage);
		// The message is parsed as HTML markup; a null message keeps whatever text the layout
		// defines.
		if(message!=null) labMessage.setText(Html.fromHtml(message));
		btnOK = (Button)this.findViewById(R.id.btnOK);
		btnOK.setOnClickListener(this);
		if(btnOkText!=null)btnOK.setText(btnOkText);
		btnCancel = (Button)this.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		if(btnCancelText!=null) btnCancel.setText(btnCancelText);
	}
	
	/**
	 * Scans the shared list in order and returns the first ad whose title matches; it returns null
	 * when the list is null or nothing matches.
	 */
	private GDTNativeAdDataRef getGDTAdByName(String name){
		if(MyApp.gdtNativeAds!=null){
			for(GDTNativeAdDataRef ad:MyApp.gdtNativeAds){
				if(ad.getTitle().equals(name)) return ad;
			}
		}
		return null;
	}

	@Override
	public void onClick(View v) {
		// The OK button and the ad body panel share the OK path, so tapping the ad counts as
		// confirming; the listener runs before the dismiss.
		if(v==btnOK||v.getId()==R.id.pnlAdBody){
			if(onOKClicked!=null){
				onOKClicked.onClick(v);
			}
			this.dismiss();
		}
		else if(v==btnCancel){
			if(onCancelClicked!=null){
				onCancelClicked.onClick(v);
			}
			if(layout==R.layout.dialog_alert_login){
				MobclickAgent.onEvent(this.getContext(),"RefuseLogin");
			}
			this.dismiss();
		}
		else if(v.getId()==R.id.imgClose){
			this.dismiss();
		}
	}
}
