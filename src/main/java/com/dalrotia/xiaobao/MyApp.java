/*
 * Application object that keeps app-wide state in static fields, so any class can reach it without
 * a Context. onCreate must run first: it sets instance, the "xiaobao" SharedPreferences, APP_DIR
 * and the image loader, and the static accessors rely on them. Most getters and setters wrap one
 * preference key each and write with a synchronous commit. The login ticket and the user settings
 * are parsed lazily from preferences and cached in static fields until replaced. Helpers for the
 * article lists choose a banner ad type by percentage and splice ad, subject and follow-prompt
 * rows into a list in place.
 */
package com.dalrotia.xiaobao;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.qq.e.gdtnativead.GDTNativeAdDataRef;
import com.umeng.analytics.MobclickAgent;
import com.dalrotia.xiaobao.entity.AdItem;
import com.dalrotia.xiaobao.entity.Article;
import com.dalrotia.xiaobao.entity.DeviceLog;
import com.dalrotia.xiaobao.entity.Lottery;
import com.dalrotia.xiaobao.entity.Setting;
import com.dalrotia.xiaobao.entity.Smilies;
import com.dalrotia.xiaobao.entity.Subject;
import com.dalrotia.xiaobao.entity.UserInfo;
import com.dalrotia.xiaobao.media.PlayService;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.FavoriteUtils;
import com.dalrotia.xiaobao.util.StringUtils;
import com.dalrotia.xiaobao.util.Utility;

import cn.jpush.android.api.JPushInterface;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用：全局设置（保存在SharedPreferences）、登录票据、服务器地址和设备信息
 */
public class MyApp extends Application {

	/**
	 * Category ids used by the is...Category checks below. The text and picture checks also accept
	 * 100 and 200.
	 */
	public static final int CATEGORY_TEXT = 1;
	public static final int CATEGORY_PIC = 16;
	public static final int CATEGORY_AUDIO = 29;
	public static final int CATEGORY_HOT = 30;
	public static final int CATEGORY_ESSENCE = 32;

	/** 应用文件目录，以/结尾 */
	public static String APP_DIR;
	/**
	 * Native ads that interCutAd takes in list order, one per inserted row.
	 */
	public static List<GDTNativeAdDataRef> gdtNativeAds = new ArrayList<GDTNativeAdDataRef>();
	/**
	 * Shared listener passed with every displayImage call; it overrides no callbacks.
	 */
	public static ImageLoadingListener imageLoadingListener = new SimpleImageLoadingListener();
	public static DisplayImageOptions userIconOptions;

	private static MyApp instance;
	private static SharedPreferences sp;
	/**
	 * In-memory copy of the "Ticket" preference, filled on first use by getTicket and replaced by
	 * setTicket.
	 */
	private static UserInfo ticket;
	private static List<Setting> userSettings;
	private static List<Smilies> smilies;
	private static Lottery freeLottery;
	/**
	 * Banner type drawn by the last getBannerAdType call; it is 0 until a draw is made.
	 */
	private static int curBannerType = 0;

	/**
	 * Per-instance list, reached through getInstance(); it is not static like the other state.
	 */
	private List<PlayService.OnStatusChangedListener> playListeners = new ArrayList<PlayService.OnStatusChangedListener>();

	@Override
	public void onCreate() {
		super.onCreate();
		// instance and sp are assigned before anything else, because the static helpers called
		// from here and everywhere else read them.
		instance = this;
		sp = getSharedPreferences("xiaobao", Context.MODE_PRIVATE);
		APP_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/xiaobao/";
		Utility.loadAppVersion(this);

		// Avatar options: the default icon shows while loading, for an empty URL and on failure.
		// RGB_565 uses two bytes per pixel instead of four.
		userIconOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.icon_user_default)
				.showImageForEmptyUri(R.drawable.icon_user_default).showImageOnFail(R.drawable.icon_user_default)
				.cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// The loader must be initialised here before any displayImage call. Defaults cache in
		// memory and on disk, with the disk cache capped at 50 MiB.
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build())
				.diskCacheSize(50 * 1024 * 1024).build());
	}

	public static MyApp getInstance() {
		return instance;
	}

	// ---------------------------------------------------------------- 音频播放状态

	public void addPlayOnStatusChangedListener(PlayService.OnStatusChangedListener listener) {
		// A listener already registered is not added again, so it is notified only once per
		// change.
		if (!playListeners.contains(listener)) {
			playListeners.add(listener);
		}
	}

	public void removePlayOnStatusChangedListener(PlayService.OnStatusChangedListener listener) {
		playListeners.remove(listener);
	}

	public void notifyPlayOnStatusChangedListener(String mediaUrl, int status, int position) {
		// The loop runs over a copy, so a listener can unregister itself inside its callback
		// without disturbing the iteration.
		for (PlayService.OnStatusChangedListener listener : new ArrayList<PlayService.OnStatusChangedListener>(playListeners)) {
			listener.onStatusChanged(mediaUrl, status, position);
		}
	}

	// ---------------------------------------------------------------- 设备信息

	public static String getIMEI() {
		// Any failure, such as a missing permission, yields "" rather than null, so callers can
		// use the result directly.
		try {
			TelephonyManager tm = (TelephonyManager) instance.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();
			return imei == null ? "" : imei;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 本机的唯一编号，首次使用时生成并保存
	 */
	public static String getDeviceId_2() {
		String id = sp.getString("DeviceId", null);
		if (id == null) {
			// A random UUID without dashes, 32 hex characters. It is saved on first use, so later
			// calls return the same value until app data is cleared.
			id = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("DeviceId", id).commit();
		}
		return id;
	}

	public static String getWifiMacAddress() {
		try {
			String mac = Utility.getWifiMacAddress(instance);
			return mac == null ? "" : mac;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getAndroidId() {
		String id = Settings.Secure.getString(instance.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	/**
	 * Width and height come from the caller. For example, 720 and 1280 give Screen "720x1280"; a
	 * logged-out user gives UserId 0 and a null UserName.
	 */
	public static DeviceLog getDevice(int width, int height) {
		DeviceLog device = new DeviceLog();
		UserInfo user = getTicket();
		device.UserId = user == null ? 0 : user.UserId;
		device.UserName = user == null ? null : user.UserName;
		device.IMEI = getIMEI();
		device.Device = android.os.Build.MODEL;
		device.DeviceId = getDeviceId_2();
		device.OSVersion = Utility.getSystemVersionName();
		device.AppVersion = Utility.getVersionName();
		device.Screen = width + "x" + height;
		device.Network = isWifi() ? "wifi" : "mobile";
		device.AppChannel = getChannel();
		device.AndroidId = getAndroidId();
		return device;
	}

	private static String getChannel() {
		try {
			// A missing or unreadable meta-data entry yields "".
			return Utility.getMetaData(instance, "UMENG_CHANNEL");
		} catch (Exception e) {
			return "";
		}
	}

	private static boolean isWifi() {
		ConnectivityManager cm = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network counts as not WiFi, so getDevice reports "mobile".
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	// ---------------------------------------------------------------- 服务器

	/**
	 * 网站接口服务器(host:port)，设置WebServerHost可改
	 */
	public static String getWebServerHost() {
		// A stored override wins; otherwise the host comes from the string resource.
		return sp.getString("WebServerHost", instance.getString(R.string.web_server_host));
	}

	/**
	 * 广告服务器(host:port)，设置AdServerHost可改
	 */
	public static String getAdServerHost() {
		return sp.getString("AdServerHost", instance.getString(R.string.ad_server_host));
	}

	/**
	 * 按流量模式决定是否加载图片：1 不加载，2 仅WiFi下加载，3（默认）总是加载
	 */
	public static String getFinalPicUrl(String url) {
		int mode = getTrafficMode();
		// An unset mode 0 behaves like 3 and returns the URL. For example, mode 2 on mobile data
		// returns null, which callers treat as "load no picture".
		if (mode == 1 || (mode == 2 && !isWifi())) {
			return null;
		}
		return url;
	}

	// ---------------------------------------------------------------- 登录

	public static UserInfo getTicket() {
		// Parsed once from preferences and then served from memory; it stays null while no ticket
		// is stored.
		if (ticket == null) {
			String json = sp.getString("Ticket", null);
			if (json != null) {
				ticket = UserInfo.parseJson(json);
			}
		}
		return ticket;
	}

	public static void setTicket(UserInfo user) {
		ticket = user;
		// Logging out also drops the cached and stored user settings and the local favorite marks,
		// so nothing of the previous user remains.
		if (user == null) {
			userSettings = null;
			sp.edit().remove("Ticket").remove("UserSettings").commit();
			FavoriteUtils.clearFavoriteMap(instance);
		} else {
			sp.edit().putString("Ticket", user.toJson()).commit();
		}
	}

	/**
	 * 登录后取回用户的收藏，记到本机
	 */
	public static void requestFavorite(Integer userId) {
		AsyncTaskRequestAPI task = new AsyncTaskRequestAPI(instance);
		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/get_favorite_list";
		request.addArgument("userId", userId);
		request.addArgument("pageSize", 1000);
		request.addArgument("startId", Integer.MAX_VALUE);
		task.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				// Only an error-free response whose body starts with "{" is parsed; anything else
				// leaves the existing favorites untouched.
				if (response.Error == null && response.ResponseHTML.startsWith("{")) {
					try {
						JSONObject json = new JSONObject(response.ResponseHTML);
						// The local map is cleared only when a result array is present, then
						// rebuilt from the returned articles' ids.
						if (!json.isNull("result")) {
							FavoriteUtils.clearFavoriteMap(instance);
							for (Article article : Article.parseJsonArray(json.getJSONArray("result"))) {
								FavoriteUtils.setArticleFavorite(instance, article.ArticleId);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		task.executeExt(request);
	}

	public static Setting getUserSetting(String name) {
		// Loaded lazily like the ticket; with nothing stored, every lookup returns null.
		if (userSettings == null) {
			String json = sp.getString("UserSettings", null);
			if (json != null) {
				userSettings = Setting.parseJsonArray(json);
			}
		}
		if (userSettings != null) {
			for (Setting setting : userSettings) {
				// name must not be null. The first setting with a matching SettingName is
				// returned.
				if (name.equals(setting.SettingName)) {
					return setting;
				}
			}
		}
		return null;
	}

	public static void setUserSettings(List<Setting> settings) {
		userSettings = settings;
		// Stored as the list's toString text, which getUserSetting later reads back through
		// Setting.parseJsonArray.
		sp.edit().putString("UserSettings", settings == null ? null : settings.toString()).commit();
	}

	public static void setLastFans(int userId, int count) {
		// The key includes the user id, so each account keeps its own count.
		sp.edit().putInt("LastFans" + userId, count).commit();
	}

	public static long getLastCommentTime() {
		return sp.getLong("LastCommentTime", 0);
	}

	public static void setLastCommentTime(long time) {
		sp.edit().putLong("LastCommentTime", time).commit();
	}

	public static long getLastAlertLoginTime() {
		return sp.getLong("LastAlertLoginTime", 0);
	}

	public static void setLastAlertLoginTime(long time) {
		sp.edit().putLong("LastAlertLoginTime", time).commit();
	}

	// ---------------------------------------------------------------- 推送

	public static void initJPushService(Context context) {
		JPushInterface.init(context);
		resumeJPushService(context);
	}

	/**
	 * 恢复推送，并以登录用户的编号为别名
	 */
	public static void resumeJPushService(Context context) {
		JPushInterface.resumePush(context);
		UserInfo user = getTicket();
		// A logged-out user gets an empty alias; a logged-in one gets the decimal UserId.
		JPushInterface.setAlias(context, user == null ? "" : String.valueOf(user.UserId));
	}

	// ---------------------------------------------------------------- 设置

	public static boolean isNightMode() {
		return sp.getBoolean("NightMode", false);
	}

	public static void setNightMode(boolean night) {
		sp.edit().putBoolean("NightMode", night).commit();
	}

	/**
	 * 字体：0 小，1 中（默认），2 大
	 */
	public static int getFontMode() {
		return sp.getInt("FontMode", 1);
	}

	public static void setFontMode(int mode) {
		sp.edit().putInt("FontMode", mode).commit();
	}

	/**
	 * 流量模式 1..3，0 为未设置
	 */
	public static int getTrafficMode() {
		return sp.getInt("TrafficMode", 0);
	}

	public static void setTrafficMode(int mode) {
		sp.edit().putInt("TrafficMode", mode).commit();
	}

	public static boolean isEnableSavePosition() {
		return sp.getBoolean("SavePosition", true);
	}

	public static void setEnableSavePosition(boolean enable) {
		sp.edit().putBoolean("SavePosition", enable).commit();
	}

	/**
	 * @return {文章时间, 列表位置}
	 */
	public static long[] getLastPosition(int categoryId) {
		// The position is stored as an int and widened into the long array; both values are 0 for
		// a category that has never been saved.
		return new long[] { sp.getLong("LastTime" + categoryId, 0), sp.getInt("LastPosition" + categoryId, 0) };
	}

	public static void setLastPosition(int categoryId, long time, int position) {
		sp.edit().putLong("LastTime" + categoryId, time).putInt("LastPosition" + categoryId, position).commit();
	}

	public static void clearLastPosition() {
		SharedPreferences.Editor editor = sp.edit();
		// Removes every per-category "LastTime…" and "LastPosition…" key in one commit, whatever
		// the category id.
		for (String key : sp.getAll().keySet()) {
			if (key.startsWith("LastTime") || key.startsWith("LastPosition")) {
				editor.remove(key);
			}
		}
		editor.commit();
	}

	public static int getLastCategory() {
		return sp.getInt("LastCategory", CATEGORY_HOT);
	}

	/**
	 * 某类（Text、Pic、Audio、Hot）最后看的分类
	 */
	public static int getLastCategory(String type) {
		// Falls back to the overall last category, which in turn falls back to CATEGORY_HOT.
		return sp.getInt("LastCategory" + type, getLastCategory());
	}

	public static void setLastCategory(int categoryId) {
		// For example, 100 is stored under "LastCategoryText". Any id that is not text, picture or
		// audio, such as 32, goes to "LastCategoryHot".
		String type = isTextCategory(categoryId) ? "Text" : isPicCategory(categoryId) ? "Pic"
				: isAudioCategory(categoryId) ? "Audio" : "Hot";
		sp.edit().putInt("LastCategory", categoryId).putInt("LastCategory" + type, categoryId).commit();
	}

	public static boolean isTextCategory(int categoryId) {
		return categoryId == CATEGORY_TEXT || categoryId == 100;
	}

	public static boolean isPicCategory(int categoryId) {
		return categoryId == CATEGORY_PIC || categoryId == 200;
	}

	public static boolean isAudioCategory(int categoryId) {
		return categoryId == CATEGORY_AUDIO;
	}

	public static boolean isHotCategory(int categoryId) {
		return categoryId == CATEGORY_HOT;
	}

	public static boolean isEssenceCategory(int categoryId) {
		return categoryId == CATEGORY_ESSENCE;
	}

	public static String getPhotoOutFile() {
		return sp.getString("PhotoOutFile", null);
	}

	public static void setPhotoOutFile(String file) {
		sp.edit().putString("PhotoOutFile", file).commit();
	}

	public static int getStartCount() {
		return sp.getInt("StartCount", 0);
	}

	public static void setStartCount(int count) {
		sp.edit().putInt("StartCount", count).commit();
	}

	public static String getStartPagePicDate() {
		return sp.getString("StartPagePicDate", "");
	}

	public static void setStartPagePicDate() {
		sp.edit().putString("StartPagePicDate", today()).commit();
	}

	public static void setLaunchApp() {
		sp.edit().putLong("LaunchTime", System.currentTimeMillis()).commit();
	}

	public static boolean isAttention() {
		return sp.getBoolean("Attention", false);
	}

	public static void setAttention(boolean attention) {
		sp.edit().putBoolean("Attention", attention).commit();
	}

	public static void setGivenGood(int given) {
		sp.edit().putInt("GivenGood", given).commit();
	}

	public static int getCurCoverId() {
		return sp.getInt("CurCoverId", 0);
	}

	public static void saveCurCoverId(int id) {
		sp.edit().putInt("CurCoverId", id).commit();
	}

	public static String getUserCenterBg() {
		return sp.getString("UserCenterBg", null);
	}

	public static void setUserCenterBg(String url) {
		sp.edit().putString("UserCenterBg", url).commit();
	}

	public static List<Smilies> getSmilies() {
		return smilies;
	}

	public static void setSmilies(List<Smilies> list) {
		smilies = list;
	}

	public static void setFreeLottery(Lottery lottery) {
		freeLottery = lottery;
	}

	public static int getClearTimes() {
		return sp.getInt("ClearTimes", 0);
	}

	public static void setClearTimes(int times) {
		sp.edit().putInt("ClearTimes", times).commit();
	}

	public static void setClearDate() {
		sp.edit().putString("ClearDate", today()).commit();
	}

	public static void setFaceChecked(boolean checked) {
		sp.edit().putBoolean("FaceChecked", checked).commit();
	}

	public static void setFaceCheckedDate() {
		sp.edit().putString("FaceCheckedDate", today()).commit();
	}

	public static boolean isCommentNew() {
		return sp.getBoolean("CommentNew", true);
	}

	public static void setCommentNew(boolean isNew) {
		sp.edit().putBoolean("CommentNew", isNew).commit();
	}

	public static boolean isMallNew() {
		return sp.getBoolean("MallNew", true);
	}

	public static void setMallNew(boolean isNew) {
		sp.edit().putBoolean("MallNew", isNew).commit();
	}

	private static String today() {
		return StringUtils.formatDateTime(new Date(), "yyyy-MM-dd");
	}

	// ---------------------------------------------------------------- 在线参数

	private static String getConfig(String key, String def) {
		String value = MobclickAgent.getConfigParams(instance, key);
		// A null or empty online value yields def.
		return TextUtils.isEmpty(value) ? def : value;
	}

	public static String getShowGame() {
		return sp.getString("ShowGame", "");
	}

	public static void setShowGame(String value) {
		sp.edit().putString("ShowGame", value).commit();
	}

	public static void setAdOrder(String value) {
		sp.edit().putString("AdOrder", value).commit();
	}

	public static void setShowNativeAd(String value) {
		sp.edit().putString("ShowNativeAd", value).commit();
	}

	/**
	 * 广告开关，至少16项，默认全部关闭
	 */
	public static String getShowGDTAD() {
		return sp.getString("ShowGDTAD", "0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,false");
	}

	public static void setShowGDTAD(String value) {
		sp.edit().putString("ShowGDTAD", value).commit();
	}

	public static String getAwardGold() {
		return sp.getString("AwardGold", "");
	}

	public static void setAwardGold(String value) {
		sp.edit().putString("AwardGold", value).commit();
	}

	public static String getCanPayByGold() {
		return sp.getString("CanPayByGold", "");
	}

	public static void setCanPayByGold(String value) {
		sp.edit().putString("CanPayByGold", value).commit();
	}

	/**
	 * 不展示广告的渠道，逗号分隔
	 */
	public static void setAdShield(String value) {
		sp.edit().putString("AdShield", value).commit();
	}

	public static boolean isChannelShield() {
		String channel = getChannel();
		// Both sides are wrapped in commas, so channel "c" does not match a list "c1,c2"; only
		// whole entries match.
		return channel != null && ("," + sp.getString("AdShield", "") + ",").contains("," + channel + ",");
	}

	public static String getShowYoumiAdV2() {
		return sp.getString("ShowYoumiAdV2", "");
	}

	public static void setShowYoumiAdV2(String value) {
		sp.edit().putString("ShowYoumiAdV2", value).commit();
	}

	/**
	 * 各类横幅广告的比例，逗号分隔，第i项为类型i的百分比
	 */
	public static void setBannerAdPercent(String value) {
		sp.edit().putString("BannerAdPercent", value).commit();
	}

	/**
	 * 按比例随机选出本次启动的横幅广告类型，0 为自己的广告
	 */
	public static int getBannerAdType() {
		curBannerType = 0;
		// An empty preference splits into one empty entry, which fails to parse and is skipped, so
		// the type stays 0.
		String[] percents = sp.getString("BannerAdPercent", "").split(",");
		// rand is 0..99 and the percentages are summed in order. For example, with "20,30,50" and
		// rand 35, the sum reaches 20 at i=0 and then 50 at i=1, so type 1 is chosen. If the sum
		// never passes rand, the type stays 0.
		int rand = (int) (Math.random() * 100), sum = 0;
		for (int i = 0; i < percents.length; i++) {
			try {
				sum += Integer.parseInt(percents[i].trim());
			} catch (NumberFormatException e) {
				continue;
			}
			if (rand < sum) {
				curBannerType = i;
				break;
			}
		}
		return curBannerType;
	}

	public static int getCurBannerType() {
		return curBannerType;
	}

	/**
	 * 插屏广告平台：AdOrder的第一项，默认343
	 */
	public static int getAdPlatform() {
		try {
			// Only the first comma-separated entry counts; a non-numeric value falls back to the
			// same default as an unset one.
			return Integer.parseInt(sp.getString("AdOrder", "343").split(",")[0].trim());
		} catch (NumberFormatException e) {
			return 343;
		}
	}

	/**
	 * 有插屏广告平台开启时才展示插屏
	 */
	public static boolean showInterteristalAd() {
		String[] gdt = getShowGDTAD().split(",");
		// Needs at least 16 entries; only entries 8 and 12 equal to "1" or entry 15 equal to
		// "true" turn it on. The default string has 16 entries with none of these, so the result
		// is false.
		return gdt.length > 15 && ("1".equals(gdt[8]) || "1".equals(gdt[12]) || "true".equals(gdt[15]));
	}

	/**
	 * 缓存的首页广告
	 */
	public static AdItem getHomeAd() {
		return AdItem.parseJson(sp.getString("HomeAd", null));
	}

	/**
	 * 缓存的自有广告列表
	 */
	public static List<AdItem> getNorviVexAdList() {
		String json = sp.getString("NorviVexAdList", null);
		// With nothing cached, an empty mutable list is returned rather than null.
		return json == null ? new ArrayList<AdItem>() : AdItem.parseJsonArray(json);
	}

	/**
	 * 原生广告由广告SDK加载；这里没有可用的广告SDK
	 */
	public static void loadNativeAdViews(Activity activity) {
	}

	/**
	 * 每隔10条插入一条原生广告
	 */
	public static void interCutAd(List<Article> list) {
		int index = 0;
		// Inserts at i, so each ad takes that slot and pushes the row there down. With 25 articles
		// and 2 ads, ads land at 9 and 19; the next i, 29, is past the new size 27 and the loop
		// stops. A slot already holding an ad is skipped without using one.
		for (int i = 9; i < list.size() && index < gdtNativeAds.size(); i += 10) {
			if (!list.get(i).IsAd) {
				Article ad = new Article();
				ad.IsAd = true;
				ad.Title = gdtNativeAds.get(index++).getTitle();
				// The ad copies the displaced row's Pubtime, so it sorts with its neighbours.
				ad.Pubtime = list.get(i).Pubtime;
				list.add(i, ad);
			}
		}
	}

	/**
	 * 在最热列表第4条插入一条专题推荐
	 */
	public static void interSubjectRecomment(List<Article> list, int categoryId, Activity activity) {
		// Only the hot list gets this row, and only when it has at least 4 rows, so index 3
		// exists.
		if (!isHotCategory(categoryId) || list.size() < 4) {
			return;
		}
		// A list that already holds a recommendation is left as is, so repeated calls do not add a
		// second one.
		for (Article article : list) {
			if (article.IsSubjectRecommend) {
				return;
			}
		}
		List<Subject> subjects = Utility.getTopList(activity);
		if (subjects != null && subjects.size() > 0) {
			Article recommend = new Article();
			recommend.IsSubjectRecommend = true;
			recommend.Subject = subjects.get(0).Name;
			recommend.Pubtime = list.get(3).Pubtime;
			// Inserted as the fourth row, borrowing that row's Pubtime; only the first subject's
			// name is used.
			list.add(3, recommend);
		}
	}

	/**
	 * 没有关注微信号时，在最热列表第8条插入一条关注提示
	 */
	public static void interWXAttention(List<Article> list, int categoryId) {
		// Skipped once the user is marked as following, for non-hot lists, and for lists shorter
		// than 8 rows.
		if (isAttention() || !isHotCategory(categoryId) || list.size() < 8) {
			return;
		}
		for (Article article : list) {
			if (article.IsWX) {
				return;
			}
		}
		Article wx = new Article();
		wx.IsWX = true;
		wx.Pubtime = list.get(7).Pubtime;
		// Inserted as the eighth row with that row's Pubtime. The IsWX check above keeps it to one
		// per list.
		list.add(7, wx);
	}

	public static String getAuditCustomerQQ() {
		return getConfig("AuditCustomerQQ", instance.getString(R.string.audit_customer_qq));
	}

	public static String getCustomerQQ() {
		return getConfig("CustomerQQ", instance.getString(R.string.customer_qq));
	}

	public static String getAdCooperationQQ() {
		return getConfig("AdCooperationQQ", instance.getString(R.string.ad_cooperation_qq));
	}

	public static String getCustomerQQGroup() {
		return getConfig("CustomerQQGroup", instance.getString(R.string.customer_qq_group));
	}

	public static String getCustomerTel() {
		return getConfig("CustomerTel", instance.getString(R.string.customer_tel));
	}

	public static String getPaySmsPartner() {
		return getConfig("PaySmsPartner", instance.getString(R.string.pay_sms_partner));
	}

	/**
	 * 官方账号，形如 ",1,2,"
	 */
	public static String getGuanFangHaos() {
		return getConfig("GuanFangHaos", ",149297,");
	}

	/**
	 * 推送文章的账号，形如 ",1,2,"
	 */
	public static String getPushArticleUser() {
		return getConfig("PushArticleUser", ",149297,");
	}

	public static String[] getAuditArticleReportTextArray() {
		String text = getConfig("AuditArticleReportText", null);
		// An empty online value uses the bundled array; otherwise the value is split on commas
		// into one entry per item.
		return text == null ? instance.getResources().getStringArray(R.array.CommentReport) : text.split(",");
	}

	public static String[] getAuditArticleTagTextArray() {
		String text = getConfig("AuditArticleTagText", null);
		return text == null ? instance.getResources().getStringArray(R.array.AuditArticleTag) : text.split(",");
	}

	// ---------------------------------------------------------------- 抢金币

	public static Long getCountDown() {
		// Boxed Long; -1 when no countdown has been stored.
		return sp.getLong("CountDown", -1L);
	}

	public static void setCountDown(long countDown) {
		sp.edit().putLong("CountDown", countDown).commit();
	}

	public static long getLastCountTime() {
		return sp.getLong("LastCountTime", 0);
	}

	public static void setLastCountTime(long time) {
		sp.edit().putLong("LastCountTime", time).commit();
	}

	public static String getLastGrabDate() {
		return sp.getString("LastGrabDate", "");
	}

	public static void setLastGrabDate() {
		sp.edit().putString("LastGrabDate", today()).commit();
	}

	public static int getRandTime() {
		return sp.getInt("RandTime", 0);
	}

	public static void setRandTime(int time) {
		sp.edit().putInt("RandTime", time).commit();
	}

	public static String getGoldMapStr() {
		return sp.getString("GoldMapStr", "");
	}

	public static void saveGoldMapStr(String value) {
		sp.edit().putString("GoldMapStr", value).commit();
	}

	public static String getGolds() {
		return sp.getString("Golds", "");
	}

	public static void saveGolds(String value) {
		sp.edit().putString("Golds", value).commit();
	}
}
