package com.dalrotia.xiaobao.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 表单校验: isMatch(type, value) with the type names the forms use.
 */
public class RegexUtil {

	/**
	 * Filled once in the static block and only read afterwards. A type name not registered here
	 * always fails isMatch.
	 */
	private static final Map<String, Pattern> patterns = new HashMap<String, Pattern>();
	static {
		// 手机号: 11 digits starting with 1
		patterns.put("mobile", Pattern.compile("^1[3-9]\\d{9}$"));
		// 正整数 (QQ号)
		patterns.put("int+", Pattern.compile("^[1-9]\\d*$"));
	}

	/**
	 * The whole value, trimmed, must match the type's pattern. An unknown type or a null value
	 * gives false.
	 */
	public static boolean isMatch(String type, String value) {
		Pattern pattern = patterns.get(type);
		if (pattern == null || value == null) {
			return false;
		}
		return pattern.matcher(value.trim()).matches();
	}
}
