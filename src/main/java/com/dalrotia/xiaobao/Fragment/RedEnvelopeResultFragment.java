/*
 * Shows the amount won in a red envelope, counting up from zero on screen, and offers a share
 * button. The amount arrives as the int argument "Money", and a share tap goes to the hosting
 * activity when it implements StatusListener.
 */
package com.dalrotia.xiaobao.Fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalrotia.xiaobao.R;

/**
 * 抢红包结果对话框
 */
public class RedEnvelopeResultFragment extends Fragment implements View.OnClickListener {
	private TextView labMoney;
	private Button btnShare;
	private int money = 0;
	private StatusListener statusListener = null;

	@Override
	public void onAttach(Activity activity) {
		// Activities that don't implement StatusListener leave this null, so share taps then do
		// nothing.
		if (activity instanceof StatusListener)
			statusListener = (StatusListener) activity;
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		statusListener = null;
		super.onDetach();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (getArguments() != null) {
			money = getArguments().getInt("Money");
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_redenvelope_result, container, false);
		initView(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs after onCreateView, so labMoney is already bound; the final amount set in initView
		// is replaced by 0 here.
		playAmin();
		super.onActivityCreated(savedInstanceState);
	}

	public interface StatusListener {
		public void onShared(int money);
	}

	private void initView(View view) {
		labMoney = (TextView) view.findViewById(R.id.labMoney);
		labMoney.setText(String.valueOf(money));

		btnShare = (Button) view.findViewById(R.id.btnShare);
		btnShare.setOnClickListener(this);
	}

	private int animatedMoney = 0;

	/**
	 * Each call shows the current count and schedules the next step 50 ms later, until the count
	 * reaches money. Amounts above 250 step by money/250 so they finish in about 250 ticks: 1000
	 * steps by 4, taking 250 ticks or about 12.5 s. Amounts of 250 or less step by 1, so 100 takes
	 * 100 ticks, 5 s.
	 */
	private void playAmin() {
		labMoney.setText(String.valueOf(animatedMoney));
		labMoney.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (animatedMoney < money) {
					if (money > 250)
						animatedMoney = animatedMoney + money / 250;
					else
						animatedMoney = animatedMoney + 1;
					playAmin();
				}
			}
		}, 50);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnShare:
				if (statusListener != null)
					statusListener.onShared(money);
				break;
		}
	}
}
