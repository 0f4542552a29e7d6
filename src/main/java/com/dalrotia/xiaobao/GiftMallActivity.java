/*
 * Hosts a two-page gift screen: a ViewPager with the lottery fragment and the gift list fragment,
 * kept in step with a RadioGroup of tabs in both directions. It shows the user's money from the
 * stored ticket and opens the gift log, or the login screen when no ticket exists. When the
 * comma-separated setting from MyApp enables it, it also offers a rewarded video ad; finishing the
 * video posts a click request to the server and shows any money awarded. The pending request task
 * is shared by thirdAdClick and onDestroy, and each cancels it if it is still running.
 */
package com.dalrotia.xiaobao;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.dalrotia.xiaobao.Fragment.GiftListFragment;
import com.dalrotia.xiaobao.Fragment.GiftLotteryFragment;
import com.dalrotia.xiaobao.Fragment.MyFragmentPagerAdapter;
import com.dalrotia.xiaobao.entity.UserInfo;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.Utility;

import java.util.ArrayList;

import net.youmi.android.video.VideoAdManager;
import net.youmi.android.video.listener.VideoAdListener;
import net.youmi.android.video.listener.VideoAdRequestListener;

public class GiftMallActivity extends BaseFragmentActivity implements
		View.OnClickListener {

	/**
	 * These values match the page indexes set up in bindView, where the lottery fragment is added
	 * first and the list fragment second.
	 */
	public static final int GIFT_LOTTERY = 0;
	public static final int GIFT_MALL = 1;

	private ProgressBar progHeader;
	private RadioGroup pnlTabs;
	private ViewPager viewPager1;
	private TextView labMoney;
	private Button btnMyGift;
	/**
	 * Holds at most one outstanding reward request; a running one is cancelled before a new one
	 * starts and again when the activity is destroyed.
	 */
	private AsyncTaskRequestAPI taskAdClick;

	/**
	 * Fields of the ad setting; index 2 switches the video button on and index 3 is its label, so
	 * at least four fields are required.
	 */
	private String[] youmiStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.gift_mall);

		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		Button btnAudio = (Button) this.findViewById(R.id.btnAudio);
		String ShowYoumiAd = MyApp.getShowYoumiAdV2();
		// For example "a,b,1,Watch" splits into four fields with "1" third, so the ad is preloaded
		// and the button reads "Watch"; a null setting leaves the button as the layout defines it.
		if (ShowYoumiAd != null) {
			youmiStr = ShowYoumiAd.split(",");
			if (youmiStr != null && youmiStr.length > 3
					&& "1".equals(youmiStr[2])) {
				setVideoAd();
				btnAudio.setVisibility(View.VISIBLE);
				btnAudio.setText(youmiStr[3]);
				btnAudio.setOnClickListener(this);
			} else {
				btnAudio.setVisibility(View.GONE);
			}
		}
		// The channel check only hides the button, so an ad preloaded above stays requested but
		// cannot be started from here.
		if (MyApp.isChannelShield()) {
			btnAudio.setVisibility(View.GONE);
		}

		progHeader = (ProgressBar) findViewById(R.id.progHeader);
		pnlTabs = (RadioGroup) findViewById(R.id.pnlTabs);
		// The checked tab is matched by its child position, so the tab order in the layout must
		// match the page order.
		pnlTabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				for (int i = 0; i < pnlTabs.getChildCount(); i++) {
					if (pnlTabs.getChildAt(i).getId() == checkedId) {
						viewPager1.setCurrentItem(i, true);
						break;
					}
				}
			}
		});
		viewPager1 = (ViewPager) findViewById(R.id.viewPager1);
		labMoney = (TextView) findViewById(R.id.labMoney);

		btnMyGift = (Button) findViewById(R.id.btnMyGift);
		btnMyGift.setOnClickListener(this);
		bindView();
	}

	/**
	 * Sets the prompt shown when the user leaves a video early and preloads an ad; request results
	 * are only logged.
	 */
	private void setVideoAd() {
		VideoAdManager
				.getInstance(this)
				.getVideoAdSetting()
				.setInterruptsTips("是否要退出视频\n当前未播放完，退出后不奖励金币");
		VideoAdManager.getInstance(this).requestVideoAd(
				new VideoAdRequestListener() {

					@Override
					public void onRequestSucceed() {
						Log.d("videoPlay", "请求成功");
					}

					@Override
					public void onRequestFail(int errorCode) {
						Log.d("videoPlay", "请求失败，错误码为:" + errorCode);
					}
				});
	}

	/**
	 * Of these callbacks only a completed play leads to a reward request; the others only log.
	 */
	VideoAdListener videoListener = new VideoAdListener() {

		public void onVideoPlayFail() {
			Log.d("videoPlay", "failed");
		}

		public void onVideoPlayComplete() {
			Log.d("videoPlay", "complete");
			thirdAdClick();
		}

		public void onVideoPlayInterrupt() {
			Log.d("videoPlay", "interrupt");
		}

		public void onDownloadComplete(String id) {
			Log.e("videoPlay", "download complete: " + id);
		}

		public void onNewApkDownloadStart() {
			Log.e("videoPlay", "开始下载");
		}

		public void onVideoLoadComplete() {
			Log.e("videoPlay", "视频加载完成");
		}

		public void onVideoCallback(boolean completeEffect) {
			Log.d("videoPlay", "completeEffect:" + completeEffect);
		}
	};


	/**
	 * Does nothing without a logged-in ticket, since the request identifies the user by its
	 * UserId.
	 */
	private void thirdAdClick() {
		UserInfo user = MyApp.getTicket();
		if (user != null) {
			if ((taskAdClick != null)
					&& (taskAdClick.getStatus().equals(AsyncTask.Status.RUNNING))) {
				taskAdClick.cancel(true);
			}
			taskAdClick = new AsyncTaskRequestAPI(this);
			RequestPacket request = new RequestPacket();
			request.api = "/?json=gender/gdt_ad_click";
			if (user != null) {
				request.addArgument("userId", user.UserId);
			}
			request.addArgument("isApp", 0);
			request.addArgument("platForm", "YOUMI");
			request.addArgument("adTitle", "YOUMI");
			taskAdClick.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {

				@Override
				public void OnPostExecute(ResponsePacket response) {
					// The response body is read as the awarded amount; a toast appears only for a
					// value above zero, and non-numeric text just prints a stack trace.
					if (response.Error == null) {
						if (response.ResponseHTML != null) {
							try {
								int money = Integer
										.parseInt(response.ResponseHTML);
								if (money > 0) {
									Utility.showToastMoney(
											GiftMallActivity.this, money);
								}
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}
					}
				}
			});
			taskAdClick.executeExt(request);
		}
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

	public void setHeaderWaiting(boolean show) {
		if (show) {
			progHeader.setVisibility(View.VISIBLE);
		} else {
			progHeader.setVisibility(View.GONE);
		}
	}

	public void setMoney(int money) {
		labMoney.setText(String.valueOf(money));
	}

	/**
	 * Fills the money label from the ticket, or "0" when logged out, then attaches the two pages
	 * whose list order defines the page indexes.
	 */
	private void bindView() {
		if (MyApp.getTicket() != null) {
			labMoney.setText(MyApp.getTicket().Money.toString());
		} else {
			labMoney.setText("0");
		}
		ArrayList<Fragment> tabPages = new ArrayList<Fragment>();
		tabPages.add(new GiftLotteryFragment());
		tabPages.add(new GiftListFragment());

		MyFragmentPagerAdapter adapter = new MyFragmentPagerAdapter(
				getSupportFragmentManager(), tabPages);
		viewPager1.setAdapter(adapter);
		viewPager1.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				// Together with the tab listener this keeps tab and page aligned whichever one the
				// user changes.
				checkRadio(position);
			}
		});

		viewPager1.setCurrentItem(0);
	}

	/**
	 * A position outside the tab count checks nothing; each child is assumed to be a RadioButton.
	 */
	private void checkRadio(int position) {
		for (int i = 0; i < pnlTabs.getChildCount(); i++) {
			if (i == position) {
				RadioButton rb = (RadioButton) pnlTabs.getChildAt(i);
				rb.setChecked(true);
				break;
			}
		}
	}

	/**
	 * Moves the pager only for a position that has a matching tab, so out-of-range values are
	 * ignored.
	 */
	public void selectTabPage(int position) {
		for (int i = 0; i < pnlTabs.getChildCount(); i++) {
			if (i == position) {
				viewPager1.setCurrentItem(i, true);
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			this.finish();
			break;
		case R.id.btnAudio:
			VideoAdManager.getInstance(this).showVideo(this, videoListener);
			break;
		case R.id.btnMyGift:
			if (MyApp.getTicket() != null) {
				Intent intent = new Intent(this, GiftLogActivity.class);
				// The gift log gets Type 0 from the lottery page and 1 from any other page.
				if (viewPager1.getCurrentItem() == 0) {
					intent.putExtra("Type", 0);
				} else {
					intent.putExtra("Type", 1);
				}
				startActivity(intent);
			} else {
				Utility.showToast(getApplicationContext(),
						R.string.alert_please_login, 0);
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the ad manager and cancels a still-running reward request so its callback does
		// not fire after the screen is gone.
		VideoAdManager.getInstance(this).onDestroy();
		super.onDestroy();
		if ((taskAdClick != null)
				&& (taskAdClick.getStatus().equals(AsyncTask.Status.RUNNING))) {
			taskAdClick.cancel(true);
		}
	}

}
