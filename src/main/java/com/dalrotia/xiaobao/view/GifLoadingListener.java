/*
 * Image loader callback that ties one ProgressWheel to a GIF download and, once the file is in the
 * disk cache, plays it in the sibling gifView. Start, failure and cancel only change the bar when
 * its tag equals the URI, while completion always hides the bar and only touches the gif view when
 * that view's tag matches. When a load completes but no cached file is found, a clear-cache dialog
 * is offered while the count kept by MyApp is below 3. Confirming the dialog empties the disk
 * cache on a background task.
 */
package com.dalrotia.xiaobao.view;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.dalrotia.xiaobao.Fragment.ClearCacheDialog;
import com.dalrotia.xiaobao.MyApp;
import com.dalrotia.xiaobao.R;
import com.dalrotia.xiaobao.util.AsyncTask;
import com.dalrotia.xiaobao.util.FileUtils;
import com.dalrotia.xiaobao.util.StringUtils;
import com.dalrotia.xiaobao.util.Utility;

import java.io.File;
import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class GifLoadingListener implements ImageLoadingListener {
    private String gif;
    private boolean autoPlay = false;
    private ProgressWheel progressBar;
    /**
     * Built the first time a cached file is missing and reused on later misses seen by this
     * listener.
     */
    private ClearCacheDialog dialog;

    public GifLoadingListener(String gif, ProgressWheel progressBar) {
        this.progressBar = progressBar;
        this.gif = gif;
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        if (imageUri.equals(progressBar.getTag())) {
            progressBar.setVisibility(View.VISIBLE);
            // The wheel becomes visible with progress 3; no later callback here changes that
            // value.
            progressBar.setProgress(3);
        }
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        if (imageUri.equals(progressBar.getTag())) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // Hidden without the tag check that the other callbacks use.
        progressBar.setVisibility(View.GONE);

        // The gif view is looked up in the bar's parent, so both views must share it; a missing
        // view or a different tag skips everything below.
        GifImageView gifImgView = (GifImageView) ((ViewGroup) progressBar.getParent()).findViewById(R.id.gifView);
        if (gifImgView != null && imageUri.equals((String) gifImgView.getTag())) {
            // The old drawable is stopped and recycled before it is replaced; the cast assumes the
            // view only holds a GifDrawable.
            if (gifImgView.getDrawable() != null) {
                GifDrawable drawable = ((GifDrawable) gifImgView.getDrawable());
                drawable.stop();
                drawable.recycle();
            }

            // loadedImage is not used; the animation is decoded from the file the loader cached.
            File imageFile = DiskCacheUtils.findInCache(imageUri, ImageLoader.getInstance().getDiskCache());

            if (imageFile == null) {
                if (dialog == null) {
                    dialog = new ClearCacheDialog(progressBar.getContext(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clearCache();
                            dialog.dismiss();
                        }
                    }, R.style.MyDialog);

                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.getWindow().setLayout(dialog.getWindow().getWindowManager().getDefaultDisplay().getWidth() - Utility.dip2px(progressBar.getContext(), 40), ViewGroup.LayoutParams.WRAP_CONTENT);
                }

                // A count of 0 records the date through setClearDate; the dialog is shown only
                // while the count is below 3, and each showing adds 1, so counts 0, 1 and 2 show
                // it.
                int times = MyApp.getClearTimes();
                if (times == 0)
                    MyApp.setClearDate();
                if (dialog != null && times < 3) {
                    dialog.show();
                    // 次数+1
                    MyApp.setClearTimes(++times);
                }
            }
            // With no cached file, the gif view gets no new drawable.
            if (imageFile != null && imageFile.exists()) {
                try {
                    GifDrawable gifDrawable = new GifDrawable(imageFile);
                    gifImgView.setImageDrawable(gifDrawable);
                    gifImgView.setVisibility(View.VISIBLE);
                    Utility.println("gifView.setImageDrawable:" + gifDrawable);
                } catch (IOException e) {
                    Utility.println(imageFile.toString());
                    e.printStackTrace();
                    Utility.showToast(progressBar.getContext().getApplicationContext(), R.string.news_gif_play_faild, 0);
                }
            }
        }
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        if (imageUri.equals(progressBar.getTag())) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Measures the loader's disk cache directory; a size of zero or less only shows a toast.
     * Otherwise the deletion runs on AsyncTaskClearCache, and the success toast with the measured
     * size is shown right after the task starts, not when it finishes. Any exception is printed
     * and swallowed.
     */
    private void clearCache() {
        File icon = ImageLoader.getInstance().getDiskCache().getDirectory();
        try {
            // 这个地方检测一下是否有缓存的数据，如果有才执行清空操作
            long size = FileUtils.getDirSize(icon);
            if (size <= 0) {
                Utility.showToast(MyApp.getInstance(), R.string.toast_clear_cache, 1);
                return;
            }
            if (icon != null) {
                //这里采用另一个单独的线程
                AsyncTaskClearCache task = new AsyncTaskClearCache();
                task.executeExt(icon.getAbsolutePath());

                Utility.showToast(MyApp.getInstance(), MyApp.getInstance().getString(R.string.setting_clear_cache_success, StringUtils.formatFileSize(size)), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asynctask that cleans the cache
     */
    class AsyncTaskClearCache extends AsyncTask<String, Void, Boolean> {
        public AsyncTaskClearCache() {
            super();
        }

        /**
         * Deletes the files under the given path away from the main thread; the result is true on
         * success and false on IOException, and onPostExecute ignores it.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            Utility.println("clear cache:" + params[0]);
            try {
                FileUtils.clearFiles(params[0]);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
