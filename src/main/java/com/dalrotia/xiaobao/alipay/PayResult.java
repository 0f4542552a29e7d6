package com.dalrotia.xiaobao.alipay;

/**
 * The answer of PayTask.pay, for example
 * resultStatus={9000};memo={...};result={...}. Status 9000 is paid, 8000 is waiting for
 * confirmation, 6001 is cancelled by the user. A missing part gives null.
 */
public class PayResult {

	/**
	 * A "};" ends a value only when one of these keys follows it.
	 */
	private static final String[] KEYS = { "resultStatus", "memo", "result" };

	private String resultStatus;
	private String result;
	private String memo;

	public PayResult(String rawResult) {
		if (rawResult == null) {
			return;
		}
		resultStatus = getValue(rawResult, "resultStatus");
		memo = getValue(rawResult, "memo");
		result = getValue(rawResult, "result");
	}

	/**
	 * The text between "key={" and the "}" that ends the part: one followed by ";" and the next
	 * key, or the last "}". A value may itself hold braces and semicolons.
	 */
	private static String getValue(String raw, String key) {
		String prefix = key + "={";
		int start = raw.indexOf(prefix);
		if (start < 0) {
			return null;
		}
		start += prefix.length();
		int end = raw.indexOf("};", start);
		// Example: memo={a};b};result={x} gives memo "a};b".
		while (end >= 0 && !startsWithKey(raw, end + 2)) {
			end = raw.indexOf("};", end + 1);
		}
		if (end < 0) {
			// The last part has no following key, so it ends at the last "}".
			end = raw.lastIndexOf('}');
		}
		// No closing brace after the prefix, as in "result={", gives null.
		if (end < start) {
			return null;
		}
		return raw.substring(start, end);
	}

	private static boolean startsWithKey(String raw, int position) {
		for (String key : KEYS) {
			if (raw.startsWith(key + "={", position)) {
				return true;
			}
		}
		return false;
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}

	public String getMemo() {
		return memo;
	}
}
