/*
 * Keeps a custom toast on screen until the user dismisses it. startToast clears the close flag and
 * shows the toast. Each show posts mToastRunnable on the main-looper handler, and that runnable
 * shows the toast again 2 seconds later unless closeToast has run. All state is static and shared:
 * the handler, the reused Toast instance and the close flag.
 */
package com.dalrotia.xiaobao.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalrotia.xiaobao.MyApp;
import com.dalrotia.xiaobao.R;

public class WindowToastHandler {

	private static Handler mHandler ;
	private static Toast mytoast ;
	/**
	 * Read by the runnable, so a pending re-show that is already queued does nothing once closing
	 * has set this flag.
	 */
	private static boolean isClose = false;

	/** 显示吐司 */
	public static void showMyToast(Context context) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.layout_wx_attention, null);
		Button btn_copy = (Button) view.findViewById(R.id.btn_copy);
		btn_copy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The copy button records the attention flag and puts a fixed account string on
				// the clipboard.
				MyApp.setAttention(true);
				ClipboardManager cb = (ClipboardManager) MyApp.getInstance()
						.getSystemService(Context.CLIPBOARD_SERVICE);
				cb.setText("demo_wx_account");
				Utility.showToast(MyApp.getInstance(),
						R.string.toast_copy_wxaccount, Toast.LENGTH_SHORT);
			}

		});

		ImageView iv_close = (ImageView) view.findViewById(R.id.iv_close);
		iv_close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				System.out.println("tttttttttt______toast_close");
				closeToast();
			}

		});

		// closeToast sets the handler to null, so it is recreated here on the next show.
		// restToastHandler relies on this having run first.
		if(mHandler == null)
			mHandler = new Handler(Looper.getMainLooper());
		if (mytoast == null) {
			mytoast = new Toast(context);
		}

		mytoast.setView(view);
		// Re-showing every 2 seconds, before a long toast times out, keeps it visible without a
		// gap.
		mytoast.setDuration(Toast.LENGTH_LONG);
		mytoast.show();
		restToastHandler();
	}

	/** 未关闭时定时重新显示吐司 */
	public static Runnable mToastRunnable = new Runnable() {
		@Override
		public void run() {
			if (!isClose)
				showMyToast(MyApp.getInstance());
		}
	};

	/** 开始显示吐司 */
	public static void startToast(Context mContext) {
		isClose = false;
		showMyToast(mContext);
	}

	/** 安排下一次重新显示 */
	public static void restToastHandler() {
		mHandler.postDelayed(mToastRunnable, 2 * 1000);
	}

	/** 关闭吐司 */
	public static void closeToast() {
		isClose = true;
		mHandler.removeCallbacks(mToastRunnable);
		mHandler = null;
		// Requires showMyToast to have run at least once, because mytoast starts as null.
		mytoast.cancel();
	}
	
}
