/*
 * Shows one image from a URL in a zoomable view, either as a static bitmap drawn by the image
 * loader or as a GIF played from the loader's disk-cache file. The arguments are read in
 * onViewCreated and the views are found in onCreateView. Loading starts in bindData from
 * onActivityCreated, which runs after both, so it sees the URL, the size and the views. Progress
 * callbacks move the progress wheel, and the two listeners hide it when loading ends. Taps go to
 * the host activity when it implements OnPhotoTapListener.
 */
package com.dalrotia.xiaobao.Fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.dalrotia.xiaobao.R;
import com.dalrotia.xiaobao.util.Utility;
import com.dalrotia.xiaobao.view.ProgressWheel;

import java.io.File;
import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageViewTouch;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoBrowerPage extends Fragment
{
    private String url = null;
    /**
     * Chooses the path in bindData: true plays the GIF from the disk cache, false displays the
     * bitmap directly.
     */
    private Boolean isGif = false;
    private ProgressWheel progressBar;
    private PhotoView imgPhoto;
    private PhotoViewAttacher mAttacher;
    private GifImageViewTouch imgGifView;

    protected ImageLoader imageLoader = ImageLoader.getInstance();
    protected DisplayImageOptions options1;

    /**
     * Image size from the "Width" and "Height" arguments, 0 when absent; imgHeight decides whether
     * a tall image gets its own attacher.
     */
    private int imgWidth = 0;
    private int imgHeight = 0;

    /**
     * The host activity, set in onAttach and cleared in onDetach; it stays null when the activity
     * does not implement the interface.
     */
    private PhotoViewAttacher.OnPhotoTapListener onPhotoTapListener = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity)
    {
        // onAttach runs before onCreateView, so initView can hand this listener to both image
        // views.
        if (activity instanceof PhotoViewAttacher.OnPhotoTapListener)
            onPhotoTapListener = (PhotoViewAttacher.OnPhotoTapListener)activity;

        // ARGB_8888 keeps four bytes per pixel, and no scaling keeps the image at full size; a
        // 1000x4000 image costs about 16 MB in memory.
        options1 = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .imageScaleType(ImageScaleType.NONE)
                .resetViewBeforeLoading(false)
                .considerExifParams(false)
                .displayer(new FadeInBitmapDisplayer(500))
                .build();
        super.onAttach(activity);
    }

    @Override
    public void onDetach()
    {
        // Drops the reference so the fragment no longer holds the activity once detached.
        onPhotoTapListener = null;
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // By now the arguments and views are set, which bindData depends on.
        bindData();
        super.onActivityCreated(savedInstanceState);
    }
    /**
     * Starts the load for the kind of image given by the arguments; with no GIF flag and a null
     * URL nothing is loaded.
     */
    private void bindData(){
        if (isGif)
        {
            imgPhoto.setVisibility(View.GONE);
            imgGifView.setVisibility(View.VISIBLE);
            Utility.println( "article.Pic.Gif=" + url);
            // The target view is null, so this load only fills the caches; gifLoadingListener then
            // reads the cached file into the GIF view.
            imageLoader.loadImage(url, null, options1, gifLoadingListener, new ImageLoadingProgressListener() {
                @Override
                public void onProgressUpdate(String imageUri, View view, int current, int total) {
                    // The wheel runs from 0 to 360; for example, 512 of 1024 bytes sets it to 180.
                    progressBar.setProgress(Math.round(360.0f * current / total));
                }
            });
        }
        else
            if (url != null)
            {
                // frame.top is where the visible window starts below the status bar, so the
                // display height minus it is the height left for the image.
                Rect frame = new Rect();
                getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);

                // For example, on a 1920-pixel display with frame.top at 72, an image taller than
                // 1848 gets an attacher; a missing Height of 0 never does.
                if (imgHeight > getActivity().getWindowManager().getDefaultDisplay().getHeight() - frame.top) {
                    // Only tall images get this attacher; otherwise mAttacher stays null and
                    // onLoadingComplete leaves the view as it is.
                    mAttacher = new PhotoViewAttacher(imgPhoto);
                }
                Utility.println("article.Pic.Url=" + url);
                imageLoader.displayImage(url, imgPhoto, options1, imageLoadingListener, new ImageLoadingProgressListener() {
                    @Override
                    public void onProgressUpdate(String imageUri, View view, int current, int total) {
                        progressBar.setProgress(Math.round(360.0f * current / total));
                    }
                });
                imgPhoto.setVisibility(View.VISIBLE);
                imgGifView.setVisibility(View.GONE);
            }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The keys are "Url", "IsGif", "Width" and "Height"; without arguments the fields keep
        // their defaults.
        if (getArguments() != null) {
            url = getArguments().getString("Url");
            isGif = getArguments().getBoolean("IsGif", false);
            imgWidth = getArguments().getInt("Width", 0);
            imgHeight = getArguments().getInt("Height", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.photo_brower_page, null, false);
        initView(v);

        return v;
    }

    private void initView(View v){
        progressBar = (ProgressWheel)v.findViewById(R.id.progressBar);
        imgPhoto = (PhotoView) v.findViewById(R.id.imgPhoto);
        // When the image is panned to an edge, an enclosing pager may take the swipe.
        imgPhoto.setAllowParentInterceptOnEdge(true);
        imgPhoto.setOnPhotoTapListener(onPhotoTapListener);
        imgGifView = (GifImageViewTouch) v.findViewById(R.id.imgGifView);
        imgGifView.setAllowParentInterceptOnEdge(true);
        imgGifView.setOnPhotoTapListener(onPhotoTapListener);
    }

    /**
     * Listener for the static-image path; progress starts at 3 of 360 so the wheel shows an arc
     * before the first progress callback.
     */
    public ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
            progressBar.setProgress(3);
            progressBar.setVisibility(View.VISIBLE);
        }
        @Override
        public void onLoadingFailed(String url, View view, FailReason failReason)
        {
            progressBar.setVisibility(View.GONE);
            // On failure the view shows the load-failed icon, stretched to full width and wrapped
            // in height.
            if (view != null)
                if (view instanceof ImageView) {
                    ((ImageView) view).setImageResource(R.drawable.icon_pic_load_faild);
                    ((ImageView) view).setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
        }
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap image)
        {
            progressBar.setVisibility(View.GONE);
            // Runs only for the tall images given an attacher in bindData.
            if (mAttacher != null) {
                mAttacher.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // Delayed 20 ms so the pan runs after CENTER_CROP has been applied; the large
                // vertical drag pushes the image against its top bound, showing the top of the
                // tall image.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mAttacher.onDrag(imgWidth / 2, 99999);
                    }
                }, 20);

                // This separate attacher handles touches on the view, so the edge-intercept and
                // tap settings from initView are repeated on it.
                mAttacher.setAllowParentInterceptOnEdge(true);

                mAttacher.setOnPhotoTapListener(onPhotoTapListener);
            }

        }
        @Override
        public void onLoadingCancelled(String arg0, View arg1)
        {
            progressBar.setVisibility(View.GONE);
        }
    };
    /**
     * Listener for the GIF path; the view is null and the decoded bitmap is unused, because the
     * GIF is read from the disk-cache file.
     */
    private ImageLoadingListener gifLoadingListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
            progressBar.setVisibility(View.VISIBLE);
        }
        @Override
        public void onLoadingFailed(String arg0, View view, FailReason arg2) {
            progressBar.setVisibility(View.GONE);
        }
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap image)
        {
            progressBar.setVisibility(View.GONE);

            // Skips the swap if the GIF view is not the one showing.
            if (imgGifView.getVisibility() == View.VISIBLE)
            {
                // Stops and recycles the previous GifDrawable before it is replaced; the cast
                // expects only GifDrawables in this view.
                if (imgGifView.getDrawable() != null)
                {
                    GifDrawable gifFromImage = (GifDrawable) imgGifView.getDrawable();
                    gifFromImage.stop();
                    gifFromImage.recycle();
                }
                // The file exists because options1 enables cacheOnDisk; if it is not found, the
                // view keeps its current drawable.
                File file = DiskCacheUtils.findInCache(imageUri, ImageLoader.getInstance().getDiskCache());
                if (file != null && file.exists())
                {
                    Utility.println( "gifFile:" + file);
                    try {
                        //通过图片文件生成
                        GifDrawable gifFromFile = new GifDrawable(file);
                        imgGifView.setImageDrawable(gifFromFile);
                    } catch (IOException e) {
                        Utility.println(file.toString());
                        e.printStackTrace();
                        // Uses the application context from the progress wheel for the toast that
                        // reports a GIF that cannot be played.
                        Utility.showToast(progressBar.getContext().getApplicationContext(), R.string.news_gif_play_faild, Toast.LENGTH_SHORT);
                    }
                }
            }
        }
        @Override
        public void onLoadingCancelled(String arg0, View arg1) {
            progressBar.setVisibility(View.GONE);
        }
    };
}
