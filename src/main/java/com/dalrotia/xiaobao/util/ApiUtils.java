/*
 * Adds the common arguments to a request and, when a secret is given, a signature over all of
 * them.
 */
package com.dalrotia.xiaobao.util;

import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

import com.dalrotia.xiaobao.trans.RequestPacket;

/**
 * 接口参数的公共部分：客户端版本、时间，以及给广告服务器的签名
 */
public class ApiUtils {

	/**
	 * addArgument replaces a key that is already present, so calling this again refreshes the
	 * timestamp instead of adding a second one.
	 */
	public static void packagingArgument(RequestPacket request) {
		request.addArgument("client", "android");
		request.addArgument("appVersion", Utility.getVersionCode());
		request.addArgument("timestamp", System.currentTimeMillis());
	}

	/**
	 * 加上签名：按参数名排序的 key=value 串接上密钥后的MD5
	 */
	public static void packagingArgument(RequestPacket request, String secret) {
		packagingArgument(request);
		StringBuilder sb = new StringBuilder();
		// The TreeMap sorts keys by name, so insertion order does not change the signature. With
		// id=5 the string is appVersion=…&client=android&id=5&timestamp=…& followed by the secret.
		for (Map.Entry<String, Object> entry : new TreeMap<String, Object>(request.arguments).entrySet()) {
			sb.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
		}
		sb.append(secret);
		request.addArgument("sign", md5(sb.toString()));
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Each byte becomes two lowercase hex digits, 32 characters in all.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
