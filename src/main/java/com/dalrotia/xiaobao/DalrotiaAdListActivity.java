/*
 * Shows a list of ads whose IDs arrive in the "AdIds" intent extra, loading them from the ad
 * server on a background task. onCreate sets up the DevInit SDK and the views, then calls
 * loadData, which starts AsyncTaskLoadAd; its onPostExecute stores the result in adList and calls
 * bindList to fill the AdAdapter. Pull-to-refresh and a tap on the empty panel both rerun
 * loadData, so the same request can be sent many times and each result replaces adList. Each row
 * shows one ad, and tapping it either downloads the app or opens its URL in HelpActivity, sending
 * a "show" or "hit" broadcast for ads without a Platform.
 */
package com.dalrotia.xiaobao;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norvatra.AdType;
import com.norvatra.Data;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.umeng.analytics.MobclickAgent;
import com.zenterel.DevInit;
import com.dalrotia.xiaobao.adapter.ArticleAdapter;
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
import com.dalrotia.xiaobao.util.NetworkUtil;
import com.dalrotia.xiaobao.util.StringUtils;
import com.dalrotia.xiaobao.util.Utility;
import com.dalrotia.xiaobao.view.ProgressWheel;

import java.util.List;

public class DalrotiaAdListActivity extends BaseActivity implements View.OnClickListener {
    private final static int PAGE_SIZE = 20;

    /**
     * Read from the "AdIds" extra in onCreate before the first load and sent as is as the adIds
     * request argument; it stays null if the extra is absent.
     */
    private String adIds = null;
    /**
     * Default reward shown on a row's download button when the ad's own Score is zero or less;
     * starts at PAGE_SIZE (20) and may be replaced by the "ActivateAppMoney" config value when an
     * AdAdapter is built.
     */
    private int adMoney = PAGE_SIZE;

    // ========================View====================

    private PullToRefreshListView pullToRefreshListView;
    private ListView listView;

    private ProgressBar progHeader;
    private LinearLayout pnlEmpty;
    private LinearLayout pnlWaiting;

    /**
     * Built on the first non-empty result and reused afterwards, so later loads only swap its list
     * and notify.
     */
    private AdAdapter adapter;

    // ==========================data===============================
    private List<AdItem> adList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zuobaoad_list);
        // The user ID falls back to "0" when MyApp has no ticket, so DevInit always receives some
        // ID before any ad is shown.
        DevInit.initGoogleContext(getApplicationContext(), "YOUR_DEVINIT_APP_ID",
                Utility.getMetaData(getApplicationContext(), "UMENG_CHANNEL"));
        if (MyApp.getTicket() != null) {
            DevInit.setCurrentUserID(MyApp.getTicket().UserId.toString());
        } else {
            DevInit.setCurrentUserID("0");
        }
        DevInit.setCustomService("com.dalrotia.xiaobao.LedianHelpService");
        // initView must run before anything touches pnlWaiting or the list, since it is where
        // those fields are assigned; it also hides pnlWaiting, which is why it is shown again just
        // after.
        initView();

        pnlWaiting.setVisibility(View.VISIBLE);

        // adIds has to be set before loadData, because the background request reads it.
        adIds = getIntent().getStringExtra("AdIds");

        loadData();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Umeng session tracking is paired between onResume and onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Looks up the views, hides the empty panel, the waiting panel and the list until data
     * arrives, and hooks pull-to-refresh to loadData. The back button and the empty panel both
     * route to this activity's onClick.
     */
    private void initView() {
        Button btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        progHeader = (ProgressBar) findViewById(R.id.progHeader);

        pnlEmpty = (LinearLayout) findViewById(R.id.pnlEmpty);
        pnlEmpty.setVisibility(View.GONE);
        pnlEmpty.setOnClickListener(this);

        pnlWaiting = (LinearLayout) findViewById(R.id.pnlWaiting);
        pnlWaiting.setVisibility(View.GONE);

        pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.main_refresh_list);
        pullToRefreshListView.setVisibility(View.GONE);
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData();
            }
        });
        pullToRefreshListView.onRefreshComplete();
        listView = pullToRefreshListView.getRefreshableView();
    }

    /**
     * Each call builds a fresh DeviceLog and a new task, so refreshes never reuse a task object;
     * the waiting panel stays visible until onPostExecute hides it.
     */
    private void loadData() {
        pnlWaiting.setVisibility(View.VISIBLE);
        DeviceLog device = MyApp.getDevice(0, 0);
        AsyncTaskLoadAd asyncTask = new AsyncTaskLoadAd(getApplicationContext(), device);
        asyncTask.executeExt();
    }

    /**
     * With a non-empty adList it shows the list and hides the empty panel. With an empty list it
     * shows only the empty panel and leaves the list's visibility and the adapter's data as they
     * were.
     */
    private void bindList() {
        if (adList != null && adList.size() > 0) {
            pullToRefreshListView.setVisibility(View.VISIBLE);
            pnlEmpty.setVisibility(View.GONE);
            if (adapter != null) {
                adapter.list = adList;
                adapter.notifyDataSetChanged();
            } else {
                adapter = new AdAdapter(this, adList);
                listView.setAdapter(adapter);
            }
        } else {
            pnlEmpty.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnBack:
            finish();
            break;
        // Tapping the empty panel acts as a retry.
        case R.id.pnlEmpty:
            pnlWaiting.setVisibility(View.VISIBLE);
            loadData();
            break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Rows are not enabled as list items (isEnabled returns false), so clicks come only through
     * the listener set on each row's pnlAdBody, which this adapter handles itself.
     */
    class AdAdapter extends BaseAdapter implements View.OnClickListener {
        protected List<AdItem> list;
        protected int imgWidth = 0;
        protected ImageLoader imageLoader = ImageLoader.getInstance();
        protected DisplayImageOptions options1;
        protected Activity activity;
        protected LayoutInflater inflater;
        protected ViewGroup parentView;

        public AdAdapter(Activity activity, List<AdItem> list) {
            this.activity = activity;
            this.inflater = activity.getLayoutInflater();
            this.list = list;
            // Screen width minus 32dp in pixels; on a 1080 px wide screen at density 3 that is
            // 1080 - 96 = 984.
            this.imgWidth = activity.getWindowManager().getDefaultDisplay().getWidth()
                    - Utility.dip2px(activity, 32);
            options1 = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.ARGB_8888).imageScaleType(ImageScaleType.NONE)
                    .resetViewBeforeLoading(false).considerExifParams(false)
                    .displayer(new FadeInBitmapDisplayer(500)).build();
            // A non-empty "ActivateAppMoney" value is parsed as an int and overwrites the
            // activity's adMoney, so every row bound afterwards uses it as the fallback reward.
            String strMoney = MobclickAgent.getConfigParams(activity.getApplicationContext(),
                    "ActivateAppMoney");
            if (strMoney != null && strMoney.length() > 0) {
                adMoney = Integer.parseInt(strMoney);
            }
        }

        @Override
        public int getCount() {
            // A null list counts as empty rather than failing.
            return list == null ? 0 : list.size();
        }

        @Override
        public AdItem getItem(int position) {
            // Positions past the end give null instead of an exception.
            return position < list.size() ? list.get(position) : null;
        }

        @Override
        public long getItemId(int paramInt) {
            return paramInt;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        /**
         * Recycles convertView when given, keeping the AdViewHolder in the row's tag so
         * findViewById runs only once per inflated row. parentView is overwritten on every call.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            parentView = parent;
            View rowView = null;
            AdViewHolder holder;
            AdItem itemData = list.get(position);
            if (convertView == null) {
                rowView = inflater.inflate(R.layout.list_item_ad, null);
                holder = new AdViewHolder();
                holder.pnlAdBody = (LinearLayout) rowView.findViewById(R.id.pnlAdBody);
                holder.labAdName = (TextView) rowView.findViewById(R.id.labAdName);
                holder.labAdDate = (TextView) rowView.findViewById(R.id.labAdDate);
                holder.imgAdIcon = (ImageView) rowView.findViewById(R.id.imgAdIcon);
                holder.labAdContent = (TextView) rowView.findViewById(R.id.labAdContent);
                holder.imgAdPic = (ImageView) rowView.findViewById(R.id.imgAdPic);
                holder.btnDownload = (Button) rowView.findViewById(R.id.btnDownload);

                rowView.setTag(holder);
            } else {
                rowView = convertView;
                holder = (AdViewHolder) rowView.getTag();
            }
            bindAdView(holder, itemData, position);
            return rowView;
        }

        protected void bindAdView(AdViewHolder holder, AdItem itemData, int position) {
            // The AdItem is stored on pnlAdBody so onClick can get it back from the clicked view.
            holder.pnlAdBody.setTag(itemData);
            holder.pnlAdBody.setOnClickListener(this);

            holder.labAdName.setText(itemData.Name);
            holder.labAdContent.setText(itemData.Intro);
            // Clearing first keeps a recycled row from showing the previous ad's banner while the
            // new one loads, or at all if Banner is null.
            holder.imgAdPic.setImageBitmap(null);
            if (itemData.Banner != null) {
                imageLoader.displayImage(itemData.Banner, holder.imgAdPic, options1,
                        ArticleAdapter.imageLoadingListener, new ImageLoadingProgressListener() {
                            @Override
                            public void onProgressUpdate(String imageUri, View view, int current,
                                    int total) {
                                // The ProgressWheel is looked up beside the banner in its parent;
                                // the 0 to 360 value comes from current/total, e.g. 512 of 1024
                                // bytes gives round(360 * 0.5) = 180.
                                ViewGroup parentView = ((ViewGroup) view.getParent());
                                ProgressWheel progressBar = (ProgressWheel) parentView
                                        .findViewById(R.id.progressBar);
                                if (progressBar != null) {
                                    progressBar.setProgress(Math.round(360.0f * current / total));
                                }
                            }
                        });
            }

            // Only icons whose URL starts with "http" and does not end in ".bmp" are loaded; every
            // other case clears the view so a recycled row keeps no stale icon.
            if (itemData.Icon != null && itemData.Icon.startsWith("http")
                    && !itemData.Icon.endsWith(".bmp")) {
                imageLoader.displayImage(itemData.Icon, holder.imgAdIcon, options1,
                        MyApp.imageLoadingListener);
            } else {
                holder.imgAdIcon.setImageDrawable(null);
            }
            holder.labAdDate.setText(StringUtils.formatFileSize(itemData.Size));

            // Ads without a Platform send a "show" broadcast every time the row is bound,
            // including rebinds while scrolling.
            if (itemData.Platform == null) {
                Intent intent = new Intent("com.dalrotia.intent.action.AD_ACTION");
                intent.putExtra("AdId", itemData.AdId);
                intent.putExtra("Action", "show");
                activity.sendBroadcast(intent);
            }

            // A Score of 0 or below falls back to adMoney, e.g. Score 0 with the default shows 20.
            holder.btnDownload.setText(getString(R.string.news_app_download_2,
                    itemData.Score <= 0 ? adMoney : itemData.Score));
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.pnlAdBody:
                final AdItem ad = (AdItem) v.getTag();
                if (ad != null) {
                    // App ads download at once on Wi-Fi; on other networks a confirm dialog with
                    // the ad name in red runs the download only if confirmed. Non-app ads open
                    // their trimmed Url in HelpActivity.
                    if (ad.IsApp) {
                        if (NetworkUtil.usingWifi(activity)) {
                            downloadAd(ad);
                        } else {
                            Utility.showConfirmDialog(activity, activity.getString(
                                    R.string.game_2g_prompt, "<font color=#f13641>" + ad.Name
                                            + "</font>"), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    downloadAd(ad);
                                }
                            }, null);
                        }
                    } else {
                        Intent i = new Intent(activity, HelpActivity.class);
                        i.putExtra("Url", ad.Url.trim());
                        activity.startActivity(i);
                    }
                    // The "hit" broadcast is sent right after the click, before any download
                    // confirmation is answered.
                    if (ad.Platform == null) {
                        Intent intent = new Intent("com.dalrotia.intent.action.AD_ACTION");
                        intent.putExtra("AdId", ad.AdId);
                        intent.putExtra("Action", "hit");
                        activity.sendBroadcast(intent);
                    }
                }
            }
        }

        /**
         * Ads with a Platform go through Data.download by name with the native ad list type; the
         * rest use AppDownloader with the trimmed Url and Name plus Icon, AdId and Package.
         */
        private void downloadAd(AdItem item) {
            if (item.Platform != null) {
                Data.download(activity, item.Name, AdType.NATIVEADLIST);
                Utility.println("downloadAd:" + item.Platform + "," + item.Name);
            } else {
                AppDownloader downloader = new AppDownloader(activity, item.Url.trim(), item.Name
                        .trim(), item.Icon, item.AdId, item.Package);
                downloader.download();
            }
        }

        public class AdViewHolder {
            LinearLayout pnlAdBody;
            ImageView imgAdIcon;
            TextView labAdName;
            TextView labAdDate;
            TextView labAdContent;
            ImageView imgAdPic;
            Button btnDownload;
        }
    }

    // ============================内部类===============

    /**
     * 广告异步读取数据
     */
    class AsyncTaskLoadAd extends AsyncTask<Void, Void, List<AdItem>> {
        private DeviceLog device;
        private Context context;

        public AsyncTaskLoadAd(Context context, DeviceLog device) {
            this.device = device;
            this.context = context;
        }

        /**
         * Builds a signed request with appkey, adIds and the device JSON, sends it to the ad
         * server host and reads the shared ResponsePacket as soon as request returns. Any failure
         * leaves the result null.
         */
        @Override
        protected List<AdItem> doInBackground(Void... params) {

            RequestPacket request = new RequestPacket();
            request.api = "/?json=get_ad_list_by_ids";
            request.addArgument("appkey", "xb");
            request.addArgument("adIds", adIds);
            request.addArgument("device", device.toJson());

            final ResponsePacket response = new ResponsePacket();

            TransServer server = new TransServer(MyApp.getAdServerHost());
            ApiUtils.packagingArgument(request, "YOUR_APP_SECRET");
            server.request(request, new ResponseHandler() {
                @Override
                public void onError(Object sender, RequestPacket request, Exception ex) {
                    // An empty ResponseError marks the failure, so the check below skips parsing.
                    response.Error = new ResponseError();
                }

                @Override
                public void onReceive(Object sender, RequestPacket request, String responseHTML) {
                    // When the body parses as an error, ResponseHTML stays unset and Error is
                    // non-null.
                    response.Error = ResponseError.parseJson(responseHTML);
                    if (response.Error == null) {
                        response.ResponseHTML = responseHTML;
                    }
                }
            });

            List<AdItem> result = null;
            // Only a body starting with "[" is parsed as a JSON array of ads; any other successful
            // body also gives null.
            if (response.Error == null && response.ResponseHTML.startsWith("[")) {
                result = AdItem.parseJsonArray(response.ResponseHTML);
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<AdItem> result) {
            // Runs on every result so a pull-to-refresh never stays stuck in its refreshing state.
            pnlWaiting.setVisibility(View.GONE);
            pullToRefreshListView.onRefreshComplete();

            // A null result keeps the old adList and shows the network error toast; an empty but
            // non-null list goes through bindList and shows the empty panel.
            if (result != null) {
                adList = result;
                bindList();
            } else {
                Utility.showToast(getApplicationContext(), R.string.alert_NetWorkErr,
                        Toast.LENGTH_LONG);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Utility.println(this + " Canceled");
        }

    }
}
