package com.dalrotia.xiaobao.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期、时长、文件大小的格式化
 */
public class StringUtils {

	/**
	 * Shared by parseDate and the midnight round trips in formatSmartDateTime.
	 */
	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * A null date gives null.
	 */
	public static String formatDateTime(Date date, String format) {
		if (date == null) {
			return null;
		}
		// A new SimpleDateFormat per call, because instances are not thread-safe.
		return new SimpleDateFormat(format, Locale.CHINA).format(date);
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" in the device's zone; anything else gives null.
	 */
	public static Date parseDate(String text) {
		if (text == null) {
			return null;
		}
		try {
			// The text is trimmed, and text after a complete date is ignored by DateFormat.parse.
			return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.CHINA).parse(text.trim());
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Under 10 minutes "刚刚", under an hour "N分钟前", up to 8 hours "N小时前", then "今天 HH:mm",
	 * "昨天 HH:mm", and older dates in the given format. A null date gives null.
	 */
	public static String formatSmartDateTime(Date time, String format) {
		if (time == null) {
			return null;
		}
		long now = System.currentTimeMillis();
		// Whole minutes, truncated. A time in the future gives zero or fewer and so "刚刚".
		long minute = (now - time.getTime()) / (60 * 1000);
		// Example: 9 min 59 s gives "刚刚", 10 min gives "10分钟前".
		if (minute <= 9) {
			return "刚刚";
		}
		if (minute <= 59) {
			return minute + "分钟前";
		}
		long hour = minute / 60;
		// Minute 539 gives 8 and "8小时前"; minute 540 gives 9 and moves on to today or yesterday.
		if (hour <= 8) {
			return hour + "小时前";
		}
		// Midnight today: format with a literal 00:00:00, then parse back in the same default
		// zone.
		Date today = parseDate(formatDateTime(new Date(now), "yyyy-MM-dd 00:00:00"));
		if (time.getTime() > today.getTime()) {
			return formatDateTime(time, "今天 HH:mm");
		}
		// Yesterday's midnight, taken from the moment 24 hours before now.
		Date yesterday = parseDate(formatDateTime(new Date(now - 24 * 60 * 60 * 1000L), "yyyy-MM-dd 00:00:00"));
		if (time.getTime() > yesterday.getTime()) {
			return formatDateTime(time, "昨天 HH:mm");
		}
		return formatDateTime(time, format);
	}

	/**
	 * Seconds as "mm:ss", for example 65 gives "01:05"; an hour or more gives "h:mm:ss". A
	 * negative value gives "00:00".
	 */
	public static String formatDuration(int seconds) {
		int total = seconds < 0 ? 0 : seconds;
		// Example: 3725 gives "1:02:05".
		int hours = total / 3600;
		int minutes = (total % 3600) / 60;
		int secs = total % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
		}
		return String.format(Locale.US, "%02d:%02d", minutes, secs);
	}

	/**
	 * Bytes in B, KB, MB or GB, for example 1536 gives "1.50KB".
	 */
	public static String formatFileSize(long bytes) {
		if (bytes < 1024) {
			return bytes + "B";
		}
		// Example: 1048576 gives "1.00MB".
		if (bytes < 1024L * 1024) {
			return String.format(Locale.US, "%.2fKB", bytes / 1024.0);
		}
		if (bytes < 1024L * 1024 * 1024) {
			return String.format(Locale.US, "%.2fMB", bytes / (1024.0 * 1024));
		}
		return String.format(Locale.US, "%.2fGB", bytes / (1024.0 * 1024 * 1024));
	}
}
