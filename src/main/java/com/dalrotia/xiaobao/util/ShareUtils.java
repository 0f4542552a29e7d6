package com.dalrotia.xiaobao.util;

import android.app.Activity;

import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;

/**
 * 分享: opens the share panel of the shared "com.umeng.share" service. Listeners registered on
 * that service hear the result.
 */
public class ShareUtils {

	/**
	 * Shares content (title when content is null) with an image and a link.
	 */
	public static void openShare(Activity activity, String title, String content, String imageUrl, String targetUrl) {
		// Only null falls back to the title; an empty content string is still shared.
		share(activity, content != null ? content : title, imageUrl, targetUrl);
	}

	/**
	 * Shares a subject (专题) as "#subject# intro" with its icon.
	 */
	public static void openShare(Activity activity, String subject, String intro, String iconUrl) {
		String text = "#" + subject + "#";
		// Without an intro the text is just "#subject#".
		if (intro != null) {
			text += " " + intro;
		}
		share(activity, text, iconUrl, null);
	}

	/**
	 * Shares an article, linking to its page: the online "ArticleViewV2" base (or the built-in
	 * one) followed by the article id.
	 */
	public static void openShare(Activity activity, String summary, String picUrl, Integer articleId) {
		// Online config value. A blank or all-space value uses the built-in base, and the id is
		// appended with no separator.
		String baseUrl = MobclickAgent.getConfigParams(activity, "ArticleViewV2");
		if (baseUrl == null || baseUrl.trim().length() <= 0) {
			baseUrl = "http://www.jokes-app.example/details/";
		}
		share(activity, summary, picUrl, baseUrl + articleId);
	}

	private static void share(Activity activity, String text, String imageUrl, String targetUrl) {
		// The same service name gives the same shared service, so listeners registered elsewhere
		// on it hear this share's result.
		UMSocialService service = UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);
		service.setShareContent(text);
		service.setShareMedia(new UMImage(activity, imageUrl));
		if (targetUrl != null) {
			// The link is set only for SHARE_MEDIA.WEIXIN. Shares without a targetUrl skip this
			// call.
			service.setAppWebSite(SHARE_MEDIA.WEIXIN, targetUrl);
		}
		service.openShare(activity, false);
	}
}
