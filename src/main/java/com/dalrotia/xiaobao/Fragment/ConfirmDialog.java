/*
 * Shows a message, rendered as HTML, with OK and Cancel buttons; each button runs its optional
 * listener and then dismisses the dialog. A nonzero layout given to the second constructor
 * replaces the default one and must still contain labMessage, btnOK and btnCancel. When that
 * layout is the login alert, each choice is also logged as an analytics event.
 */
package com.dalrotia.xiaobao.Fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.dalrotia.xiaobao.R;

/**
 * 确认对话框
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener {
	private Button btnOK;
	private String message = null;
	private String btnOkText = null;
	private int layout = 0;
	private Button btnCancel;
	private String btnCancelText = null;
	private View.OnClickListener onOKClicked;
	private View.OnClickListener onCancelClicked;

	public ConfirmDialog(Context context, String message,
			View.OnClickListener onOKClicked, View.OnClickListener onCancelClicked,
			int themeResId) {
		super(context, themeResId);
		this.message = message;
		this.onOKClicked = onOKClicked;
		this.onCancelClicked = onCancelClicked;
	}

	public ConfirmDialog(Context context, String message,
			View.OnClickListener onOKClicked, View.OnClickListener onCancelClicked,
			int themeResId, int layout) {
		super(context, themeResId);
		this.message = message;
		this.onOKClicked = onOKClicked;
		this.onCancelClicked = onCancelClicked;
		this.layout = layout;
	}

	public String getBtnOkText() {
		return btnOkText;
	}

	/**
	 * Button texts are read only in initView, so they must be set before the dialog is first
	 * shown; later changes leave the buttons as they are.
	 */
	public void setBtnOkText(String btnOkText) {
		this.btnOkText = btnOkText;
	}

	public String getBtnCancelText() {
		return btnCancelText;
	}

	public void setBtnCancelText(String btnCancelText) {
		this.btnCancelText = btnCancelText;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 0, the value the first constructor keeps, selects dialog_confirm.
		if (layout > 0) {
			setContentView(layout);
		} else {
			setContentView(R.layout.dialog_confirm);
		}
		initView();
	}

	private void initView() {
		TextView labMessage = (TextView) findViewById(R.id.labMessage);
		if (message != null) {
			labMessage.setText(Html.fromHtml(message));
		}

		btnOK = (Button) findViewById(R.id.btnOK);
		btnOK.setOnClickListener(this);
		if (btnOkText != null) {
			btnOK.setText(btnOkText);
		}

		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		if (btnCancelText != null) {
			btnCancel.setText(btnCancelText);
		}
	}

	@Override
	public void onClick(View v) {
		// Compares by reference against the buttons bound in initView.
		if (v == btnOK) {
			// 确认，然后关闭窗口
			if (onOKClicked != null) {
				onOKClicked.onClick(v);
			}
			if (layout == R.layout.dialog_alert_login) {
				MobclickAgent.onEvent(getContext(), "AgreeLogin");
			}
			dismiss();

		} else if (v == btnCancel) {
			if (onCancelClicked != null) {
				onCancelClicked.onClick(v);
			}
			if (layout == R.layout.dialog_alert_login) {
				MobclickAgent.onEvent(getContext(), "RefuseLogin");
			}
			dismiss();
		}

	}
}
