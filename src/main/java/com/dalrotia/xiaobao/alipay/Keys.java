package com.dalrotia.xiaobao.alipay;

/**
 * 支付宝商户参数. Placeholders: fill in the merchant's own values to take payments.
 */
public final class Keys {

	/** 合作者身份ID */
	public static final String DEFAULT_PARTNER = "YOUR_ALIPAY_PARTNER_ID";

	/** 收款支付宝账号 */
	public static final String DEFAULT_SELLER = "YOUR_ALIPAY_SELLER_ID";

	/** 商户私钥, PKCS8 format, base64 */
	public static final String PRIVATE = "YOUR_ALIPAY_PRIVATE_KEY";

	/** 异步通知地址: the path on the web server, followed by the user id */
	public static final String NOTIFY_URL = "/YOUR_ALIPAY_NOTIFY_PATH?userId=";
}
