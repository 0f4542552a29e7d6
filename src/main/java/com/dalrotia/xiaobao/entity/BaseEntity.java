package com.dalrotia.xiaobao.entity;

import java.io.Serializable;

/**
 * Base of the JSON entities. The parse helpers read a value from its string form, so a number
 * sent as a JSON number or as a numeric string gives the same result.
 */
public class BaseEntity implements Serializable {

	/**
	 * Text that is not an integer gives 0, for example "" or "abc". A decimal such as "3.0" is
	 * cut to its whole part.
	 */
	public static int parseInt(String value) {
		if (value == null) {
			return 0;
		}
		// Trimmed so that " 12 " parses as 12.
		value = value.trim();
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			try {
				// The double fallback takes "3.0" and "1e3". The cast cuts toward zero, so "-2.7"
				// gives -2. Values beyond the int range become Integer.MAX_VALUE or MIN_VALUE, and
				// "NaN" gives 0.
				return (int) Double.parseDouble(value);
			} catch (NumberFormatException e2) {
				return 0;
			}
		}
	}

	/**
	 * Text that is not a number gives 0.
	 */
	public static long parseLong(String value) {
		if (value == null) {
			return 0;
		}
		value = value.trim();
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			try {
				// As in parseInt: "12.9" gives 12.
				return (long) Double.parseDouble(value);
			} catch (NumberFormatException e2) {
				return 0;
			}
		}
	}

	/**
	 * "true" in any case and "1" are true; anything else, null included, is false.
	 */
	public static boolean parseBoolean(String value) {
		if (value == null) {
			return false;
		}
		value = value.trim();
		// "yes" or "2" give false.
		return "true".equalsIgnoreCase(value) || "1".equals(value);
	}
}
