/*
 * Shows an article's pictures in a full-screen swipeable pager, one PhotoBrowerPage fragment per
 * picture. onCreate reads the article, start position and optional GIF URL from the intent, then
 * initView wires the buttons, the adapter and a "current/total" counter label. The download button
 * copies the current picture's file from the image loader's disk cache into the app folder and
 * asks the media scanner to index it. Tapping a photo shows or hides the top panel.
 */
package com.dalrotia.xiaobao;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.dalrotia.xiaobao.Fragment.PhotoBrowerPage;
import com.dalrotia.xiaobao.entity.Article;
import com.dalrotia.xiaobao.entity.Pic;
import com.dalrotia.xiaobao.util.FileUtils;
import com.dalrotia.xiaobao.util.StringUtils;
import com.dalrotia.xiaobao.util.Utility;
import com.dalrotia.xiaobao.view.HackyViewPager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoBrowerActivity extends BaseFragmentActivity implements
		View.OnClickListener, PhotoViewAttacher.OnPhotoTapListener {
	private HackyViewPager viewPager = null;
	private Article article = null;
	/**
	 * Screen width in pixels, read once in onCreate and given to every page as its target width.
	 */
	private int imgWidth = 0;
	private int initPosition = 0;
	private boolean showToolBar = true;
	private RelativeLayout pnlTop = null;
	protected UMSocialService mController;
	private TextView labTitle;
	/**
	 * GIF URL passed in the intent; when it is non-empty, pages get no width or height arguments.
	 */
	private String url;
	private final static int REQ_CODE_COMMENT = 101;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_brower);
		url = getIntent().getStringExtra("GIFUrl");
		if(url!=null){
			System.out.println("=======url====== "+url);
		}
		// Without an Article extra, initView is skipped, so the pager gets no adapter and the view
		// fields stay null.
		article = (Article) getIntent().getSerializableExtra("Article");
		initPosition = getIntent().getIntExtra("Position", 0);
		showToolBar = getIntent().getBooleanExtra("ShowToolBar", true);

		mController = UMServiceFactory.getUMSocialService(
				"com.umeng.share", RequestType.SOCIAL);
		imgWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		if (article != null) {
			// Articles without a picture list show their single picture
			if (article.PicList == null) {
				article.PicList = new ArrayList<Pic>();
				article.PicList.add(article.Pic_2);
				article.PicCount = 1;
			}
			initView();
		}

	}

	private void initView() {
		pnlTop = (RelativeLayout) findViewById(R.id.pnlTop);
		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		Button btnDownload = (Button) findViewById(R.id.btnDownload);
		btnDownload.setOnClickListener(this);
		labTitle = (TextView) findViewById(R.id.labTitle);

		viewPager = (HackyViewPager) findViewById(R.id.viewPager1);
		viewPager.setPageMargin(30);
		viewPager.setAdapter(new PageAdapter(getSupportFragmentManager(),
				article.PicList));

		ViewPager.OnPageChangeListener onPageChange = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}
			@Override
			public void onPageSelected(int position) {
				// Pager positions start at zero, so the label adds one; index 2 of 5 pictures
				// reads "3/5".
				labTitle.setText((position + 1) + "/"
						+ article.PicList.size());
			}
		};
		viewPager.setOnPageChangeListener(onPageChange);
		// Position 0 is already the pager's default, so only 1 to size-1 is applied; any other
		// value leaves the first page showing.
		if (initPosition > 0 && initPosition < article.PicList.size()) {
			viewPager.setCurrentItem(initPosition);
		}
		// A single picture shows no counter at all.
		if (article.PicList.size()>1) {
			labTitle.setText((viewPager.getCurrentItem() + 1) + "/"
					+ article.PicList.size());
		} else {
			labTitle.setText(null);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnDownload:
			// The pager's current index selects the picture to save, using the same list the
			// adapter shows.
			Pic pic = article.PicList.get(viewPager.getCurrentItem());
			if (FileUtils.isSDWriteable()) {

				File appDir = new File(MyApp.APP_DIR);
				// mkdir returns false when the folder already exists, which is the usual case and
				// not an error.
				if (appDir.mkdir()) {
					System.out.println("created root dir:" + MyApp.APP_DIR);
				}
				String imgUrl = pic.Url;
				if (pic.Gif != null) {
					imgUrl = pic.Gif;
				}
				// Copy the already cached image instead of downloading it again
				File filePath = DiskCacheUtils.findInCache(imgUrl,
						ImageLoader.getInstance().getDiskCache());
				if (filePath != null && filePath.exists()) {
					try {
						// The name uses the time to the second plus ".gif" or ".jpg", chosen only
						// by the URL's ending, so two saves within one second get the same name.
						String newFilePath = MyApp.APP_DIR
								+ StringUtils.formatDateTime(new Date(),
										"yyyyMMddHHmmss")
								+ (imgUrl.endsWith(".gif") ? ".gif" : ".jpg");
						FileUtils.copyFile(filePath.getAbsolutePath(),
								newFilePath);
						Uri localUri = Uri.fromFile(new File(newFilePath));
						// Asks the media scanner to index the new file so it appears in the device
						// gallery.
						Intent localIntent = new Intent(
								"android.intent.action.MEDIA_SCANNER_SCAN_FILE",
								localUri);
						sendBroadcast(localIntent);
						Utility.showToast(getApplicationContext(),
								R.string.news_save_pic_success, 0);

					} catch (IOException e) {
						Utility.showToast(getApplicationContext(),
								R.string.alert_save_fail, 0);
						e.printStackTrace();
					}
				} else {
					Utility.showToast(getApplicationContext(),
							R.string.alert_IOError, 0);
				}
			} else {
				Utility.showToast(getApplicationContext(),
						R.string.alert_SDCardInvalid, 0);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * A state pager adapter destroys off-screen fragments and keeps only their saved state, so
	 * getItem builds a fresh fragment with fresh arguments each time.
	 */
	public class PageAdapter extends FragmentStatePagerAdapter {
		private List<Pic> photos = null;

		public PageAdapter(FragmentManager fm, List<Pic> photos) {
			super(fm);
			this.photos = photos;
		}

		@Override
		public Fragment getItem(int position) {

			Pic pic = photos.get(position);
			PhotoBrowerPage fargment = new PhotoBrowerPage();
			Bundle bundle = new Bundle();
			bundle.putString("Url", pic.Gif == null ? pic.Url : pic.Gif);
			bundle.putBoolean("IsGif", pic.Gif != null);
			// Height keeps the picture's aspect ratio at screen width: a 1080-pixel screen and an
			// 800x600 picture give 1080*600/800 = 810; the cast back to int drops any fraction.
			if (TextUtils.isEmpty(url)) {
				bundle.putInt("Width", imgWidth);
				int heiht = (int) ((float) imgWidth * pic.Height.intValue() / pic.Width.intValue());
				bundle.putInt("Height", heiht);
			}
			fargment.setArguments(bundle);
			return fargment;
		}

		@Override
		public int getCount() {
			// A null list gives an empty pager instead of an exception.
			return photos != null ? photos.size() : 0;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPhotoTap(View view, float x, float y) {
		// Each tap flips the panel between visible and gone, whatever its state was.
		if (pnlTop.getVisibility() == View.VISIBLE) {
			pnlTop.setVisibility(View.GONE);
		} else {
			pnlTop.setVisibility(View.VISIBLE);
		}
	}
}
