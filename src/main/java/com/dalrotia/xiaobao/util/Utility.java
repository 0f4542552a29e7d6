/*
 * Static helpers for an Android app: app and OS version lookup, logging to standard output and
 * optionally to a debug file, the app's custom and stock dialogs, one reused toast, a shared
 * progress dialog, short overlay animations on an activity's decor view, keyboard control, package
 * install, an overlay window, fetching and caching a subject list, storage queries and
 * great-circle distance. Version code and name are filled once by loadAppVersion and read by the
 * getters, so it must run before them. The toast is created on the first showToast and reused
 * afterwards. Each showWaitDialog call replaces progressDialog, and cancelWaitDialog acts only on
 * the latest one. With debug on, println and printStackTrace also write to a log file under
 * FileUtils.SDPATH.
 */
package com.dalrotia.xiaobao.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.text.ClipboardManager;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrotia.xiaobao.AsyncTaskRequestAPI;
import com.dalrotia.xiaobao.Fragment.AdConfirmDialog;
import com.dalrotia.xiaobao.Fragment.ConfirmDialog;
import com.dalrotia.xiaobao.Fragment.MessageDialog;
import com.dalrotia.xiaobao.MyApp;
import com.dalrotia.xiaobao.OnAsyncTaskEventListener;
import com.dalrotia.xiaobao.R;
import com.dalrotia.xiaobao.entity.AdItem;
import com.dalrotia.xiaobao.entity.Subject;
import com.dalrotia.xiaobao.sqlite.DBHelper;
import com.dalrotia.xiaobao.sqlite.DBSubject;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 常用方法类
 */
public class Utility
{
    /** Debug 标记符 */
    public static boolean       debug      = false;
    /** 弹出消息对话框 */
    private static AlertDialog  create;
    /** 全局等待框 */
    private static ProgressDialog progressDialog = null;
    /** 全局Toast */
    private static Toast        toast;
    /** 版本号 */
    private static int          versionCode;
    /** 版本名字 */
    private static String       versionName;

    /**
     * 获取系统版本
     * 
     * @return
     */
    public static String getSystemVersionName()
    {
        // Returns the user-facing release string of the OS, as distinct from the numeric API level
        // returned by getSystemVersionCode.
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * 获取系统版本
     * 
     * @return
     */
    public static int getSystemVersionCode()
    {
        // API level as an integer, suitable for numeric comparisons such as feature checks.
        return Build.VERSION.SDK_INT;
    }

    /**
     * 获取应用版本code
     * 
     * @return
     */
    public static int getVersionCode()
    {
        // Stays 0 until loadAppVersion has succeeded, because no other code shown here writes the
        // field.
        return versionCode;
    }

    /**
     * 获取应用版本号
     * 
     */
    public static void loadAppVersion(Context context)
    {
        // The lookup runs only while either value is still unset, so later calls cost nothing
        // after one success; a failed lookup leaves both unset and the next call tries again.
        if (versionName == null || versionCode <= 0)
        {
            try
            {
                // Flags of 0 request only the basic package info, which already carries the
                // version code and name.
                PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionCode = pi.versionCode;
                Utility.println("app_version_Code:" + versionCode);
                versionName = pi.versionName;
            }
            catch (NameNotFoundException e)
            {
                // On failure the fields keep their defaults: 0 for the code and null for the name.
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取应用版本名称
     * 
     * @return
     */
    public static String getVersionName()
    {
        // Null until loadAppVersion has succeeded.
        return versionName;
    }

    /**
     * 输出文字
     * 
     * @param text
     */
    public static void println(String text)
    {
        // Always writes to standard output; the file copy below happens only while debug is true.
        System.out.println(text);
        if (debug)
        {
            // Appends (last argument true) one line of date, tab, text and CRLF, so the log grows
            // across calls.
            FileUtils.writeTextToFile(FileUtils.SDPATH + "emotion_debug.log", new Date().toString() + "\t" + text
                + "\r\n", true);
        }
    }

    /**
     * 判断是否安装了某应用
     */
    public static boolean hasApp(Context context, String packageName)
    {
        // Scans every installed package and stops at the first name that matches ignoring case; an
        // empty list or a null packageName yields false.
        PackageManager packageManager = context.getPackageManager();
        // 获取手机里安装的所有软件信息
        List<PackageInfo> pInfo = packageManager.getInstalledPackages(0);
        boolean hasApp = false;
        for (int i = 0; i < pInfo.size(); i++)
        {
            PackageInfo pI = pInfo.get(i);
            if (pI.packageName.equalsIgnoreCase(packageName))
            {
                hasApp = true;
                break;
            }
        }
        return hasApp;
    }

    /**
     * 打印堆栈
     * 
     * @param e
     */
    public static void printStackTrace(Throwable e)
    {
        // Always prints to standard error first; the file copy is added only in debug mode.
        e.printStackTrace();
        if (debug)
        {
            PrintStream ps = null;
            try
            {
                // This PrintStream constructor opens the file from the start, so the trace
                // replaces the log's contents rather than appending as println does.
                ps = new PrintStream(FileUtils.SDPATH + "emotion_debug.log");
                e.printStackTrace(ps);
            }
            catch (FileNotFoundException e1)
            {
                e1.printStackTrace();
            }
            finally
            {
                // Closing in finally releases the file even if writing the trace throws.
                if (ps != null)
                {
                    ps.close();
                }
            }
        }
    }

    /**
     * 显示消息框
     * 
     * @param context
     * @param message
     */
    public static void showMessageDialog(Context context, String message, OnClickListener onOkClicked)
    {
        // Builds the app's MessageDialog with the MyDialog style; the null OK text is passed
        // through for the dialog to handle.
        MessageDialog dlgMessage = new MessageDialog(context, message, null, onOkClicked, R.style.MyDialog);
        dlgMessage.show();
        // Sizing is applied after show(), once the dialog has its window: the width is the screen
        // width minus 40dp and the height wraps the content. For example, a 1080px screen at
        // density 3 gives 1080 - 120 = 960px.
        dlgMessage.getWindow().setLayout(dlgMessage.getWindow().getWindowManager().getDefaultDisplay().getWidth() - dip2px(context, 40), LayoutParams.WRAP_CONTENT);
    }

    /**
     * Same as above, but with a caller-supplied OK button text.
     */
    public static void showMessageDialog(Context context, String message, String btnOkText, OnClickListener onOkClicked)
    {
        MessageDialog dlgMessage = new MessageDialog(context, message, btnOkText, onOkClicked, R.style.MyDialog);
        dlgMessage.show();
        dlgMessage.getWindow().setLayout(dlgMessage.getWindow().getWindowManager().getDefaultDisplay().getWidth() - dip2px(context, 40), LayoutParams.WRAP_CONTENT);
    }
    
    /**
     * With canceleable false, the back key does not dismiss the dialog, so the user must press the
     * OK button.
     */
    public static void showMessageDialog(Context context, String message, String btnOkText,boolean canceleable,OnClickListener onOkClicked)
    {
        MessageDialog dlgMessage = new MessageDialog(context, message, btnOkText, onOkClicked, R.style.MyDialog);
        dlgMessage.setCancelable(canceleable);
        dlgMessage.show();
        dlgMessage.getWindow().setLayout(dlgMessage.getWindow().getWindowManager().getDefaultDisplay().getWidth() - dip2px(context, 40), LayoutParams.WRAP_CONTENT);
    }

    /**
     * Message only: no button text and no listener are given to the dialog.
     */
    public static void showMessageDialog(Context context, String message)
    {
        MessageDialog dlgMessage = new MessageDialog(context, message, null, null, R.style.MyDialog);
        dlgMessage.show();
        dlgMessage.getWindow().setLayout(dlgMessage.getWindow().getWindowManager().getDefaultDisplay().getWidth() - dip2px(context, 40), LayoutParams.WRAP_CONTENT);
    }

    /**
     * 显示消息框
     * 
     * @param context
     * @param message
     */
    public static void showConfirmDialog(Context context, String message, OnClickListener onOkClicked, OnClickListener onCancelClicked)
    {
        // Two-button ConfirmDialog; each listener is passed straight to the dialog for its own
        // button.
        ConfirmDialog dlgMessage = new ConfirmDialog(context, message, onOkClicked, onCancelClicked, R.style.MyDialog);
        dlgMessage.show();
        dlgMessage.getWindow().setLayout(dlgMessage.getWindow().getWindowManager().getDefaultDisplay().getWidth() - dip2px(context, 40), LayoutParams.WRAP_CONTENT);
    }

    public static void showConfirmDialog(Context context, String message, String btnOkText, OnClickListener onOkClicked, OnClickListener onCancelClicked)
    {
        // The OK text is set before show(), so the dialog first appears with it.
        ConfirmDialog dlgMessage = new ConfirmDialog(context, message, onOkClicked, onCancelClicked, R.style.MyDialog);
        dlgMessage.setBtnOkText(btnOkText);
        dlgMessage.show();
        dlgMessage.getWindow().setLayout(dlgMessage.getWindow().getWindowManager().getDefaultDisplay().getWidth() - dip2px(context, 40), LayoutParams.WRAP_CONTENT);
    }
    
    public static void showConfirmDialog(Context context, String message, String btnOkText, String btnCancelText, OnClickListener onOkClicked, OnClickListener onCancelClicked)
    {
        // Both button texts are set before show(), so the dialog is never visible with its
        // defaults.
        ConfirmDialog dlgMessage = new ConfirmDialog(context, message, onOkClicked, onCancelClicked, R.style.MyDialog);
        dlgMessage.setBtnOkText(btnOkText);
        dlgMessage.setBtnCancelText(btnCancelText);
        dlgMessage.show();
        dlgMessage.getWindow().setLayout(dlgMessage.getWindow().getWindowManager().getDefaultDisplay().getWidth() - dip2px(context, 40), LayoutParams.WRAP_CONTENT);
    }
    
    public static void showAdConfirmDialog(Context context, String message, String btnOkText, String btnCancelText, OnClickListener onOkClicked, OnClickListener onCancelClicked,AdItem item)
    {
        // Same as the confirm dialog, but AdConfirmDialog also receives the AdItem to present.
        AdConfirmDialog dlgMessage = new AdConfirmDialog(context, message, onOkClicked, onCancelClicked, R.style.MyDialog,item);
        dlgMessage.setBtnOkText(btnOkText);
        dlgMessage.setBtnCancelText(btnCancelText);
        dlgMessage.show();
        dlgMessage.getWindow().setLayout(dlgMessage.getWindow().getWindowManager().getDefaultDisplay().getWidth() - dip2px(context, 40), LayoutParams.WRAP_CONTENT);
    }


    /**
     * 弹出确认对话框
     * 
     * @param context
     * @param message
     * @param onOkClicked
     * @param onCancelClicked
     */
    public static void showQuestionDialog(Context context, String message, DialogInterface.OnClickListener onOkClicked, DialogInterface.OnClickListener onCancelClicked)
    {
        // Uses the stock AlertDialog with the default theme instead of MyDialog. Because it is
        // cancelable, dismissing it with back runs neither button listener.
        Builder dlgBuilder = new AlertDialog.Builder(context);
        dlgBuilder.setCancelable(true);
        dlgBuilder.setTitle(R.string.alert_title);
        dlgBuilder.setMessage(message);
        dlgBuilder.setPositiveButton(context.getString(R.string.btn_yes), onOkClicked);
        dlgBuilder.setNegativeButton(context.getString(R.string.btn_no), onCancelClicked);
        AlertDialog dialog = dlgBuilder.create();
        dialog.show();
    }

    /**
     * 显示提示
     * 
     * @param context
     * @param text
     *            文本
     * @param duration
     *            显示时长
     */
    @SuppressLint("ShowToast")
    public static void showToast(Context context, CharSequence text, int duration)
    {
        
        // Using the application context keeps the long-lived static toast from holding a reference
        // to an Activity.
        if(context instanceof Activity)
        {
            context = ((Activity) context).getApplicationContext();
        }
        else if (context instanceof FragmentActivity)
        {
            context = ((FragmentActivity) context).getApplicationContext();
        }
        try
        {
            // The first call creates the toast; later calls update text and duration on the same
            // instance, so a new message replaces the one on screen instead of queueing behind it.
            if (toast == null)
            {
                toast = Toast.makeText(context, text, duration);
            }
            else
            {
                toast.setText(text);
                toast.setDuration(duration);
            }
            toast.show();
        }
        catch (RuntimeException e)
        {
            // A RuntimeException, such as the one thrown when creating a toast on a thread without
            // a Looper, is logged and swallowed.
            printStackTrace(e);
        }
    }

    /**
     * 显示提示
     * 
     * @param context
     * @param resid
     *            字符串ID
     * @param duration
     *            显示时长
     */
    public static void showToast(Context context, int resid, int duration)
    {
        // Resolves the string resource and then goes through the shared toast above.
        showToast(context, context.getString(resid), duration);
    }

    /**
     * 清理提示
     */
    public static void clearToast()
    {
        // Only hides the current toast; the instance is kept for reuse by the next showToast.
        if (toast != null)
        {
            toast.cancel();
        }
    }

    /**
     * 显示赚取的零钱
     * 
     * @param context
     * @param amount
     */
    @SuppressLint("InflateParams")
    public static void showToastMoney(final Activity context, int amount, final AnimationListener animationListener)
    {
        // The money view is added directly to the window's decor view so it overlays the whole
        // activity; it is removed again once the fade ends.
        final ViewGroup viewRoot = (ViewGroup) context.getWindow().getDecorView();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null parent, the XML root's layout params are not applied; the view gets default
        // params from addView below.
        final View view = inflate.inflate(R.layout.toast_money, null);
        LinearLayout pnlBody = (LinearLayout) view.findViewById(R.id.pnlBody);
        TextView labMoney = (TextView) view.findViewById(R.id.labMoney);
        // The amount is prefixed with a plus sign, so 5 shows as "+5".
        labMoney.setText("+" + amount);

        viewRoot.addView(view);

        // Passing true makes the children use the set's interpolator instead of their own.
        AnimationSet animationSet = new AnimationSet(true);
        // Identity interpolator: the output equals the input, giving linear motion.
        animationSet.setInterpolator(new Interpolator()
        {
            @Override
            public float getInterpolation(float input)
            {
                return input;
            }
        });
        // Fill-after keeps the end state, fully transparent, until the view is removed, so the
        // panel does not flash back at full opacity.
        animationSet.setFillAfter(true);
        // Slides the panel up from half the display height below its place to its place over
        // 500ms; on a 1920px tall display it starts 960px lower.
        TranslateAnimation animation = new TranslateAnimation(0, 0, display.getHeight() / 2.0f, 0);
        animation.setDuration(500);
        animationSet.addAnimation(animation);

        // The fade from opaque to invisible starts at 1000ms and lasts 1000ms, so the whole effect
        // ends at 2000ms and this listener marks the end.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.00f);
        alphaAnimation.setDuration(1000);
        alphaAnimation.setStartOffset(1000);
        alphaAnimation.setAnimationListener(new AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(final Animation animation)
            {
                // Removal is posted with a 10ms delay, so the view tree changes only after this
                // animation callback has returned.
                view.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        viewRoot.removeView(view);
                        if (animationListener != null)
                        {
                            // The caller's listener receives only the end event, and only after
                            // the view has been removed.
                            animationListener.onAnimationEnd(animation);
                        }
                    }
                }, 10);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
        animationSet.addAnimation(alphaAnimation);
        pnlBody.startAnimation(animationSet);
    }

    /**
     * 显示赚取的零钱
     * 
     * @param context
     * @param amount
     */
    public static void showToastMoney(Activity context, int amount)
    {
        showToastMoney(context, amount, null);
    }

    /**
     * 播放文本飞动的动画
     * 
     * @param activity
     * @param textColor
     * @param textSize
     */
    public static void playTextFlyAnimaiton(final Activity activity, View v, int textColor, int textSize, String textString, final AnimationListener listener)
    {
        // The flying text lives in a full-size AbsoluteLayout added to the decor view, so it can
        // be placed at absolute coordinates over any content.
        final ViewGroup view = (ViewGroup) activity.getWindow().getDecorView();

        int[] location = new int[2];
        // Gets v's top-left corner in screen pixels; the text is placed at these coordinates
        // inside the overlay.
        v.getLocationOnScreen(location);

        final AbsoluteLayout absoluteLayout;
        final TextView imageView;
        int x = location[0];
        int y = location[1];
        absoluteLayout = new AbsoluteLayout(activity);
        absoluteLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.addView(absoluteLayout);
        imageView = new TextView(activity);
        imageView.setTextColor(textColor);
        imageView.setText(textString);
        imageView.setTextSize(textSize);
        absoluteLayout.addView(imageView, new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, x, y));
        AnimationSet animationSet = new AnimationSet(true);
        // Grows to double size around the default pivot, the text's top-left corner.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f);

        // Moves 10px right and 40px up while it scales.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 10, 0, -40);
        // Alpha rises from 0.6 to full opacity.
        AlphaAnimation apAlphaAnimation = new AlphaAnimation(0.6f, 1.0f);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(apAlphaAnimation);

        // The duration set on the set applies to all three children, so they run together for
        // 450ms.
        animationSet.setDuration(450);
        animationSet.setAnimationListener(new AnimationListener()
        {

            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(final Animation animation)
            {
                view.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Removing the overlay layout also removes the TextView inside it; the
                        // listener then sees the end event.
                        view.removeView(absoluteLayout);
                        if (listener != null)
                        {
                            listener.onAnimationEnd(animation);
                        }
                    }
                }, 10);
            }
        });
        imageView.startAnimation(animationSet);
    }

    /**
     * 自己喜欢图标
     * 
     * @param activity
     * @param v
     */
    public static void playGoodAnimaiton(final Activity activity, View v)
    {
        // Flies a red "+1" at text size 14 (scaled pixels) from v's position, with no end
        // listener.
        int color = activity.getResources().getColor(R.color.red);
        playTextFlyAnimaiton(activity, v, color, 14, "+1", null);
    }

    /**
     * 显示等待对话框
     * 
     * @param context
     * @param text
     */
    public static void showWaitDialog(Context context, CharSequence text, boolean canCancel)
    {
        // Replaces the shared reference, so only this newest dialog can be closed through
        // cancelWaitDialog.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(text);
        // Indeterminate mode shows a spinner without a progress value.
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(canCancel);
        progressDialog.show();
    }

    /**
     * 显示等待对话框
     * 
     * @param context
     * @param resid
     */
    public static ProgressDialog showWaitDialog(Context context, int resid)
    {
        // Always cancelable; the dialog is also returned so the caller can keep its own reference.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(resid));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.show();
        return progressDialog;
    }

    /**
     * 显示等待对话框
     * 
     * @param context
     * @param resid
     * @param canCancel
     *            是否可以取消
     */
    public static void showWaitDialog(Context context, int resid, boolean canCancel)
    {
        // Resolves the resource and delegates to the CharSequence overload, which also replaces
        // the shared dialog.
        showWaitDialog(context, context.getString(resid), canCancel);
    }

    /**
     * 显示等待对话框
     * 
     * @param context
     * @param resid
     */
    public static void showWaitDialog(Context context, int resid, final AsyncTask asyncTask)
    {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(resid));
        progressDialog.setIndeterminate(true);
        // Cancelable only when there is a task to cancel; with a null task the user cannot dismiss
        // the dialog.
        progressDialog.setCancelable(asyncTask == null ? false : true);
        progressDialog.setOnCancelListener(new OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Cancelling the dialog cancels the task only while it is still RUNNING; passing
                // true lets the worker thread be interrupted.
                if (asyncTask != null && asyncTask.getStatus().equals(AsyncTask.Status.RUNNING))
                {
                    asyncTask.cancel(true);
                    Utility.println("asyncTask cancel");
                }
            }
        });
        progressDialog.show();
    }

    /**
     * 关闭等待对话框
     */
    public static void cancelWaitDialog()
    {
        // No-op when no dialog was ever shown. The reference is kept after dismissal, so repeated
        // calls dismiss the same dialog again.
        if (progressDialog != null)
        {
            try
            {
                progressDialog.dismiss();
            }
            catch (IllegalArgumentException e)
            {
                // dismiss throws IllegalArgumentException when the dialog's window is no longer
                // attached, for example after its activity has gone; that case is only logged.
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取Meta
     * 
     * @param context
     * @param key
     * @return
     */
    public static String getMetaData(Context context, String key)
    {
        // Returns null when the package lookup fails.
        String value = null;
        try
        {
            PackageManager packageManager = context.getPackageManager();
            // GET_META_DATA is required; without it the metaData bundle of the returned info is
            // not filled.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // toString turns any stored type into text, so a numeric meta-data value comes back as
            // its digits.
            value = applicationInfo.metaData.get(key).toString();
        }
        catch (NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dip2px(Context context, float dpValue)
    {
        // Density is pixels per dp, 1.0 at the baseline density.
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive results to the nearest pixel: 15dp at
        // density 1.5 is 22.5, plus 0.5 gives 23.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 获取Mac地址
     * 
     * @param context
     * @return
     */
    public static String getWifiMacAddress(Context context)
    {
        // Reads the MAC from the current WiFi connection info and returns null when there is none.
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info != null ? info.getMacAddress() : null;
    }

    /**
     * 关闭键盘
     * 
     * @param activity
     */
    public static void closeKeyboard(Activity activity, EditText editText)
    {
        // Any exception, including one from the service lookup, is logged and swallowed so the
        // caller keeps running.
        try
        {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // With a null editText nothing is hidden, because the window token comes from that
            // view.
            if (editText != null)
            {
                if (imm.hideSoftInputFromWindow(editText.getWindowToken(), 0))
                {
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0); // 强制隐藏键盘
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void openKeybord(Activity activity, EditText editText)
    {
        // Shows the keyboard for editText only when the manager reports it active; SHOW_IMPLICIT
        // marks the request as not explicitly made by the user.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE);
        // 得到InputMethodManager的实例
        if (imm.isActive())
        {
            // 如果开启
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     *安装应用
     */
    public static void installApp(Context context, String filePath)
    {
        // The file must exist at the time of the call; otherwise a short toast is shown instead of
        // an intent.
        File file = new File(filePath);
        if (file.exists())
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK allows starting the activity from a non-Activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The MIME type comes from the path's extension, so an ".apk" path resolves to the
            // package-archive type that package installers handle.
            intent.setDataAndType(Uri.fromFile(file), MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getPath())));
            context.startActivity(intent);
        }
        else
        {
            Toast.makeText(context, "安装失败，文件已被移除", Toast.LENGTH_SHORT).show();
        }
    }

    private static WindowManager wManager;

    /**
     * 打开微信并复制微信号
     * 
     * @param activity
     */
    @SuppressLint("NewApi")
    public static void showWindowView(final Context activity)
    {
        // Runs the follow-up steps only if the app launch in openWX succeeded.
        if (openWX(activity))
        {
            // Sleeps the calling thread for 2000ms before setting the flag and copying the text.
            SystemClock.sleep(2000);
            // Sets MyApp's attention flag, then puts the fixed account text on the clipboard
            // through the text-only ClipboardManager API.
            MyApp.setAttention(true);
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText("demo_wx_account");
            showToast(activity, R.string.toast_copy_wxaccount, Toast.LENGTH_SHORT);
        }
    }

    /**
     * 微信辅助界面(悬浮窗)
     * 
     * @param activity
     */
    @SuppressLint("NewApi")
    public static void showWindow(final Context activity)
    {
        // The window manager comes from the application context and is stored in the static field,
        // so the click handlers below can remove this view.
        wManager = (WindowManager) activity.getApplicationContext().getSystemService(activity.WINDOW_SERVICE);
        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
        // TYPE_PHONE places the window above other apps' windows, which needs the
        // system-alert-window permission.
        wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        // RGBA_8888 gives the window an alpha channel, so translucent parts of the layout stay
        // translucent.
        wmParams.format = PixelFormat.RGBA_8888;

        // 以屏幕左上角为原点，设置x、y初始值
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        wmParams.x = 0;
        // With left-top gravity, x and y are offsets from the screen's top-left; the bar sits 48dp
        // below the top.
        wmParams.y = dip2px(activity, 48);
        // 设置悬浮窗口长宽数据
        wmParams.width = WindowManager.LayoutParams.FILL_PARENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        final View view = LayoutInflater.from(activity).inflate(R.layout.layout_wx_attention, null, false);
        Button btn = (Button) view.findViewById(R.id.btn_copy);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The copy button sets the attention flag, closes the overlay first, then copies
                // the account text and confirms with a toast.
                MyApp.setAttention(true);
                wManager.removeView(view);
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText("demo_wx_account");
                showToast(activity, R.string.toast_copy_wxaccount, Toast.LENGTH_SHORT);
            }
        });

        ImageView iv_close = (ImageView) view.findViewById(R.id.iv_close);
        iv_close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 关闭悬浮窗
                wManager.removeView(view);
            }
        });

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dip2px(activity, 48), dip2px(activity, 48));
        layoutParams.topMargin = dip2px(activity, 187);
        layoutParams.gravity = Gravity.RIGHT;
        layoutParams.rightMargin = dip2px(activity, 18);
        // Adds the inflated view as its own window with wmParams; it stays until one of the two
        // buttons removes it.
        wManager.addView(view, wmParams);

        // The long tip toast is shown alongside the new overlay.
        showToast(activity, R.string.toast_weixin_tips, Toast.LENGTH_LONG);
    }

    /**
     * 获取兴趣列表
     * 
     * @param activity
     * @return
     */
    public static List<Subject> getTopList(Context activity)
    {
        // Reads the cached list from the local database only; getTopListFromNet is what refreshes
        // that cache.
        DBSubject db = DBHelper.getInstance().getDBSubject();
        return db.getTopList();
    }

    public static void getTopListFromNet(final Activity activity)
    {
        // Builds the recommendation request; the user id is added only when a ticket is present,
        // otherwise the request is sent without it.
        final AsyncTaskRequestAPI taskRequest = new AsyncTaskRequestAPI(activity);
        RequestPacket request = new RequestPacket();
        request.api = "/?json=gender/get_subject_recommend";
        if (MyApp.getTicket() != null)
        {
            request.addArgument("userId", MyApp.getTicket().UserId);
        }
        taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener()
        {
            @Override
            public void OnPostExecute(ResponsePacket response)
            {
                // The response is dropped once the activity is finishing, so nothing is written
                // after the screen has closed.
                if (!activity.isFinishing())
                {
                    List<Subject> result = null;
                    DBSubject db = DBHelper.getInstance().getDBSubject();
                    try
                    {
                        // Parses only when there is no error and the body starts with "{"; any
                        // other body is ignored without notice.
                        if (response.Error == null && response.ResponseHTML.startsWith("{"))
                        {
                            JSONObject jsonObject = new JSONObject(response.ResponseHTML);
                            // A missing or null "result" leaves result null, so the database is
                            // left unchanged.
                            if (!jsonObject.isNull("result"))
                            {
                                result = Subject.parseJsonArray(jsonObject.getJSONArray("result"));
                            }
                            if (result != null)
                            {
                                // Stores the parsed subjects through DBSubject, the same store
                                // that getTopList reads.
                                db.saveList(result, true);
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Runs asynchronously: this returns at once, and the cache is updated later in the
        // callback above.
        taskRequest.execute(request);
    }

    /**
     * 打开微信，返回是否成功
     * @param activity
     * @return
     */
    public static boolean openWX(Context activity)
    {
        // Launches a fixed package's launcher activity through an explicit component. Any
        // exception, such as the one raised when that app is not installed, shows a toast and
        // returns false.
        try
        {
            Intent intent = new Intent();
            ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // NEW_TASK allows the launch from a non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(cmp);
            activity.startActivity(intent);
        }
        catch (Exception e)
        {
            showToast(activity, R.string.toast_no_weixin, Toast.LENGTH_LONG);
            return false;
        }
        return true;
    }
    
    /**
     * 可用外部内存
     * @return
     */
    public static long getAvailableExternalMemorySize(){
    	// Returns -1 when external storage is not mounted, so callers can tell "unavailable" from
    	// zero free bytes.
    	if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
    		File path = Environment.getExternalStorageDirectory();
        	StatFs stat = new StatFs(path.getPath());  
        	long blockSize = stat.getBlockSize(); 
        	long availableBlocks = stat.getAvailableBlocks();  
        	// Both factors are longs, so the product cannot overflow int: 4096 bytes times
        	// 1,000,000 blocks is 4,096,000,000, above the int maximum.
        	return availableBlocks * blockSize;
    	}else{
    		return -1;
    	}
    }
    
    /**
     * 可用内部内存
     * @return
     */
    public static long getAvailableInternalMemorySize(){
    	// Measures free space on the internal data partition, which is always present, so no mount
    	// check is needed.
    	File path = Environment.getDataDirectory();
    	StatFs stat = new StatFs(path.getPath());  
    	long blockSize = stat.getBlockSize(); 
    	long availableBlocks = stat.getAvailableBlocks();  
    	return availableBlocks * blockSize;
    }

	/** 角度转弧度 */
	private static double rad(double d)
	{
		// Converts degrees to radians: 180 becomes π.
		return d * Math.PI / 180.0;
	}

	/**
	 * Equatorial radius in kilometres, so GetDistance returns kilometres.
	 */
	private static final double EARTH_RADIUS = 6378.137;

	/**
	 * 计算两点之间的距离
	 */
	public static double GetDistance(double lon1, double lat1, double lon2, double lat2)
	{
		// Haversine formula; note that longitude comes before latitude in the parameter order.
		double radLat1 = rad(lat1);
		double radLat2 = rad(lat2);
		double a = radLat1 - radLat2;
		double b = rad(lon1) - rad(lon2);
		// Central angle between the points. Example: (lon 0, lat 0) to (lon 1, lat 0) gives b ≈
		// 0.017453 and s = 2·asin(sin(0.0087266)) ≈ 0.017453 rad, which is about 111.32 km after
		// scaling.
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
		s = s * EARTH_RADIUS;
		return s;
	}
}
