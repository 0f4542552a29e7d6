/*
 * Splash screen that refreshes online config parameters into MyApp, then picks one start view. In
 * order, it tries a cached home ad banner, then a SplashAd container when the first and fifth
 * ShowGDTAD fields are "1". Failing both, it shows a cached start picture under five days old,
 * decoded by GetStartPicTask, or falls back to showWelcome's default or VIP layout. It also starts
 * ad SDK setup and goods-map loading on background threads. A delayed handler then calls enter,
 * which opens MainActivity with any tapped homeAd, and onDestroy recycles the decoded start
 * bitmap.
 */
package com.dalrotia.xiaobao;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.qq.e.splash.SplashAd;
import com.qq.e.splash.SplashAdListener;
import com.umeng.analytics.MobclickAgent;
import com.dalrotia.xiaobao.entity.AdItem;
import com.dalrotia.xiaobao.entity.UserInfo;
import com.dalrotia.xiaobao.entity.VipLevel;
import com.dalrotia.xiaobao.util.AsyncTask;
import com.dalrotia.xiaobao.util.GoodUtils;
import com.dalrotia.xiaobao.util.ImageUtil;
import com.dalrotia.xiaobao.util.StringUtils;
import com.dalrotia.xiaobao.util.Utility;

import java.io.File;
import java.util.Date;

import net.youmi.android.AdManager;
import net.youmi.android.spot.SpotManager;

public class WelcomeActivity extends Activity implements View.OnClickListener {
	private ImageView imgStart;
	private Bitmap startBitmap = null;
	
	private AdItem homeAd = null;
	private DisplayImageOptions options;
	private ImageLoader imageloader;
	
	/**
	 * Built once per instance and reused by every displayImage call here. It uses disk cache only,
	 * no memory cache, and RGB_565 bitmaps, which take half the bytes of ARGB_8888.
	 */
	public WelcomeActivity(){
		options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory(false)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true).resetViewBeforeLoading(true)
				.cacheOnDisc(true).build();
		imageloader=ImageLoader.getInstance();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		MobclickAgent.updateOnlineConfig(this.getApplicationContext());//友盟客户端参数
		MyApp.initJPushService(this.getApplicationContext());// 初始化JPush服务
		
		// Each parameter overwrites the MyApp value only when non-empty, so previously stored
		// values remain when the config is unset.
		String  ShowGame = MobclickAgent.getConfigParams(this, "ShowGame");
		if (!TextUtils.isEmpty(ShowGame)) {
			MyApp.setShowGame(ShowGame);
		}
		
		String  AdOrder = MobclickAgent.getConfigParams(this, "AdOrder");
		if (!TextUtils.isEmpty(AdOrder)) {
			MyApp.setAdOrder(AdOrder);
		}
		
		String  ShowNativeAd = MobclickAgent.getConfigParams(this, "ShowNativeAd");
		if (!TextUtils.isEmpty(ShowNativeAd)) {
			MyApp.setShowNativeAd(ShowNativeAd);
		}
		
		// Counts one more start on every creation of this activity.
		int count = MyApp.getStartCount();
		MyApp.setStartCount(count + 1);
		
		String[] txtid = null;
		// The comma-split fields are kept in txtid for the splash-ad decision further down.
		String  ShowGDTAD = MobclickAgent.getConfigParams(this, "ShowGDTAD");
		if (!TextUtils.isEmpty(ShowGDTAD)) {
			MyApp.setShowGDTAD(ShowGDTAD);
			txtid = ShowGDTAD.split(",");
		}
		
		// Unlike the other parameters, this one and CanPayByGold are stored whenever non-null, so
		// an empty string is also saved.
		String awardGold = MobclickAgent.getConfigParams(this, "VipAwardGold");
		if (awardGold != null) {
			MyApp.setAwardGold(awardGold);
		}
		
		String canPayByGold = MobclickAgent.getConfigParams(this, "CanPayByGold");
		if (canPayByGold != null) {
			MyApp.setCanPayByGold(canPayByGold);
		}
		
		String AdShield = MobclickAgent.getConfigParams(this, "AdShield");
		if (!TextUtils.isEmpty(AdShield)) {
			MyApp.setAdShield(AdShield);
		}
		
		String ShowYoumiAdV2 = MobclickAgent.getConfigParams(this, "ShowYoumiAdV2");
		if (!TextUtils.isEmpty(ShowYoumiAdV2)) {
			MyApp.setShowYoumiAdV2(ShowYoumiAdV2);
		}
	
		String UserCenterBg = MobclickAgent.getConfigParams(this, "UserCenterBg");
		if (!TextUtils.isEmpty(UserCenterBg)) {
			MyApp.setUserCenterBg(UserCenterBg);
		}
		String BannerAdPercent = MobclickAgent.getConfigParams(this, "BannerAdPercent");
		if (!TextUtils.isEmpty(BannerAdPercent)) {
			MyApp.setBannerAdPercent(BannerAdPercent);
		}
		
		MyApp.getBannerAdType();
		
		Utility.getTopListFromNet(this);
		
		boolean ad = false;
		AdItem ai = MyApp.getHomeAd();
		
		// The home ad is used only if its banner is already in the disk cache, so the splash never
		// waits on a download for it.
		if (ai != null && imageloader != null && imageloader.getDiskCache().get(ai.Banner) != null) {
			ad = true;
			showHomeAd(ai);
		} else {
			// Needs at least five fields. For example, "1,0,0,0,1" splits into five with fields 0
			// and 4 equal to "1", taking the ad path, while "1,0,0,0" has only four and is
			// skipped.
			if (txtid != null && txtid.length > 4) {
				
				if ("1".equals(txtid[0]) && "1".equals(txtid[4])) {
					ad = true;
					setContentView(R.layout.layout_ad_gdt);
					

					// Even when the channel is shielded, the ad layout is set and ad stays true,
					// which keeps the longer 3000 ms delay.
					if (!MyApp.isChannelShield()) {//渠道不屏蔽广点通
						FrameLayout splashContainer=(FrameLayout)findViewById(R.id.splashcontainer);
						new SplashAd(this, splashContainer, "YOUR_GDT_APP_ID", "YOUR_GDT_POSITION_ID", new SplashAdListener() {
							
							@Override
							public void onAdPresent() {
								Log.i("test", "present");
							}
							
							@Override
							public void onAdFailed(int errCode) {
								Log.i("test", "onAdFailed");
							}
							
							@Override
							public void onAdDismissed() {
								Log.i("test", "onAdDismissed");
							}
						});
					} 
				} 
			}
		}
		
		if (!ad) {
			String StartPagePic = MobclickAgent.getConfigParams(this, "StartPagePic");
			if(StartPagePic == null || !StartPagePic.startsWith("http")){
				//加载自己的app默认启动页是
				showWelcome();
			}else{
				if(imageloader == null || imageloader.getDiskCache() == null || imageloader.getDiskCache().getDirectory() == null){
					showWelcome();
				}else{
					File startPicFile = new File(imageloader.getDiskCache().getDirectory().getAbsolutePath()+"/loading.png");
					//缓存的启动页图片只在5天内使用
					if (!startPicFile.exists() || startPicFile.lastModified() <= System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 5) {
						showWelcome();
					}else{
						UserInfo user = MyApp.getTicket();	
						// isMyPic is true when the stored start-page date equals today's
						// "yyyy-MM-dd" string.
						boolean isMyPic=MyApp.getStartPagePicDate().equals(StringUtils.formatDateTime(new Date(), "yyyy-MM-dd"));
						if (user == null || user.IsVip == 0 || user.CurrentCover == null || !user.CurrentCover.startsWith("http://") || !isMyPic) {
							if(user != null && user.IsVip != 0){
								MyApp.setStartPagePicDate();
							}
							setContentView(R.layout.startpage);
							imgStart = (ImageView) findViewById(R.id.imgStart);
							imgStart.setOnClickListener(this);
							// The file is decoded off the UI thread, and onPostExecute puts the
							// result into imgStart.
							GetStartPicTask task = new GetStartPicTask();
							task.execute(startPicFile);
						} else {
							showWelcome();
						}
					}
				}
			}
		}
		
		
		MyApp.loadNativeAdViews(this);
		
		// Youmi AdManager setup runs on its own thread, while the splash spot ads are requested on
		// the main thread below.
		new Thread(new Runnable() {
			public void run() {
				AdManager.getInstance(WelcomeActivity.this).init("YOUR_YOUMI_APP_ID", "YOUR_YOUMI_APP_SECRET");
			}
		}).start();
		
		
		SpotManager.getInstance(this).loadSplashSpotAds();
		
		// Errors while loading the goods map are printed and swallowed, so they never reach the
		// splash flow.
		new Thread(new Runnable() {
			public void run() {
				try {
					GoodUtils.loadGoodMap(WelcomeActivity.this.getApplicationContext());
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}).start(); 
		
		
		// The isFinishing check skips the automatic enter if the activity is already closing, for
		// example after a tap on a plain start picture called enter. The delay is 3000 ms when an
		// ad was chosen and 2000 ms otherwise.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (!WelcomeActivity.this.isFinishing()) {
					enter();
				}
			}
		},ad ? 3000 : 2000);
		
		sendBroadcast(new Intent("com.dalrotia.intent.action.AD_ACTIONS"));
	}
	
	/**
	 * Swallows the back key so the splash cannot be left early, while other keys get default
	 * handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The default layout applies when there is no ticket, the user is not VIP, or the cover is
	 * empty. It reveals one store badge chosen from the lowercased UMENG_CHANNEL meta-data.
	 */
	private void showWelcome() {
		if (MyApp.getTicket() == null || MyApp.getTicket().IsVip == 0 || TextUtils.isEmpty(MyApp.getTicket().CurrentCover)) {
			setContentView(R.layout.welcome);
			ImageView imgBaidu = (ImageView)findViewById(R.id.imgBaidu);
	
			String channel = Utility.getMetaData(WelcomeActivity.this, "UMENG_CHANNEL").toLowerCase();
				if(channel.startsWith("baidu") || channel.equals("91") || channel.equals("hiapi")){                   
					// The "91" and "hiapi" channels reuse the imgBaidu view with a different
					// drawable.
					if(channel.equals("91") || channel.equals("hiapi")){
						imgBaidu.setImageResource(R.drawable.icon_hiapk);
					}
					imgBaidu.setVisibility(View.VISIBLE);	
				} else  if(channel.equals("360")){
					ImageView img360= (ImageView)findViewById(R.id.img360);
					img360.setVisibility(View.VISIBLE);
				}else if(channel.equals("lenovo")){
					ImageView imgLenovo=(ImageView)findViewById(R.id.imgLenovo);
					imgLenovo.setVisibility(View.VISIBLE);
				}else if(channel.equals("anzhi")){
					ImageView imgAnzhi=(ImageView)findViewById(R.id.imgAnzhi);
					imgAnzhi.setVisibility(View.VISIBLE);
				}else if(channel.equals("wandoujia")){
					ImageView imgWandoujia=(ImageView)findViewById(R.id.imgWandoujia);
					imgWandoujia.setVisibility(View.VISIBLE);
				}else if(channel.equals("huawei")){
					ImageView imghuwei=(ImageView)findViewById(R.id.imghuwei);
					imghuwei.setVisibility(View.VISIBLE);
				}

			
		} else {
			// The VIP layout is added with addContentView at full MATCH_PARENT size, not set with
			// setContentView.
			View view = LayoutInflater.from(this).inflate(R.layout.welcome_vip, null);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			this.addContentView(view, params);
			
			ImageView imgTxtCover = (ImageView)findViewById(R.id.imgTxtCover);
			String StartPageTxtPic = MobclickAgent.getConfigParams(this, "StartPageTxtPic");
			// Falls back to the bundled drawable when the parameter is missing or not an http
			// address.
			if(StartPageTxtPic == null || !StartPageTxtPic.startsWith("http")) {
				imgTxtCover.setImageResource(R.drawable.img_txt_cover); 
			} else {
				if(imageloader != null) {
					imageloader.displayImage(StartPageTxtPic, imgTxtCover, options, MyApp.imageLoadingListener);
				} else {
					imgTxtCover.setImageResource(R.drawable.img_txt_cover);
				}
			}
			
			TextView labName = (TextView)view.findViewById(R.id.labName);
			labName.setText(MyApp.getTicket().UserNick);
			
			ImageView imgIcon = (ImageView)view.findViewById(R.id.imgIcon);								
			if (TextUtils.isEmpty(MyApp.getTicket().UserIcon)) { 
				imgIcon.setImageResource(R.drawable.icon_user_default);
			} else {
				if(imageloader != null) {
					imageloader.displayImage(MyApp.getTicket().UserIcon, imgIcon, options, MyApp.imageLoadingListener);
				} else {
					imgIcon.setImageResource(R.drawable.icon_user_default);
				}
			}
			
			ImageView imgLevel = (ImageView)view.findViewById(R.id.imgLevel);
			// VipLevel.getVipIcon turns the user's VipPoint total into the level badge drawable.
			imgLevel.setImageResource(VipLevel.getVipIcon(MyApp.getTicket().VipPoint));									
			
			ImageView welcomeIcon = (ImageView)view.findViewById(R.id.imageView1);
			if(imageloader != null) {
				imageloader.displayImage(MyApp.getTicket().CurrentCover, welcomeIcon, options, MyApp.imageLoadingListener);
			}
		
			// The icon fades in and slides up 40 px over 1200 ms. fillAfter holds the final state,
			// and AnimationSet(false) lets each animation keep its own interpolator.
			AlphaAnimation alphaAnimation = new AlphaAnimation(0.0F, 1.0F);
			alphaAnimation.setDuration(1200);
						
			TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 40, 0);
			translateAnimation.setDuration(1200);
						
			AnimationSet animationSet = new AnimationSet(false);
			animationSet.addAnimation(translateAnimation);
			animationSet.addAnimation(alphaAnimation);
			animationSet.setFillAfter(true);							
			imgIcon.startAnimation(animationSet);
		}
	}
	
	/**
	 * Tags imgStart with the AdItem so onClick can tell an ad from a plain start picture. It also
	 * broadcasts a "show" action for the ad.
	 */
	private void showHomeAd(AdItem ad) {
		setContentView(R.layout.startpage1);
		imgStart = (ImageView) findViewById(R.id.imgStart);
		imgStart.setOnClickListener(this);
		if(imageloader != null) {
			imageloader.displayImage(ad.Banner, imgStart, options, MyApp.imageLoadingListener);
		}
		imgStart.setTag(ad);
		
		Intent intent = new Intent("com.dalrotia.intent.action.AD_ACTION");
		intent.putExtra("AdId", ad.AdId);
		intent.putExtra("Action", "show");
		sendBroadcast(intent);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * homeAd is null unless an ad banner was tapped. CLEAR_TOP removes activities above any
	 * existing MainActivity.
	 */
	private void enter() {
		MyApp.setLaunchApp();
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("HomeAd", homeAd);
		startActivity(intent);
		finish();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgStart:
			if (!isFinishing()) {
				// With no tag, the tap enters at once. With an AdItem tag, the item is only saved,
				// and the timed enter later passes it to MainActivity.
				if (v.getTag() == null) {
					enter();
				} else {
					AdItem ad = (AdItem)v.getTag();
					homeAd = ad;
				}
			}
			break;
		}
	}
	
	/**
	 * Decodes the cached start picture as ARGB_8888 with a source density of 240, returning null
	 * on any exception.
	 */
	class GetStartPicTask extends AsyncTask<File, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(File... args) {
			Bitmap bitmap = null;
			try {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inDensity = 240;
				opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
				opt.inPurgeable = true;
				opt.inInputShareable = true;
				bitmap = BitmapFactory.decodeFile(args[0].toString(), opt);
				ImageUtil.addBitmapRef(bitmap);
			} catch (Exception e) {
				e.printStackTrace();
				bitmap = null;
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// UI updates are skipped once closing. The bitmap is kept in startBitmap so onDestroy
			// can recycle it.
			if (!WelcomeActivity.this.isFinishing()) {
				startBitmap = bitmap;
				if (startBitmap != null) {
					imgStart.setImageBitmap(startBitmap);
				} else {
					Utility.println("decode loading.png faild");
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Only the bitmap decoded by GetStartPicTask is recycled here, not images placed by the
		// image loader.
		if (startBitmap != null && !startBitmap.isRecycled()) {
			startBitmap.recycle();
			startBitmap = null;
		}
	}
}
