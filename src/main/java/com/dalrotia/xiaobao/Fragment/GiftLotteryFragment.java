/*
 * Drives a spinning prize dial and a rotating winners list inside GiftMallActivity. A tap on the
 * start button sends a lottery request. The JSON result picks where the dial stops, and when the
 * 7-second spin ends the result decides whether the balance is updated, a prize dialog opens, or a
 * guest is sent to log in. Separately, a Handler loop fetches winners every 10 seconds, fills
 * whichever of two list panels is hidden and flips the ViewFlipper to it. Each request runs on an
 * AsyncTaskRequestAPI task; a still-running one is cancelled when it is re-sent and again in
 * onDestroy.
 */
package com.dalrotia.xiaobao.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.dalrotia.xiaobao.AsyncTaskRequestAPI;
import com.dalrotia.xiaobao.GetGiftActivity;
import com.dalrotia.xiaobao.GiftMallActivity;
import com.dalrotia.xiaobao.LoginActivity;
import com.dalrotia.xiaobao.MyApp;
import com.dalrotia.xiaobao.OnAsyncTaskEventListener;
import com.dalrotia.xiaobao.R;
import com.dalrotia.xiaobao.entity.Lottery;
import com.dalrotia.xiaobao.entity.WinningLog;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.StringUtils;
import com.dalrotia.xiaobao.util.Utility;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftLotteryFragment extends Fragment implements OnClickListener {

	/**
	 * Poll interval for the winners list: 10,000 ms between history requests.
	 */
	private static final int DELAYED_TIME = 1000 * 10;
	/**
	 * Image loader settings for the dial picture, built once in onCreate and reused for every
	 * load.
	 */
	private DisplayImageOptions options;
	/**
	 * Host captured in onAttach; the cast throws ClassCastException if the fragment is attached to
	 * any other activity. Used to toggle the header spinner and to show the balance.
	 */
	private GiftMallActivity parent;
	private ImageView imgDial;
	private Button btnStart;
	private TextView labCount;
	/**
	 * Flips between pnlHistoryA and pnlHistoryB so new winners are filled off-screen before being
	 * shown.
	 */
	private ViewFlipper pnlHistory;
	private LinearLayout pnlHistoryA;
	private LinearLayout pnlHistoryB;
	/**
	 * Kept so that a still-running request can be cancelled before a new one starts, and again on
	 * destroy.
	 */
	private AsyncTaskRequestAPI taskRequestLottery;
	private AsyncTaskRequestAPI taskRequestHistory;
	/**
	 * Side length in pixels of the square dial; it stays 0 until onActivityCreated computes it
	 * from the screen width.
	 */
	private int imgWidth = 0;

	@Override
	public void onAttach(Activity activity) {
		parent = (GiftMallActivity) activity;
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.NONE)
				.resetViewBeforeLoading(false)
				
				.considerExifParams(false)
				.build();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.gift_lottery, container, false);
		initView(rootView);
		return rootView;
	}

	private void initView(View view) {
		imgDial = (ImageView) view.findViewById(R.id.imgDial);
		btnStart = (Button) view.findViewById(R.id.btnStart);
		btnStart.setOnClickListener(this);
		labCount = (TextView) view.findViewById(R.id.labCount);
		pnlHistory = (ViewFlipper) view.findViewById(R.id.pnlHistory);
		pnlHistoryA = (LinearLayout) view.findViewById(R.id.pnlHistoryA);
		pnlHistoryB = (LinearLayout) view.findViewById(R.id.pnlHistoryB);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The dial becomes a square as wide as the screen minus 24dp; this must be set before
		// bindDial posts its sizing runnable. The first history fetch is posted 50 ms later, and
		// after that the runnable reschedules itself.
		imgWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth() - Utility.dip2px(getActivity(), 24);
		bindDial();
		handler.postDelayed(runnable, 50);
		super.onActivityCreated(savedInstanceState);
	}

	private void bindDial() {
		// Hidden until the posted runnable, which runs after layout, has applied the square size,
		// so the dial is never seen at its layout size.
		imgDial.setVisibility(View.GONE);
		imgDial.post(new Runnable() {
			public void run() {
				imgDial.getLayoutParams().width = imgWidth;
				imgDial.getLayoutParams().height= imgWidth;
				imgDial.setVisibility(View.VISIBLE);
			}
		});
		// The dial picture URL comes from Umeng online config; a value that is null or does not
		// start with http leaves whatever image the layout supplies.
		String lotteryDialPic = MobclickAgent.getConfigParams(getActivity(), "LotteryDialPicV2");
		Utility.println("lotteryDialPic=" + lotteryDialPic);
		if (lotteryDialPic != null && lotteryDialPic.startsWith("http")) {
			ImageLoader.getInstance().displayImage(lotteryDialPic, imgDial, options, 
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
					{
						if (loadedImage != null) {
							// Re-applies the square size once the bitmap is set; a failed load
							// only logs and leaves the view as it was.
							imgDial.getLayoutParams().width = imgWidth;
							imgDial.getLayoutParams().height= imgWidth;
						}
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) 
					{
						Utility.println("onLoadingFailed(" + imageUri + "):" + failReason.getType());
					}
				});
		}
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only a logged-in user with a balance below 10 is stopped here; a guest with a null
		// ticket goes straight to the request. The 10 matches the amount subtracted from the
		// displayed balance after a win.
		case R.id.btnStart:
			if (MyApp.getTicket() != null
					&& MyApp.getTicket().Money < 10) {
				Utility.showToast(getActivity().getApplicationContext(), R.string.gift_too_little, Toast.LENGTH_SHORT);
			} else 
				requestLottery();
			break;
		}
	}

	private void requestLottery() {
		// A still-running lottery task is cancelled before being replaced, so two lottery requests
		// are not left in flight at once.
		if (taskRequestLottery != null
				&& taskRequestLottery.getStatus().equals(
						AsyncTask.Status.RUNNING)) {
			taskRequestLottery.cancel(true);
		}
		parent.setHeaderWaiting(true);
		// The button stays disabled until one of the error branches or the end of the spin
		// re-enables it, which blocks a second spin mid-animation.
		btnStart.setEnabled(false);
		
		taskRequestLottery = new AsyncTaskRequestAPI(getActivity()
				.getApplicationContext());
		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/lottery";
		// Guests send no userId.
		if (MyApp.getTicket() != null)
			request.addArgument("userId", MyApp.getTicket().UserId);

		taskRequestLottery
				.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
					@Override
					public void OnPostExecute(ResponsePacket response) {
						// Responses that arrive while the fragment is not visible are dropped
						// entirely.
						if(isVisible()){
						parent.setHeaderWaiting(false);
						if (response.Error != null) {
							Utility.showToast(getActivity().getApplicationContext(), response.Error.Message, Toast.LENGTH_LONG);
							btnStart.setEnabled(true);
						} else if (!response.ResponseHTML.startsWith("{")) {
							Utility.showToast(getActivity().getApplicationContext(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
							btnStart.setEnabled(true);
						} else {
							final Lottery lottery = Lottery.parseJson(response.ResponseHTML);
							if (lottery != null) {
								// The dial spins to lottery.Position, and every outcome is handled
								// only after the animation ends, so the prize is not shown before
								// the dial stops.
								startAnimation(imgDial, lottery.Position,new RotateLinstener() {
									
									@Override
									public void AnimationEndCallBack() {
										btnStart.setEnabled(true);
										// Results 0 and 3 refresh the balance from RemainMoney
										// right away; any result above 0 is a win and opens a
										// dialog.
										if (lottery.Result == 0
												|| lottery.Result == 3)
											parent.setMoney(lottery.RemainMoney);
										if (lottery.Result > 0) {
											if (MyApp.getTicket() != null) {
												Utility.showMessageDialog(getActivity(),
														getString(R.string.gift_winning, "<font color=#f13641>" + lottery.gift.GiftName + "</font>"),
														getString(R.string.gift_get_gift),
														false,
														new OnClickListener() {
															@Override
															public void onClick(View v) {
																// Result 3 opens GetGiftActivity with Type 0, the
																// gift and the lottery id so the gift can be
																// claimed; any other win only refreshes the balance
																// and shows a toast.
																if (lottery.Result == 3) {
																	Intent intent = new Intent(getActivity(), GetGiftActivity.class);
																	intent.putExtra("Type", 0);
																	intent.putExtra("Gift", lottery.gift);
																	intent.putExtra("LotteryId", lottery.LotteryId);
																	startActivity(intent);
																} else {
																	parent.setMoney(lottery.RemainMoney);
																	Utility.showToast(getActivity().getApplicationContext(), R.string.gift_get_money, Toast.LENGTH_SHORT);
																}
															}
														}
												);
												// Order matters: the header shows the old ticket
												// balance minus 10 before the ticket's Money is
												// overwritten with the server's RemainMoney. For
												// example, Money 50 and RemainMoney 40 shows 40 and
												// stores 40.
												parent.setMoney(MyApp.getTicket().Money - 10);
												MyApp.getTicket().Money = lottery.RemainMoney;
											} else {
												// A guest who wins gets a non-cancelable login
												// prompt. Confirming stores the lottery in MyApp via
												// setFreeLottery and then opens LoginActivity; both
												// buttons finish the host activity.
												ConfirmDialog dialog = new ConfirmDialog(getActivity(), 												
														getString(R.string.gift_winning, "<font color=#f13641>" + lottery.gift.GiftName + "</font>"),
														new View.OnClickListener() {
															public void onClick(View v) {
																if (getActivity() != null) {
																	MyApp.setFreeLottery(lottery);
																	Intent intent = new Intent(getActivity(), LoginActivity.class);
																	startActivity(intent);
																	getActivity().finish();
														        } 
															}
														}, 
														new View.OnClickListener() {
															public void onClick(View v) {
																if (getActivity() != null) {
																	getActivity().finish();
														        } 
															}
														}, 
														R.style.MyDialog,
														R.layout.dialog_alert_login_to_getgift
												);
												dialog.setCancelable(false);
												dialog.show();
												// The width is set after show(), sizing the dialog
												// to the screen width minus 40dp.
												Display mDisplay = dialog.getWindow().getWindowManager().getDefaultDisplay(); 
												dialog.getWindow().setLayout((int)(mDisplay.getWidth() - Utility.dip2px(getActivity(), 40)),//设置宽度  
												        ViewGroup.LayoutParams.WRAP_CONTENT);//设置高度
											}
										}
									}
								});
								
							} else {
								// Unparseable lottery JSON re-enables the button so the user can
								// retry.
								Utility.showToast(getActivity().getApplicationContext(), R.string.alert_IOError, Toast.LENGTH_LONG);
								btnStart.setEnabled(true);
							}
						}
						}
					}
				});
		taskRequestLottery
				.executeExt(request);
	}

	/**
	 * Handler bound to the looper of the thread that creates the fragment; it schedules the
	 * repeating history fetch.
	 */
	Handler handler = new Handler();
	
	Runnable runnable = new Runnable() {

		// Each run fetches history and reschedules itself 10 s later, but only while attached.
		// Once getActivity() is null the loop stops because nothing is reposted. Exceptions are
		// logged so they do not escape to the looper.
		public void run() {
			try {
				if (getActivity() != null) {
					requestHistory();
					handler.postDelayed(this, DELAYED_TIME);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	private void requestHistory() {
		if (taskRequestHistory != null
				&& taskRequestHistory.getStatus().equals(
						AsyncTask.Status.RUNNING)) {
			taskRequestHistory.cancel(true);
		}
		taskRequestHistory = new AsyncTaskRequestAPI(getActivity()
				.getApplicationContext());
		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/get_winning_log_list";
		// Asks for 6 winners, with the start id set to Integer.MAX_VALUE, the largest possible
		// int.
		request.addArgument("pageSize", 6);
		request.addArgument("startId", Integer.MAX_VALUE);
		taskRequestHistory
				.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
					@Override
					public void OnPostExecute(ResponsePacket response) {
						if(isVisible()){
						if (response.Error == null
								&& response.ResponseHTML.startsWith("{")) {
							try {
								JSONObject obj = new JSONObject(
										response.ResponseHTML);
								if (!obj.isNull("result")) {
									List<WinningLog> logs = WinningLog
											.parseJsonArray(obj
													.getJSONArray("result"));
									// Fills the panel that is off screen, so the visible list does
									// not change while it is rebuilt; bindHistorys then flips to
									// it.
									if (pnlHistory.getCurrentView() == pnlHistoryA)
										bindHistorys(pnlHistoryB, logs);
									else
										bindHistorys(pnlHistoryA, logs);
								}
								// The count is handled independently of result; either key may be
								// absent or null, and only a present one is applied.
								if (!obj.isNull("count")) {
									labCount.setText(String.valueOf(obj.getInt("count")));
								}
							} catch (JSONException e) {
								// Malformed JSON is only logged; anything not yet updated keeps
								// its previous contents.
								e.printStackTrace();
							}
						}
						}
					}
				});
		taskRequestHistory.execute(request);
	}

	/**
	 * Rebuilds one panel with a row per log and then flips to it. An empty list still clears the
	 * panel and flips to it, showing an empty panel. With two children, showNext from B and
	 * showPrevious from A both land on the other panel.
	 */
	@SuppressWarnings("deprecation")
	private void bindHistorys(LinearLayout parent, List<WinningLog> logs) {
		//去除之前布局
		parent.removeAllViews();
		LayoutInflater inflater = getActivity().getLayoutInflater();
		for (int i = 0; i < logs.size(); i++) {
			//给部件赋值	
			View child = inflater.inflate(R.layout.gift_lottery_history, parent, false);
			TextView labName = (TextView) child.findViewById(R.id.labName);
			TextView labGift = (TextView) child.findViewById(R.id.labGift);
			TextView labDate = (TextView) child.findViewById(R.id.labDate);
			View pnlDivider = child.findViewById(R.id.pnlDivider);
			labName.setText(logs.get(i).UserNick);
			labGift.setText("抽中" + logs.get(i).GiftName);
			// CreateDate is passed to Date as epoch milliseconds.
			labDate.setText(formatSmartDateTime(new Date(logs.get(i).CreateDate)));
			// The last row hides its divider so the list has no trailing separator.
			if (i == logs.size() - 1) {
				pnlDivider.setVisibility(View.GONE);
			}
			parent.addView(child);
		}
		//切换部件
		if (parent == pnlHistoryA)
			pnlHistory.showNext();
		else
			pnlHistory.showPrevious();
	}

	@Override
	public void onDestroy() {
		// Stopping the poll first keeps the runnable from starting a new history task after the
		// running ones are cancelled below.
		handler.removeCallbacks(runnable);
		super.onDestroy();
		if (taskRequestLottery != null
				&& taskRequestLottery.getStatus().equals(
						AsyncTask.Status.RUNNING)) {
			taskRequestLottery.cancel(true);
		}
		if (taskRequestHistory != null
				&& taskRequestHistory.getStatus().equals(
						AsyncTask.Status.RUNNING)) {
			taskRequestHistory.cancel(true);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		
		// pnlHistory is null if no view was ever created.
		if(pnlHistory!=null){
		pnlHistory.stopFlipping();
		}
	}
		
	/**
	 * Turns a timestamp into a relative label: under 10 minutes gives 刚刚, up to 59 minutes gives
	 * N分钟前, and up to 8 whole hours gives N小时前. Later times show today's clock time, yesterday's
	 * with 昨天, and anything older gives 两天前. For example, 125 minutes ago gives 2小时前. A null date
	 * returns null, and a future date gives a negative minute count and so 刚刚.
	 */
	public static String formatSmartDateTime(Date time) {
		
		String s;
		if (time == null) {
			s = null;
		} else {
            long t1 = (System.currentTimeMillis() - time.getTime()) / (1000 * 60);
			if (t1 <= 59) {
				s = t1 <= 9 ? "刚刚" : (t1 + "分钟前");
			} else if ((t1 = (System.currentTimeMillis() - time.getTime()) / (1000 * 60 * 60)) <= 8) {
				s =  t1 + "小时前";
			} else {
				Date nowTime = new Date();
				// Midnight today is built by formatting now with a zeroed time and parsing it
				// back; the next check repeats this for 24 hours earlier.
				Date todayTime = StringUtils.parseDate(StringUtils.formatDateTime(nowTime, "yyyy-MM-dd 00:00:00"));
				if (time.getTime() > todayTime.getTime())
					s = StringUtils.formatDateTime(time, "HH:mm");
				else {
					todayTime = StringUtils.parseDate(StringUtils.formatDateTime(new Date(nowTime.getTime() - 1000 * 60 * 60 * 24), "yyyy-MM-dd 00:00:00"));
					if (time.getTime() > todayTime.getTime())
						s = StringUtils.formatDateTime(time, "昨天 HH:mm");
					else
						s = "两天前";
				}
			}
		}
		return s;
	}
	
	/**
	 * Spins the view about its centre from 0 to 360*11 - 30*postion degrees over 7 s, then calls
	 * the listener. Each position step stops the dial 30 degrees earlier: position 3 gives 3960 -
	 * 90 = 3870, which is ten turns plus 270. Every spin starts from 0, not from the previous
	 * resting angle.
	 */
	public static void startAnimation(final ImageView imageView, final int postion,final RotateLinstener linstener){
		// 参数
		// fromDegrees：动画起始时 View 的旋转角度
		// toDegrees：动画结束时 View 的旋转角度
		// pivotXType：动画在 X 轴相对于物件位置类型
		// pivotXValue：动画相对于物件的 X 坐标的开始位置
		// pivotYType：动画在 Y 轴相对于物件位置类型
		// pivotYValue：动画相对于物件的 Y 坐标的开始位置
		RotateAnimation ran = new RotateAnimation(0f, 360 * 11 - 30 * postion,
				Animation.RELATIVE_TO_SELF, 0.5f, 
				Animation.RELATIVE_TO_SELF, 0.5f);
		// 持续的时间
		ran.setDuration(1000 * 7);
		// 是否保持动画结束时的状态
		ran.setFillAfter(true);
		// 先加速后减速
		ran.setInterpolator(new Interpolator() 
		{
			@Override
			public float getInterpolation(float arg0) {
				// t=0 gives cos(pi)/2 + 0.5 = 0, t=0.5 gives 0.5 and t=1 gives 1, so motion is
				// slowest at both ends.
				return (float) (Math.cos((1 + arg0) * Math.PI) / 2) + 0.5f;
			}
		});
		// 重复
		ran.setRepeatCount(0);
		ran.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {		
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// This is the only way callers learn that the spin is over.
				linstener.AnimationEndCallBack();
			}
		});
		imageView.startAnimation(ran);
	}
	
	/**
	 * Callback run when startAnimation's spin ends.
	 */
	public interface RotateLinstener
	{
		void AnimationEndCallBack();
	}

}
