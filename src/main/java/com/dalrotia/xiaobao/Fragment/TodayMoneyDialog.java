/*
 * Shows a dialog in the MyDialog style with its message rendered as HTML, and hides the tips and
 * money lines when they are null or empty. The OK button only closes it. The constructor keeps the
 * texts and onCreate puts them into the views, so they are fixed once the dialog has been created.
 */
package com.dalrotia.xiaobao.Fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalrotia.xiaobao.R;

/**
 * One-button dialog with a message, its tips and, when given, a third line.
 */
public class TodayMoneyDialog extends Dialog implements View.OnClickListener {

	private Button btnOK;
	private String message = null;
	private String tips = null;
	private String money = null;

	public TodayMoneyDialog(Context context, String _message, String _tips, String _money) {
		super(context, R.style.MyDialog);
		message = _message;
		tips = _tips;
		money = _money;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_today_money);

		initView();
	}

	private void initView() {
		TextView labMessage = (TextView) findViewById(R.id.labMessage);
		// A null message shows empty text; otherwise the HTML tags in it are rendered as styled
		// text.
		labMessage.setText(message == null ? "" : Html.fromHtml(message));

		TextView labTips = (TextView) findViewById(R.id.labTips);
		if (tips != null && tips.length() > 0) {
			labTips.setText(tips);
			labTips.setVisibility(View.VISIBLE);
		} else {
			labTips.setVisibility(View.GONE);
		}

		TextView labMoney = (TextView) findViewById(R.id.labMoney);
		// Example: money null or "" hides the third line, leaving only the message and the tips.
		if (money != null && money.length() > 0) {
			labMoney.setText(money);
			labMoney.setVisibility(View.VISIBLE);
		} else {
			labMoney.setVisibility(View.GONE);
		}

		btnOK = (Button) findViewById(R.id.btnOK);
		btnOK.setOnClickListener(this);
	}

	public void onClick(View v) {
		if (v == btnOK) {
			dismiss();
		}
	}
}
