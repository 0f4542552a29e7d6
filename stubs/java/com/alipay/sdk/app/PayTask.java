// Stand-in for the Alipay SDK: every payment answers "cancelled by the user".
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	private static final String UNPAID = "resultStatus={6001};memo={用户取消};result={}";

	public PayTask(Activity activity) {
	}

	/**
	 * orderInfo is ignored; Alipay would run the payment.
	 */
	public String pay(String orderInfo) {
		return UNPAID;
	}
}
