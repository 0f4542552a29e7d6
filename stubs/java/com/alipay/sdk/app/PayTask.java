// Stand-in for the Alipay SDK: every payment answers "cancelled by the user" unless a test set the next answer.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	private static final String UNPAID = "resultStatus={6001};memo={用户取消};result={}";

	private static String nextResult;

	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo) {
		synchronized (PayTask.class) {
			String result = nextResult;
			nextResult = null;
			return result != null ? result : UNPAID;
		}
	}

	/** Test hook: the answer of the next pay() call only. */
	public static synchronized void setNextResult(String result) {
		nextResult = result;
	}
}
