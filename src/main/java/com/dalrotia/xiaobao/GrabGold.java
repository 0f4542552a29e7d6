/*
 * Runs a timed tap-the-coins round. onCreate parses the gold values stored in MyApp, and the
 * handler shows a countdown. addView then lays out batches of tappable icons, and a delayed
 * runnable hides each batch and asks for the next until count reaches length. Taps add to goldsSum
 * and goldMap. At the end, showMessageDialog submits the tally when a ticket exists; otherwise it
 * stores goldMap's string and opens LoginActivity, and onActivityResult parses that string back
 * and submits it after login.
 */
package com.dalrotia.xiaobao;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class GrabGold extends Activity {
	/**
	 * Pixel gap used between horizontally neighbouring icons and as the top offset of each row.
	 */
	private static final int MARGIN = 2;
	/**
	 * Message codes for handler; SHOW_COUNT_DOWN is re-sent once a second until COUNTDOWN reaches
	 * zero.
	 */
	private static final int MSG_INIT_VIEW = 0;
	private static final int MSG_ADD_VIEW = 1;
	private static final int MSG_REMOVE_VIEW = 2;
	private static final int SHOW_COUNT_DOWN = 10;
	/**
	 * Index of the next value to take from golds; comparing it with length decides whether the
	 * round goes on.
	 */
	private int count = 0;
	private int goldsSum = 0;
	/**
	 * Maps a tapped value to how many times it was tapped; its toString form, such as {10=2,
	 * 20=1}, is what gets stored, sent and parsed back in onActivityResult.
	 */
	private Map<Integer, Integer> goldMap = new HashMap<Integer, Integer>();
	private AbsoluteLayout view;
	private TextView tv_countdown;
	private MediaPlayer player;
	private AbsoluteLayout.LayoutParams params;
	private Runnable runnable;
	private List<ImageView> images = new ArrayList<ImageView>();
	private int imgWidth;
	private int imgHeight;
	private Display display;
	private int width;
	private int height;
	private Random random;
	private Animation anim_come_in;
	private Animation anim_come_out;
	/**
	 * True until the round ends or the activity pauses; while true the back button does nothing.
	 */
	private boolean isRunning = true;
	/**
	 * x of the previous icon in the current batch, used to keep neighbours from overlapping.
	 */
	private int lastX;
	private int lastY;
	private int x;
	private int y;
	private int[] golds;
	private int length;
	/**
	 * Seconds shown before the first batch; the handler counts it down.
	 */
	private int COUNTDOWN = 5;

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_INIT_VIEW:
				addView();
				break;
			case MSG_ADD_VIEW:
				// count rises by one per icon placed, so a batch can pass length: with length 5, a
				// batch of 6 leaves count at 6 and the round ends.
				if (count < length) {
					addView();
				} else {
					isRunning = false;
					showMessageDialog();
					System.out.println("---goldMap.toString()--------"
							+ goldMap.toString());
				}
				break;
			case MSG_REMOVE_VIEW:
				tv_countdown.setVisibility(View.GONE);
				break;
			case SHOW_COUNT_DOWN:
				// With COUNTDOWN 5 the text shows 5, 4, 3, 2, 1 a second apart, and the next tick
				// takes the else branch.
				if (COUNTDOWN > 0) {
					tv_countdown.setText(COUNTDOWN + "");
					COUNTDOWN--;
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							handler.sendEmptyMessage(SHOW_COUNT_DOWN);
						}
					}, 1000);
				} else {
					// The 1 ms and 5 ms delays hide the countdown text before the first batch is
					// drawn.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							handler.sendEmptyMessage(MSG_REMOVE_VIEW);
						}
					}, 1);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							handler.sendEmptyMessage(MSG_INIT_VIEW);
						}
					}, 5);
				}
				break;
			}
		};
	};
	private RequestPacket request;
	private AsyncTaskRequestAPI taskSubmitRequest;
	private AlertDialog.Builder builder;
	private AlertDialog create;

	/**
	 * 弹出已抢到的金币数对话框
	 */
	private void showMessageDialog() {
		builder = new AlertDialog.Builder(this);
		// A submission still running from an earlier call is cancelled before the task is
		// replaced.
		if (taskSubmitRequest != null
				&& taskSubmitRequest.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskSubmitRequest.cancel(true);
		}

		taskSubmitRequest = new AsyncTaskRequestAPI(getApplicationContext());
		request = new RequestPacket();
		request.api = "/?json=gender/grab_gold_ok";
		// No ticket means not logged in: the tally is saved as goldMap's string and the login
		// screen is opened with request code 100, which onActivityResult handles.
		if (MyApp.getTicket() == null) {
			if (goldsSum > 0 && golds != null) {// 抢到了金币
				MyApp.saveGoldMapStr(goldMap.toString());
				// 弹出登录的对话框
				isRunning = false;
				Utility.showMessageDialog(GrabGold.this, getString(
						R.string.grab_gold_login_tips, goldsSum), "立刻登录",
						false, new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(GrabGold.this,
										LoginActivity.class);
								startActivityForResult(intent, 100);

							}
						});

			} else if (goldsSum == 0) {// 一个金币都没抢到
				finish();
			}
		} else {// 已登录
			// Logged in: the dialog's button closes the activity, while the tally and total are
			// posted in the background.
			if (goldsSum > 0 && goldMap != null) {// 提示抢到的金币并提交
				Utility.showMessageDialog(GrabGold.this, getString(
						R.string.grab_gold_count, goldsSum), "明晚八点再来",
						false, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								finish();
							}
						});
				request.addArgument("userId", MyApp.getTicket().UserId);
				request.addArgument("golds", goldMap.toString());
				request.addArgument("goldsSum", goldsSum);
				taskSubmitRequest.execute(request);

			} else if (goldsSum == 0) {// 一个金币都没抢到
				Utility.showMessageDialog(GrabGold.this, "很遗憾，你没抢到金币哦", "明晚八点再来",
						false, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								finish();
							}
						});
				request.addArgument("userId", MyApp.getTicket().UserId);
				request.addArgument("golds", "");
				request.addArgument("goldsSum", 0);
				taskSubmitRequest.execute(request);
			}
		}
		System.out.println("抢到的金币种类和个数：" + goldMap.toString());
		// 提交请求响应事件监听
		taskSubmitRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket result) {
				// 如果Activity被销毁
				if (isFinishing())
					return;

				System.out.println("--------提交已抢到的金币----------");

				if (result.Error == null) {
					if (result.ResponseHTML.startsWith("[")) {

						try {
							JSONObject jsonObject = new JSONObject(
									result.ResponseHTML);
							if (!jsonObject.isNull("result")) {
								String resString = jsonObject
										.getString("result");
								System.out.println("----------result---------"
										+ resString);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else {
					System.out.println("-------------错误提示：-------------"
							+ result.Error.Message);
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView so the inflated layout picks it up.
		if (MyApp.isNightMode()) {
			setTheme(R.style.TranslucentNightTheme);
		}
		setContentView(R.layout.layout_grab_gold);

		// Records this grab's date and resets the countdown values kept in MyApp to -1 and 0.
		MyApp.setLastGrabDate();
		MyApp.setCountDown(-1);
		MyApp.setLastCountTime(0);

		tv_countdown = (TextView) findViewById(R.id.tv_countdown);

		anim_come_in = AnimationUtils.loadAnimation(this, R.anim.anim_come_in);
		anim_come_out = AnimationUtils
				.loadAnimation(this, R.anim.anim_come_out);

		random = new Random();

		String result = MyApp.getGolds();
		// The stored list needs at least one character between its brackets; null or "[]" closes
		// the activity at once.
		if (result == null || result.length() <= 2) {
			finish();
			return;
		}
		// Strips the brackets and splits on commas: "[10,20,1]" gives golds {10, 20, 1} and length
		// 3.
		String[] goldsArray = result.substring(1, result.length() - 1).split(
				",");
		length = goldsArray.length;
		golds = new int[length];
		for (int i = 0; i < goldsArray.length; i++) {
			golds[i] = Integer.parseInt(goldsArray[i]);
		}
		System.out.println("-----金币列表length----" + length + "-----golds.length----"
				+ golds.length);

		/**
		 * 获取屏幕宽高及图片高宽
		 */
		display = getWindowManager().getDefaultDisplay();
		// The bitmap is decoded only to read its size, then recycled; every icon is laid out at
		// this size.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.baba);
		imgWidth = bitmap.getWidth();
		imgHeight = bitmap.getHeight();
		bitmap.recycle();
		width = display.getWidth();
		height = display.getHeight();

		// Run 650 ms after each batch is shown: hides that batch's overlay and asks for the next
		// one.
		runnable = new Runnable() {
			@Override
			public void run() {
				view.setVisibility(View.GONE);
				handler.sendEmptyMessage(MSG_ADD_VIEW);
			}
		};

		handler.sendEmptyMessage(SHOW_COUNT_DOWN);

	}

	/**
	 * 添加View，显示几个新的金币
	 */
	private void addView() {

		/**
		 * 加载展示抢钱集合
		 */
		view = (AbsoluteLayout) View.inflate(getApplicationContext(),
				R.layout.layout_icon_root, null);

		// Each batch inflates a fresh root layout into view; earlier overlays stay attached but
		// hidden.
		images.clear();

		/**
		 * 生成一批金币随机数
		 */
		int sum = random.nextInt(3) + 4;
		// Starting left of the screen means the first icon's spacing check always passes, since |x
		// - lastX| = x + imgWidth + MARGIN.
		lastX = -imgWidth - MARGIN;
		for (int i = 0; i < sum; i++) {

			// One row per icon; if the next row would run past the screen bottom, the batch stops,
			// its overlay is never added and the next batch is requested at once. With height 800
			// and imgHeight 150, i = 5 gives 760 > 650.
			if (i * (imgHeight + MARGIN) > height - imgHeight) {
				handler.sendEmptyMessage(MSG_ADD_VIEW);
				return;
			}
			// 取余，防止越界
			final int gold = golds[count++ % length];
			final ImageView image = new ImageView(GrabGold.this);
			int imgId;

			// Values 10, 20, 30, 2 and 1 choose their own drawables; any other value uses the same
			// image as 1.
			switch (gold) {
			case 10:
				imgId = R.drawable.bajie;
				break;
			case 20:
				imgId = R.drawable.baba;
				break;
			case 30:
				imgId = R.drawable.bama;
				break;
			case 2:
				imgId = R.drawable.bage;
				break;
			case 1:
				imgId = R.drawable.bazai;
				break;
			default:
				imgId = R.drawable.bazai;
				break;
			}

			image.setImageResource(imgId);
			image.startAnimation(anim_come_in);
			// The value travels in the tag so the click handler reads it back.
			image.setTag(gold);
			image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Integer money = (Integer) image.getTag();
					// Tapping a 20 twice gives goldsSum 40 and goldMap {20=2}.
					goldsSum += money;
					if (goldMap.containsKey(money)) {
						goldMap.put(money, goldMap.get(money) + 1);
					} else {
						goldMap.put(money, 1);
					}
					showTips(money, image);
					image.clearAnimation();
					image.startAnimation(anim_come_out);
					anim_come_out.setFillAfter(true);
					// Removing the icon from the layout stops it being tapped again.
					view.removeView(image);
					System.out.println("恭喜你抢到" + money + "金币！");
				}
			});

			// x starts in [0, width - imgWidth), and redraws continue until it lies at least
			// imgWidth + MARGIN from the previous icon's x.
			x = random.nextInt(width - imgWidth);
			while (Math.abs(x - lastX) < imgWidth + MARGIN) {
				x = random.nextInt(width - imgWidth + MARGIN);
			}
			lastX = x;
			// The top of row i is i * imgHeight + MARGIN, so the batch stacks downward.
			params = new AbsoluteLayout.LayoutParams(imgWidth, imgHeight, x,
					i * imgHeight + MARGIN);
			view.addView(image, params);
			images.add(image);
		}
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Each batch's layout is laid over the existing content rather than replacing it.
		addContentView(view, p);

		handler.postDelayed(runnable, 650);

	}

	/**
	 * 显示动画
	 */
	private void showTips(int money, ImageView image) {
		// The tap shows a red "+value" label that rises 55 px and fades out over 800 ms.
		AnimationSet set = new AnimationSet(false);
		// The label is added at the content's top-left, so offsetting by the icon's left and top
		// makes it start over the tapped icon.
		TranslateAnimation ta = new TranslateAnimation(image.getLeft(),
				image.getLeft(), image.getTop(), image.getTop() - 55);
		ta.setDuration(800);
		AlphaAnimation aa = new AlphaAnimation(1, 0);
		aa.setDuration(800);
		set.addAnimation(ta);
		set.addAnimation(aa);

		TextView tv = new TextView(GrabGold.this);
		tv.setTextSize(24);
		tv.setText("+"
				+ money + "");
		tv.setTextColor(Color.RED);
		tv.startAnimation(set);
		// Fill-after keeps the label in its faded end state instead of snapping back.
		set.setFillAfter(true);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		addContentView(tv, p);

	}

	@Override
	public void onBackPressed() {
		// Back does nothing while a round is running.
		if (!isRunning)
			super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Dropping queued messages stops further countdown ticks and batches after destroy.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
		// 停止 网络请求原始任务
		if (taskSubmitRequest != null
				&& taskSubmitRequest.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskSubmitRequest.cancel(true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 100 is the request code used when showMessageDialog opens the login screen.
		if (requestCode == 100) {
			// 登录后取出保存的金币map字符串
			String str = MyApp.getGoldMapStr();
			// With nothing stored, this returns before finish.
			if (str == null || str.length() == 0) {
				System.out
						.println("--------MyApp.getGoldMapStr() == null---------------");
				return;
			}

			int sum = 0;
			Map<Integer, Integer> map = new HashMap<Integer, Integer>();
			System.out.println("------------mapString-----------"
					+ str.substring(1, str.length() - 1));
			// Parses the HashMap string form: "{10=2, 20=1}" gives entries 10→2 and 20→1 and sum
			// 10*2 + 20*1 = 40.
			String[] string = str.substring(1, str.length() - 1).split(", ");
			for (String s : string) {
				String[] kv = s.split("=");
				int type = Integer.parseInt(kv[0]);
				int value = Integer.parseInt(kv[1]);

				sum += type * value;
				map.put(type, value);
			}
			// The ticket is checked again because returning from login does not guarantee a
			// successful login.
			if (MyApp.getTicket() != null) {
				System.out.println("----恭喜你抢到" + goldsSum + "金币，已发到小金库！----");
				// 发送请求，向小金库中存入金币
				AsyncTaskRequestAPI taskSubmitRequest = new AsyncTaskRequestAPI(
						MyApp.getInstance());
				RequestPacket request = new RequestPacket();
				request.api = "/?json=gender/grab_gold_ok";
				if (goldMap != null) {
					request.addArgument("userId", MyApp.getTicket().UserId);
					request.addArgument("golds", map.toString());
					request.addArgument("goldsSum", sum);
					taskSubmitRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
						@Override
						public void OnPostExecute(ResponsePacket response) {
							// A failed upload puts the gold back, so a later start sends it again.
							if (response.Error != null) {
								MyApp.saveGoldMapStr(map.toString());
							}
						}
					});
					taskSubmitRequest.execute(request);
					System.out
							.println("------用户已登录，恭喜你抢到" + sum + "金币，已发到小金库---------");

				}
				// The stored string is cleared once the upload has started; the error callback may
				// write it back later.
				MyApp.saveGoldMapStr("");
			}
		}
		// Whatever the login outcome, the activity closes once a stored tally has been handled.
		finish();
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 字符串转化为map
	 * 
	 * @param str
	 * @return 解析出的map，字符串为空时返回null
	 */
	private Map<Integer, Integer> getMapFormString(String str) {
		// Uses the same parsing as onActivityResult but keeps only the map; returns null for null
		// or empty input.
		Map<Integer, Integer> map = null;
		if (str == null || str.length() == 0) {
			return null;
		}

		map = new HashMap<Integer, Integer>();
		System.out.println("------------mapString-----------"
				+ str.substring(1, str.length() - 1));
		String[] string = str.substring(1, str.length() - 1).split(", ");
		for (String s : string) {
			String[] kv = s.split("=");
			int type = Integer.parseInt(kv[0]);
			int value = Integer.parseInt(kv[1]);
			map.put(type, value);
		}
		return map;
	}

	@Override
	protected void onPause() {
		// Pausing marks the round as no longer running, so back works again afterwards.
		isRunning = false;
		super.onPause();
	}

}
