/*
 * Themed dialog showing one HTML-formatted message and an OK button. The constructor only stores
 * the text, label and listener; onCreate inflates the layout and binds them. Pressing OK runs the
 * optional listener, then dismisses.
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

public class MessageDialog extends Dialog implements View.OnClickListener {

	private Button btnOK;
	private String message = null;
	private String btnOkText = null;
	private View.OnClickListener onOKClicked;

	public MessageDialog(Context context, String _message, String _btnOkText, View.OnClickListener _onOKClicked, int theme) {
	    super(context, theme);
		message = _message;
		btnOkText = _btnOkText;
		onOKClicked = _onOKClicked;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_message);
		
		initView();
	}
	
	private void initView() {
		TextView labMessage = (TextView) findViewById(R.id.labMessage);

		// The message is parsed as HTML, so markup such as font tags renders.
		labMessage.setText(Html.fromHtml(message));
		btnOK = (Button) findViewById(R.id.btnOK);
		btnOK.setOnClickListener(this);
		// A null label keeps the button text from the layout.
		if (btnOkText != null)
			btnOK.setText(btnOkText);
	}
	
	public void onClick(View v) {
		if (v == btnOK) {
			if (onOKClicked != null)
				onOKClicked.onClick(v);
			// Dismisses after the listener, and also when no listener was given.
			dismiss();
		}
	}
}
