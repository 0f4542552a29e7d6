package com.dalrotia.xiaobao.alipay;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * 订单签名
 */
public class SignUtils {

	private static final String ALGORITHM = "RSA";
	private static final String SIGN_ALGORITHM = "SHA1WithRSA";

	/**
	 * Signs the UTF-8 content with RSA-SHA1 using the base64 PKCS8 private key, and returns the
	 * signature in base64 (one line). Returns null when the key is not a valid RSA private key.
	 */
	public static String sign(String content, String privateKey) {
		try {
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT));
			PrivateKey key = KeyFactory.getInstance(ALGORITHM).generatePrivate(keySpec);
			Signature signature = Signature.getInstance(SIGN_ALGORITHM);
			signature.initSign(key);
			signature.update(content.getBytes("UTF-8"));
			// NO_WRAP keeps the signature on one line; DEFAULT would add a line break every 76
			// characters.
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			// Any failure, including a bad base64 key or a missing algorithm, is only logged;
			// callers must handle null.
			e.printStackTrace();
		}
		return null;
	}
}
