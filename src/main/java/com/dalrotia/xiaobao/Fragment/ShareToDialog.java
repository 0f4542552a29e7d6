/*
 * Shows a dialog of share targets for one article and posts the article's summary and picture to
 * the chosen social platform or to an SMS draft. The full constructor stores the article data,
 * reads the "AppHome" online config value with a fixed fallback, and gets the shared social
 * service. onCreate binds every button to this dialog and shows either the SMS button or the QZone
 * button. onClick builds the text for the chosen platform and then calls postShare, which reports
 * the result through a toast and the optional listener.
 */
package com.dalrotia.xiaobao.Fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.UMWXHandler;
import com.dalrotia.xiaobao.R;
import com.dalrotia.xiaobao.util.Utility;

/**
 * 
 * 分享到
 * 
 */
public class ShareToDialog extends AlertDialog implements
        android.view.View.OnClickListener {

    private Button   btnWeixin;
    private Button   btnSina;
    private Button   btnQQWB;
    private Button   btnRenRen;
    private Button   btnSMS;
    private Button   btnQQZone;
    private Button   btnCancel;

    /**
     * articleId is only handed back to the listener, pic becomes the shared UMImage, and summary
     * is shortened in place by the Sina, Tencent and RenRen cases, so a shortened text carries
     * over to later clicks.
     */
    private Activity context;
    private int      articleId;
    private String   pic;
    private String   summary;
    private String   apphome;
    /**
     * Read only in onCreate, so it has to be set before the dialog is first shown to change which
     * button appears.
     */
    private boolean  showSMS = false;

    /**
     * May stay null; each call site checks it first.
     */
    private OnSharetoListener onSharetoListener = null;

    /**
     * Sets only the context, so articleId, pic, summary, apphome and umController keep their
     * defaults.
     */
    public ShareToDialog(Activity context) {
        super(context);

        this.context = context;
    }

    public ShareToDialog(Activity context, int articleId, String pic,
            String summary, OnSharetoListener onSharetoListener,
            boolean showSMS) {
        super(context);

        this.context = context;
        this.articleId = articleId;
        this.pic = pic;
        this.summary = summary;
        this.onSharetoListener = onSharetoListener;
        this.showSMS = showSMS;
        // A null or blank config value falls back to the fixed address below, so apphome is never
        // empty after this constructor.
        apphome = MobclickAgent.getConfigParams(context, "AppHome");
        if (null == apphome || apphome.trim().length() <= 0) {
            apphome = "http://share.example/";
        }

        // The social service that onClick fills with content and postShare sends through.
        umController = UMServiceFactory.getUMSocialService("com.umeng.share",
                RequestType.SOCIAL);
    }

    public boolean isShowSMS() {
        return showSMS;
    }

    public void setShowSMS(boolean showSMS) {
        this.showSMS = showSMS;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shareto);

        btnWeixin = (Button) findViewById(R.id.btnWeixin);
        btnWeixin.setOnClickListener(this);
        btnSina = (Button) findViewById(R.id.btnSina);
        btnSina.setOnClickListener(this);
        btnQQWB = (Button) findViewById(R.id.btnQQWB);
        btnQQWB.setOnClickListener(this);

        btnQQZone = (Button) findViewById(R.id.btnQQZone);
        btnQQZone.setOnClickListener(this);

        btnRenRen = (Button) findViewById(R.id.btnRenRen);
        btnRenRen.setOnClickListener(this);
        btnSMS = (Button) findViewById(R.id.btnSMS);
        btnSMS.setOnClickListener(this);
        // Exactly one of the SMS and QZone buttons is visible at a time.
        if (showSMS) {
            btnSMS.setVisibility(View.VISIBLE);
            btnQQZone.setVisibility(View.GONE);
        } else {
            btnSMS.setVisibility(View.GONE);
            btnQQZone.setVisibility(View.VISIBLE);
        }
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every share case sets content and media before calling postShare, because postShare
        // passes only the platform.
        switch (v.getId()) {
        case R.id.btnCancel:
            this.dismiss();
            break;
        case R.id.btnWeixin:
            /*********************** 微信分享设置 **********************/
            String wxAppId = "YOUR_WEIXIN_APP_ID"; // 微信公众平台应用AppID

            // 支持微信朋友圈
            UMWXHandler wxCircleHandler = umController.getConfig()
                    .supportWXCirclePlatform(context, wxAppId, apphome);
            // The WeChat Moments title and content are the bare summary; apphome is passed to
            // supportWXCirclePlatform instead of being appended.
            wxCircleHandler.setCircleTitle(summary);
            umController.setShareContent(summary);
            umController.setShareMedia(new UMImage(context, pic));
            postShare(SHARE_MEDIA.WEIXIN_CIRCLE);
            break;
        case R.id.btnSina:
            // Keeps summary plus apphome within 140 characters: with a 20-character apphome the
            // limit is 120, so a 150-character summary is cut to 120 and the posted text is 140.
            if (summary.length() > (140 - apphome.length())) {
                // Overwrites the summary field itself, not a local copy.
                summary = summary.substring(0, (140 - apphome.length()));
            }
            umController.setShareContent(summary + apphome);
            umController.setShareMedia(new UMImage(context, pic));
            Utility.println("summary=" + summary + ",pic=" + pic);
            postShare(SHARE_MEDIA.SINA);
            break;
        case R.id.btnQQWB:
            if (summary.length() > (140 - apphome.length())) {
                summary = summary.substring(0, (140 - apphome.length()));
            }
            umController.setShareContent(summary + apphome);
            umController.setShareMedia(new UMImage(context, pic));
            Utility.println("summary=" + summary + ",pic=" + pic);
            postShare(SHARE_MEDIA.TENCENT);
            break;
        case R.id.btnRenRen:
            // RenRen caps the summary at 200 characters whatever the length of apphome, then adds
            // a newline and apphome.
            if (summary.length() > 200) {
                summary = summary.substring(0, 200);
            }
            umController.setShareContent(summary + "\n" + apphome);
            umController.setShareMedia(new UMImage(context, pic));
            Utility.println("summary=" + summary + ",pic=" + pic);
            postShare(SHARE_MEDIA.RENREN);
            break;
        case R.id.btnSMS: {
            // Opens the SMS app with no recipient and the untruncated summary plus apphome as the
            // body; the dialog stays open.
            Uri smsToUri = Uri.parse("smsto:");
            Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
            intent.putExtra("sms_body", summary + apphome);
            context.startActivity(intent);
        }
            break;
        case R.id.btnQQZone:
            // 设置QZone appWeb地址
            umController.setAppWebSite(SHARE_MEDIA.QZONE,
                    "http://site.example");
            umController.setShareContent(summary);
            umController.setShareMedia(new UMImage(context, pic));
            postShare(SHARE_MEDIA.QZONE);
            break;
        default:
            break;
        }
    }

    /**
     * Sends the prepared content straight to one platform, with no editing screen in between, and
     * handles the callbacks.
     */
    private void postShare(final SHARE_MEDIA platform) {
        umController.directShare(context, platform,
                new SocializeListeners.SnsPostListener() {

                    @Override
                    public void onStart() {
                        // Only WeChat Moments shows a toast when posting starts.
                        if(SHARE_MEDIA.WEIXIN_CIRCLE.equals(platform)) {
                            Utility.showToast(context.getApplicationContext(),
                                    R.string.share_weixin_start,
                                    Toast.LENGTH_SHORT);
                        }
                    }

                    @Override
                    public void onComplete(SHARE_MEDIA platform, int eCode,
                            SocializeEntity entity) {
                        // If the dialog has been dismissed by now, the result is dropped: no
                        // toast, no log and no listener call.
                        if(ShareToDialog.this.isShowing()) {
                            Log.d("APP", "directShare.platform=" + platform + ",eCode="
                                    + eCode + ",entity=" + entity);
                            // A code of 200 counts as success; any other code is reported as a
                            // failure.
                            if (eCode == 200) {
                                Utility.showToast(
                                        context.getApplicationContext(),
                                        R.string.share_success,
                                        Toast.LENGTH_SHORT);
                                if (onSharetoListener != null) {
                                    onSharetoListener.onShareComplete(articleId,
                                            platform, entity, true);
                                }
                            } else {
                                Utility.showToast(
                                        context.getApplicationContext(),
                                        R.string.share_faild, Toast.LENGTH_SHORT);
                                if (onSharetoListener != null) {
                                    onSharetoListener.onShareComplete(articleId,
                                            platform, entity, false);
                                }
                            }
                        }

                    }
                });
    }

    /**
     * Only the full constructor assigns this.
     */
    private UMSocialService umController;

    /**
     * Called once for each finished share while the dialog is showing; result is true only for
     * code 200.
     */
    public interface OnSharetoListener {
        void onShareComplete(int articleId, SHARE_MEDIA platform,
                SocializeEntity entity, boolean result);
    }

}
