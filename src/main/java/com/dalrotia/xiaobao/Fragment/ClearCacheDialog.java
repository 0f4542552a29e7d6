/*
 * Shows a two-button dialog whose wait and clear buttons run the listeners given to the
 * constructor. The listeners are attached in onCreate, so they take effect when the dialog is
 * first shown.
 */
package com.dalrotia.xiaobao.Fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dalrotia.xiaobao.R;

/**
 * 清除缓存对话框
 */
public class ClearCacheDialog extends Dialog implements View.OnClickListener {
	private Context context;
	private android.view.View.OnClickListener onWaitClicked;
	private android.view.View.OnClickListener onClearClicked;

	public ClearCacheDialog(Context context,
			android.view.View.OnClickListener onWaitClicked,
			android.view.View.OnClickListener onClearClicked,
			int themeResId) {
		super(context, themeResId);
		this.context = context;
		this.onWaitClicked = onWaitClicked;
		this.onClearClicked = onClearClicked;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_clear_cache);
		initView();
	}

	/**
	 * The buttons get exactly the passed listeners, so a null listener leaves that button with no
	 * action, and any dismissing is up to the listener itself.
	 */
	private void initView() {
		Button btnWait = (Button) findViewById(R.id.btnWait);
		btnWait.setOnClickListener(onWaitClicked);
		Button btnClear = (Button) findViewById(R.id.btnClear);
		btnClear.setOnClickListener(onClearClicked);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnWait: {
			dismiss();
			break;
		}
		case R.id.btnClear: {
			// 清空缓存，然后关闭窗口
			if (onClearClicked != null) {
				onClearClicked.onClick(null);
			}
			dismiss();
			break;
		}
		}
	}
}
