/*
 * Shows a banner ad fetched from an ad server inside an ImageView. When the view is attached to a
 * window, a background task sends device details to the server and parses the reply into an ad
 * item. On the UI thread, the task stores that item and passes its banner URL to Universal Image
 * Loader. Once the bitmap arrives, the view's height is adjusted to keep the image's proportions,
 * clicks are enabled and a "show" broadcast is sent. A click either starts an app download or
 * opens the URL, then sends a "hit" broadcast.
 */
package com.dalrotia.xiaobao.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.dalrotia.xiaobao.MyApp;
import com.dalrotia.xiaobao.entity.AdItem;
import com.dalrotia.xiaobao.entity.DeviceLog;
import com.dalrotia.xiaobao.entity.ResponseError;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponseHandler;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.trans.TransServer;
import com.dalrotia.xiaobao.util.ApiUtils;
import com.dalrotia.xiaobao.util.AppDownloader;
import com.dalrotia.xiaobao.util.AsyncTask;
import com.dalrotia.xiaobao.util.Utility;

public class DalrotiaAdView extends ImageView {
    /**
     * Set only in onPostExecute when a fetch succeeds. The click handler reads it without a null
     * check, which works because clicks are enabled only after a load completes with this already
     * set.
     */
    private AdItem adItem;

    public DalrotiaAdView(Context context) {
        super(context, null);
    }

    public DalrotiaAdView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public DalrotiaAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only completion does any work. If loading fails or is cancelled, the view stays unclickable
     * and keeps its layout height.
     */
    private ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage == null || adItem == null || view == null) return;
            // keep the banner's aspect ratio at the view's width
            float ratioAspect = loadedImage.getWidth() * 1.0f / loadedImage.getHeight();
            // The height follows the bitmap's proportions at the view's current width. For
            // example, a 640x100 bitmap gives a ratio of 6.4, so a 1080-pixel-wide view gets a
            // height of 1080 / 6.4 = 168.75, truncated to 168.
            int height = (int) (view.getWidth() / ratioAspect);
            getLayoutParams().height = height;

            view.setClickable(true);
            view.setOnClickListener(onClickListener);

            // This uses the same action string as the click broadcast, so receivers tell the two
            // apart by the "Action" extra ("show" or "hit") and match it to the ad by "AdId".
            Intent intent = new Intent("com.dalrotia.intent.action.AD_ACTION");
            intent.putExtra("AdId", adItem.AdId);
            intent.putExtra("Action", "show");
            view.getContext().getApplicationContext().sendBroadcast(intent);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }
    };

    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // App ads go to AppDownloader with trimmed URL and name strings. Other ads open their
            // trimmed URL with a view intent.
            if (adItem.IsApp) {
                AppDownloader downloader = new AppDownloader(getContext().getApplicationContext(), adItem.Url.trim(), adItem.Name.trim(), adItem.Icon, adItem.AdId, adItem.Package);
                downloader.download();
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(adItem.Url.trim()));
                // The activity is started from the application context rather than an Activity,
                // and Android requires FLAG_ACTIVITY_NEW_TASK in that case.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().getApplicationContext().startActivity(intent);
            }
            // The hit is reported after either branch runs, so downloads and URL opens both count.
            Intent intent = new Intent("com.dalrotia.intent.action.AD_ACTION");
            intent.putExtra("AdId", adItem.AdId);
            intent.putExtra("Action", "hit");
            getContext().getApplicationContext().sendBroadcast(intent);
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The device snapshot is taken on the UI thread and handed to the task. Each attach starts
        // a new fetch.
        DeviceLog device = MyApp.getDevice(0, 0);
        AsyncTaskLoadAd asyncTask = new AsyncTaskLoadAd(getContext().getApplicationContext(), device);
        asyncTask.executeExt();
    }

    class AsyncTaskLoadAd extends AsyncTask<Void, Void, AdItem> {
        private DeviceLog device;
        private Context context;

        public AsyncTaskLoadAd(Context context, DeviceLog device) {
            this.device = device;
            this.context = context;
        }

        @Override
        protected AdItem doInBackground(Void... args) {
            RequestPacket request = new RequestPacket();
            request.api = "/?json=get_ad_banner";
            request.addArgument("appkey", "YOUR_APP_KEY");
            String deviceJson = this.device.toJson();
            request.addArgument("device", deviceJson);
            final ResponsePacket response = new ResponsePacket();
            TransServer server = new TransServer(MyApp.getAdServerHost());
            // packagingArgument runs after every argument has been added, so it sees the complete
            // request.
            ApiUtils.packagingArgument(request, "YOUR_APP_SECRET");
            server.request(request, new ResponseHandler() {
                @Override
                public void onError(Object sender, RequestPacket request, Exception ex) {
                    // A failed request gets a non-null error, which makes the check below return
                    // no ad.
                    response.Error = new ResponseError();
                }

                @Override
                public void onReceive(Object sender, RequestPacket request, String result) {
                    // A null result from parseJson means the reply has no error, and only then is
                    // the body kept.
                    response.Error = ResponseError.parseJson(result);
                    if (response.Error == null) {
                        response.ResponseHTML = result;
                    }
                }
            });
            // The body is parsed only when there is no error and it begins with "{". Any other
            // reply gives null, which onPostExecute ignores.
            AdItem item = (response.Error == null && response.ResponseHTML.startsWith("{"))
                    ? AdItem.parseJson(response.ResponseHTML)
                    : null;
            return item;
        }

        @Override
        protected void onPostExecute(AdItem result) {
            if (result != null) {
                // The item is stored before the image load starts, so the completion listener's
                // adItem check passes.
                adItem = result;
                DalrotiaAdView.this.setScaleType(ScaleType.CENTER_CROP);
                // The width is set to fill the parent so the height computed on completion is
                // based on the full available width.
                DalrotiaAdView.this.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

                // The decoded image is not downscaled (ImageScaleType.NONE). It is cached in
                // memory and on disk, and it fades in over 600 ms.
                DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.ARGB_8888)
                        .imageScaleType(ImageScaleType.NONE)
                        .resetViewBeforeLoading(false)
                        .considerExifParams(false)
                        .displayer(new FadeInBitmapDisplayer(600))
                        .build();
                ImageLoader.getInstance().displayImage(result.Banner, DalrotiaAdView.this, displayImageOptions, imageLoadingListener);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled task only logs itself and leaves the view unchanged.
            Utility.println(this + " Canceled");
        }
    }
}
