/*
 * Holds app-wide string constants: app and service ids, a secret key, an API key, and ad position
 * ids. The ad ids are grouped by the file's comments into banners, interstitials, splash and
 * native ads, with a parallel set of Baidu interstitial and banner ids. Within each group, every
 * constant is named after the screen or action its Chinese comment describes, such as app launch,
 * sharing, article review or the comment list. All of them are static final String compile-time
 * constants, so Java inlines them into the classes that read them, and changing a value means
 * recompiling those classes as well.
 */
package com.dalrotia.xiaobao;

public class Constants {
    /**
     * APPId and APP_ID are separate constants with different names and values, so they cannot be
     * used in place of each other.
     */
    public final static String APPId = "YOUR_APP_ID";
    public final static String APPWallPosId = "YOUR_APP_WALL_POS_ID";
    public final static String APP_WALL = "YOUR_APP_WALL_ID";
    public final static String APP_ID = "YOUR_SERVICE_APP_ID";
    /**
     * Kept as a compile-time constant string, so its value is built into every class that reads
     * it.
     */
    public final static String SECRET_KEY = "YOUR_SECRET_KEY";
    public final static String BAIDU_API_KEY = "YOUR_BAIDU_API_KEY";

    /**
     * An id and key pair that share the same name prefix.
     */
    public final static String YOU_MI_ID = "YOUR_YOUMI_ID";
    public final static String YOU_MI_KEY = "YOUR_YOUMI_KEY";

    //  横幅
    /** 秀场*/
    public final static String BannerBayouShow = "YOUR_BANNER_POS_ID";
    /** 评论列表 */
    public final static String BannerCommentId = "YOUR_BANNER_POS_ID";
    /** 评论列表 01 */
    public final static String BannerCommentId1 = "YOUR_BANNER_POS_ID";
    /** 精华帖子 */
    public final static String BannerEssenceArticle = "YOUR_BANNER_POS_ID";
    /** 最新帖子 */
    public final static String BannerHotArticle = "YOUR_BANNER_POS_ID";
    /** 最新语音 */
    public final static String BannerNewAudio = "YOUR_BANNER_POS_ID";
    /** 最新图片 */
    public final static String BannerNewPic = "YOUR_BANNER_POS_ID";
    /** 最新文字 */
    public final static String BannerNewText = "YOUR_BANNER_POS_ID";
    /** 专题帖子 */
    public final static String BannerSubjectList = "YOUR_BANNER_POS_ID";


    // 插屏广告
    public final static String InterteristalPosId = "YOUR_INTERSTITIAL_POS_ID";
    /** 应用启动 */
    public final static String InterteristalFirstIn = "YOUR_INTERSTITIAL_POS_ID";
    /** 给力 */
    public final static String InterteristalGiveGood = "YOUR_INTERSTITIAL_POS_ID";
    /** 审核帖子*/
    public final static String InterteristalAuditArticle = "YOUR_INTERSTITIAL_POS_ID";
    /** 分享*/
    public final static String InterteristalShare = "YOUR_INTERSTITIAL_POS_ID";

    /** 开屏*/
    public final static String SplashPosId = "YOUR_SPLASH_POS_ID";

    //  原生
    public final static String GDTNativeAdPosId  = "YOUR_NATIVE_AD_POS_ID";
    /** 退出*/
    public final static String GDTNativeAdExit  = "YOUR_NATIVE_AD_POS_ID";
    /** 评论*/
    public final static String GDTNativeAdComment  = "YOUR_NATIVE_AD_POS_ID";


    //-------------------------    插屏广告  ---------------------
    /** 应用启动*/
    public final static String INTERSTITIAL_FIRST_IN  = "YOUR_INTERSTITIAL_ID";
    /** 审核帖子*/
    public final static String INTERSTITIAL_AUDIT_ARTICLE  = "YOUR_INTERSTITIAL_ID";
    /** 给力*/
    public final static String INTERSTITIAL_GIVE_GOOD  = "YOUR_INTERSTITIAL_ID";
    /** 分享*/
    public final static String INTERSTITIAL_SHARE  = "YOUR_INTERSTITIAL_ID";




    /**
     * 百度插屏
     */
    /** 应用启动 */
    public final static String BaiduInterteristalFirstIn = "YOUR_BAIDU_INTERSTITIAL_ID";
    /** 分享 点击 */
    public final static String BaiduInterteristalShare = "YOUR_BAIDU_INTERSTITIAL_ID";
    /** 审核文章 */
    public final static String BaiduInterteristalAuditArticle = "YOUR_BAIDU_INTERSTITIAL_ID";
    /** 给力 */
    public final static String BaiduInterteristalGiveGood = "YOUR_BAIDU_INTERSTITIAL_ID";
    /**
     * A general Baidu interstitial id, kept apart from the per-screen Baidu interstitial ids above
     * it.
     */
    public final static String BaiduInterteristalId = "YOUR_BAIDU_INTERSTITIAL_ID";

    /**
     * 百度横幅
     */
    /** 秀场 */
    public final static String BaiduBannerBayouShow = "YOUR_BAIDU_BANNER_ID";
    /** 评论列表 */
    public final static String BaiduBannerCommentList = "YOUR_BAIDU_BANNER_ID";
    /** 评论列表 01 */
    public final static String BaiduBannerCommentList1 = "YOUR_BAIDU_BANNER_ID";
    /** 精华帖子 */
    public final static String BaiduBannerEssenceArticle = "YOUR_BAIDU_BANNER_ID";
    /** 最新帖子 */
    public final static String BaiduBannerHotArticle = "YOUR_BAIDU_BANNER_ID";
    /** 最新语音 */
    public final static String BaiduBannerNewAudio = "YOUR_BAIDU_BANNER_ID";
    /** 最新图片 */
    public final static String BaiduBannerNewPic = "YOUR_BAIDU_BANNER_ID";
    /** 最新文字 */
    public final static String BaiduBannerNewText = "YOUR_BAIDU_BANNER_ID";
    /** 专题帖子 */
    public final static String BaiduBannerSubjectList = "YOUR_BAIDU_BANNER_ID";


}
