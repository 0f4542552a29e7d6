/*
 * Builds the dialog's buttons at run time from the item array. Each button carries its index as a
 * tag, so one shared click handler can look the text back up, report it to the listener and close
 * the dialog. The title, items and listener are kept by the constructor and only put on screen in
 * onCreate.
 */
package com.dalrotia.xiaobao.Fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrotia.xiaobao.R;
import com.dalrotia.xiaobao.util.Utility;

/**
 * A title and one button per item. A tap calls the listener with the item's position and text,
 * then closes the dialog.
 */
public class OptionMenuDialog extends Dialog implements View.OnClickListener {

	public interface OnItemClickListener {
		void onItemClick(int position, String text);
	}

	private String title;
	private String[] items;
	private OnItemClickListener onItemClickListener;

	public OptionMenuDialog(Context context, String _title, String[] _items, OnItemClickListener _onItemClickListener, int theme) {
		super(context, theme);
		title = _title;
		items = _items;
		onItemClickListener = _onItemClickListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_option_menu);

		initView();
	}

	private void initView() {
		TextView labTitle = (TextView) findViewById(R.id.labTitle);
		labTitle.setText(title);

		LinearLayout pnlItems = (LinearLayout) findViewById(R.id.pnlItems);
		for (int i = 0; i < items.length; i++) {
			Button btnItem = new Button(getContext());
			btnItem.setText(items[i]);
			// The tag is the index into items; onClick casts it back to Integer, so no other tag
			// may be set on these buttons.
			btnItem.setTag(i);
			btnItem.setBackgroundResource(R.drawable.btn_bg);
			btnItem.setTextColor(0xffffffff);
			btnItem.setOnClickListener(this);
			pnlItems.addView(btnItem);
			// A new Button has no layout params until addView gives it the
			// LinearLayout.LayoutParams of pnlItems, so reading them before addView would return
			// null.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnItem.getLayoutParams();
			params.width = LinearLayout.LayoutParams.MATCH_PARENT;
			params.topMargin = Utility.dip2px(getContext(), 8);
		}
	}

	@Override
	public void onClick(View v) {
		// With a null listener the tap still closes the dialog.
		int position = (Integer) v.getTag();
		if (onItemClickListener != null) {
			onItemClickListener.onItemClick(position, items[position]);
		}
		dismiss();
	}
}
