/*
 * Reports ad events to an ad server in response to system and app broadcasts. When a download
 * finishes, it maps the download title back to an ad id, reports an install and starts the
 * installer for the APK. When a package is added, it launches that app and reports activation. One
 * event is sent by AsyncTaskPostAction; if that fails, the event is stored through DBAdAction, and
 * the AD_ACTIONS broadcast later sends all stored events in one batch through
 * AsyncTaskPostActions. Both tasks sign their requests with XBSCRET and take the device from
 * MyApp.getDevice(0, 0).
 */
package com.dalrotia.xiaobao;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.widget.Toast;

import com.dalrotia.xiaobao.entity.AdAction;
import com.dalrotia.xiaobao.entity.DeviceLog;
import com.dalrotia.xiaobao.entity.ResponseError;
import com.dalrotia.xiaobao.sqlite.DBAdAction;
import com.dalrotia.xiaobao.sqlite.DBHelper;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponseHandler;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.trans.ServerException;
import com.dalrotia.xiaobao.trans.TransServer;
import com.dalrotia.xiaobao.util.ApiUtils;
import com.dalrotia.xiaobao.util.AppDownloader;
import com.dalrotia.xiaobao.util.AsyncTask;
import com.dalrotia.xiaobao.util.Utility;

import java.util.List;

/**
 * DownloadManager arrived in API level 9, which is the level this annotation names.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class AdReceiver extends BroadcastReceiver {

    /**
     * Passed to ApiUtils.packagingArgument by both request kinds, after all their arguments are
     * added.
     */
    public static final String XBSCRET = "xb-secret";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Utility.println("AdReceiver.onReceive:" + action);

        if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            // When the extra is missing, the id falls back to 0 and the query filters on that id.
            long downLoadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downLoadId);
            DownloadManager downManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor cursor = downManager.query(query);
            // Only the first row is read; a filter on a single id matches at most one download.
            if (cursor != null && cursor.moveToNext()) {
                int statusColumn = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = cursor.getInt(statusColumn);
                String downloadTitle = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                Utility.println("download success:" + uri + ",adName:" + downloadTitle);

                // Downloads that are not APKs are ignored. So are downloads whose title
                // AppDownloader.getDownloadHistory does not map to an ad id.
                if (uri != null && uri.toLowerCase().endsWith(".apk")) {
                    String adId = AppDownloader.getDownloadHistory(context, downloadTitle);
                    if (adId != null) {
                        // The install is reported before the installer starts. A failed download
                        // only shows a toast and reports nothing.
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            Toast.makeText(context, downloadTitle + "已下载，准备安装", Toast.LENGTH_SHORT).show();
                            postAction(context, adId, AdReceiver.ACTION_INSTALL);
                            Utility.installApp(context, uri.replace("file://", ""));
                        } else {
                            Toast.makeText(context, downloadTitle + "下载失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
            // Closed whether or not a row was found.
            if (cursor != null) {
                cursor.close();
            }
        } else if (action.equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
            Toast.makeText(context, "正在下载中,请稍候...", Toast.LENGTH_SHORT).show();
        } else if(action.equals(AD_ACTION)){
            // Both extras, AdId and Action, must be present; if either is missing, nothing is
            // sent.
            String adId = intent.getStringExtra("AdId");
            String adAction  = intent.getStringExtra("Action");
            if(adId!=null && adAction !=null){
                postAction(context,adId,adAction);
            }
        } else if(action.equals(AD_ACTIONS)){
            postActions(context);
        } else if(action.equals("android.intent.action.PACKAGE_ADDED")){
            // The data string has the form package:<name>, and the 8 characters of "package:" are
            // skipped. For example, package:com.example.game gives com.example.game.
            String packageName =  intent.getDataString().substring(8);
            Utility.println("installed packageName:"+packageName);
            // A non-null result is used as a pair: index 0 is the ad id to report and index 1 is
            // the ad name shown in the toast.
            String[] name = AppDownloader.getDownloadHistoryPlus(context,packageName);
            if(name!=null){
                openApp(context,packageName,name[1]);
                postAction(context,name[0],ACTION_ACTIVATE);
            }
        }
    }

    /**
     * Starts the package's launch activity and then shows a toast. A package with no launch intent
     * is skipped without a message, and any exception is only printed.
     */
    public static void openApp(Context context,String packagename,String adName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            Intent intent = new Intent();
            intent = packageManager.getLaunchIntentForPackage(packagename);
            if ( intent != null) {
                context.startActivity(intent);
                Utility.showToast(context.getApplicationContext(), "已经激活：" + adName,Toast.LENGTH_LONG);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * AD_ACTION carries one event in the extras AdId and Action. AD_ACTIONS triggers the batch
     * upload of stored events.
     */
    public static final String AD_ACTION = "com.dalrotia.intent.action.AD_ACTION";
    public static final String AD_ACTIONS = "com.dalrotia.intent.action.AD_ACTIONS";
    /**
     * These values are sent as the action argument. ACTION_TASK ends in a colon, so it reads as a
     * prefix.
     */
    public static final String ACTION_SHOW = "show";
    public static final String ACTION_HIT = "hit";
    public static final String ACTION_INSTALL = "install";
    public static final String ACTION_ACTIVATE = "activate";
    public static final String ACTION_TASK = "task:";

    /**
     * Starts the upload in the background; onReceive returns without waiting for the result.
     */
    private void postAction(Context context, String adId, String action){
        AsyncTaskPostAction asyncTaskPostAction = new AsyncTaskPostAction(context, adId, action, MyApp.getDevice(0, 0));
        asyncTaskPostAction.execute();
    }

    private void postActions(Context context){
        AsyncTaskPostActions asyncTaskPostActions =  new AsyncTaskPostActions(context,MyApp.getDevice(0,0));
        asyncTaskPostActions.execute();
    }

    /**
     * Sends every stored event in one batch_action request. The events are marked as sent only
     * when the reply parses with no error.
     */
    class AsyncTaskPostActions extends AsyncTask<Void, Void, String> {
        private List<AdAction> actions;
        private DeviceLog device;

        private Context context;

        public AsyncTaskPostActions(Context context, DeviceLog device) {
            this.device = device;
            this.context = context;
        }

        protected String doInBackground(Void... params) {
            DBAdAction dbAdAction = DBHelper.getInstance().getDBAdAction();
            // The list is kept in a field so that the list sent is the same one marked as sent.
            // Events stored after this read stay pending for a later batch.
            actions = dbAdAction.getList();
            Utility.println("found "+actions.size()+" ad actions to upadte");
            // With no stored events, no request is made and the task returns null.
            if (actions.size() > 0) {
                RequestPacket request = new RequestPacket();
                request.api = "/?json=batch_action";
                request.addArgument("appkey", "xb");
                // The list is sent as its toString form, "[a, b]", so the batch format depends on
                // AdAction.toString.
                request.addArgument("actions", actions.toString());
                request.addArgument("device", device.toJson());
                final ResponsePacket response = new ResponsePacket();
                TransServer server = new TransServer(MyApp.getAdServerHost());
                // Called after every argument is added, so it sees the full argument set together
                // with XBSCRET.
                ApiUtils.packagingArgument(request, XBSCRET);
                // The callbacks write into the final response object, and that object is read
                // right after request returns. This relies on request calling one of the callbacks
                // before it returns.
                server.request(request, new ResponseHandler() {

                    public void onError(Object source, RequestPacket request, Exception e) {
                        // The code is a string resource id. Only the exact ServerException class
                        // maps to alert_ServerErr; any other exception, including a subclass, maps
                        // to alert_NetWorkErr.
                        response.Error = new ResponseError();
                        if (e.getClass().equals(ServerException.class))
                            response.Error.Code = Integer.valueOf(R.string.alert_ServerErr);
                        else
                            response.Error.Code = Integer.valueOf(R.string.alert_NetWorkErr);
                    }

                    public void onReceive(Object source, RequestPacket request, String responseHtml) {
                        // A reply counts as success only when ResponseError.parseJson returns
                        // null; the raw text is kept only in that case.
                        response.Error = ResponseError.parseJson(responseHtml);
                        if (response.Error == null)
                            response.ResponseHTML = responseHtml;
                    }
                });
                // On failure the events stay stored and are retried by the next AD_ACTIONS
                // broadcast.
                if (response.Error == null) {
                    DBAdAction adAction= DBHelper.getInstance().getDBAdAction();
                    adAction.updateSuccess(actions);
                    return response.ResponseHTML.trim();
                }
            }

            return null;
        }

        protected void onCancelled() {
            super.onCancelled();
            Utility.println(this + " Canceled");
        }

        /**
         * The batch result is not used.
         */
        protected void onPostExecute(String result) {
        }
    }

    /**
     * Sends one ad_action event. If the send fails, onPostExecute stores the event so a later
     * batch can resend it.
     */
    class AsyncTaskPostAction extends AsyncTask<Void, Void, String> {
        private String adId;
        private String action;
        private DeviceLog device;

        private Context context;

        public AsyncTaskPostAction(Context context, String adId, String action, DeviceLog device) {
            this.adId = adId;
            this.action = action;
            this.device = device;
            this.context = context;
        }

        protected String doInBackground(Void... params) {
            RequestPacket request = new RequestPacket();
            request.api = "/?json=ad_action";
            request.addArgument("appkey", "xb");
            request.addArgument("adId", adId);
            request.addArgument("action", action);
            request.addArgument("device", device.toJson());
            final ResponsePacket response = new ResponsePacket();
            TransServer server = new TransServer(MyApp.getAdServerHost());
            // Must follow the four addArgument calls, so the packaging covers all of them.
            ApiUtils.packagingArgument(request, XBSCRET);
            server.request(request, new ResponseHandler() {

                public void onError(Object source, RequestPacket request, Exception e) {
                    response.Error = new ResponseError();
                    // Uses the same exact-class check as the batch task, with ServerException
                    // mapped to alert_ServerErr and anything else to alert_NetWorkErr.
                    if (e.getClass().equals(ServerException.class))
                        response.Error.Code = Integer.valueOf(R.string.alert_ServerErr);
                    else
                        response.Error.Code = Integer.valueOf(R.string.alert_NetWorkErr);
                }

                public void onReceive(Object source, RequestPacket request, String responseHtml) {
                    response.Error = ResponseError.parseJson(responseHtml);
                    if (response.Error == null)
                        response.ResponseHTML = responseHtml;
                }
            });
            // Returns the trimmed reply on success; every failure returns null.
            if (response.Error == null) {
                return response.ResponseHTML.trim();
            }

            return null;
        }

        protected void onCancelled() {
            super.onCancelled();
            Utility.println(this + " Canceled");
        }

        protected void onPostExecute(String result) {
            // A null result marks a failed send. Only the ad id and action are stored; the device
            // is supplied again when the batch is sent.
            if (result == null) {
                DBAdAction dbAdAction = DBHelper.getInstance().getDBAdAction();
                AdAction a = new AdAction();
                a.AdId = adId;
                a.AdAction = action;
                dbAdAction.create(a);
            }
        }
    }
}
