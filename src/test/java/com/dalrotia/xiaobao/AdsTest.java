/*
 * Robolectric tests that drive the app's ad paths against the `server` test ad server. The paths
 * covered are the welcome screen's cached home ad, the NorviVexAdActivity router for xiaobaad,
 * http and app links, downloads of ad apps with their install and activate reports, the native ad
 * row in the feed, banners, the confirm dialog, and the queue that holds failed reports. Helpers
 * build AdItem values, start the router with a link and an optional item, fake Wi-Fi or an
 * installed launcher app, and read the server's recorded reports back as short strings. Static ad
 * state is reset after each test.
 */
package com.dalrotia.xiaobao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrotia.xiaobao.Fragment.ArticlePageFragment;
import com.dalrotia.xiaobao.entity.AdItem;
import com.dalrotia.xiaobao.entity.AdAction;
import com.dalrotia.xiaobao.entity.Article;
import com.dalrotia.xiaobao.sqlite.DBHelper;
import com.dalrotia.xiaobao.util.Utility;
import com.dalrotia.xiaobao.view.DalrotiaAdView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.qq.e.gdtnativead.GDTNativeAdDataRef;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Ads: the home ad on the welcome screen, ad links, ad reports, downloaded ad apps, in-feed ads and
 * the ad confirm dialog.
 */
public class AdsTest extends AppTest {

	@After
	public void clearAdState() {
		// MyApp.gdtNativeAds and the Umeng config params are static. Without this reset, a native
		// ad added by the feed test, or a BannerAdPercent or ShowGDTAD value, would carry into
		// later tests run in the same JVM.
		MyApp.gdtNativeAds.clear();
		MobclickAgent.setConfigParams(null);
	}

	private static AdItem ad(String adId, String url, boolean isApp, String platform) {
		// Name and Package are derived from adId, so ad("10", ...) is named 好玩10 with package
		// com.example.game10. Later checks on dialog text, download titles and installed packages
		// rely on this pattern. The tests pass a null platform for the app's own ads and a
		// platform name such as GDT or DL for third-party ones.
		AdItem item = new AdItem();
		item.AdId = adId;
		item.Name = "好玩" + adId;
		item.Url = url;
		item.IsApp = isApp;
		item.Platform = platform;
		item.Package = "com.example.game" + adId;
		return item;
	}

	/** Starts the ad router at link, as the feed's ad pager and MainActivity do. */
	private static NorviVexAdActivity route(String link, AdItem item) {
		// The data URI carries the link the router acts on. setup() runs create, start and resume,
		// so callers can inspect what the router started, or the dialog it showed, as soon as this
		// returns.
		Intent intent = new Intent(MyApp.getInstance(), NorviVexAdActivity.class).setData(Uri.parse(link));
		// xiaobaad links are routed without an item, while http and app ads pass one.
		if (item != null) {
			intent.putExtra("item", item);
		}
		return Robolectric.buildActivity(NorviVexAdActivity.class, intent).setup().get();
	}

	private static String started(Activity activity) {
		// This consumes the next started intent from the shadow's queue, so two calls read two
		// different starts. If nothing was started, the null intent makes getComponent throw and
		// the test fails.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	/** Waits until the ad server holds n reports and answers them as "api adId action" lines. */
	private List<String> reports(final int n) throws Exception {
		// Reports arrive asynchronously, so this polls until at least n are recorded; the list
		// returned can hold more than n.
		waitUntil(() -> server.state().adReports().size() >= n);
		List<String> out = new ArrayList<String>();
		for (Map<String, String> m : server.state().adReports()) {
			// An entry with an adId reads like "ad_action 9 hit". An entry without one, such as a
			// batch, keeps its raw actions value, for example "batch_action [...]".
			out.add(m.get("api") + " " + (m.containsKey("adId") ? m.get("adId") + " " + m.get("action") : m.get("actions")));
		}
		return out;
	}

	private void broadcast(String action, String adId, String adAction) {
		// The intent carries AdId and Action extras. Idling the main looper lets the registered
		// receiver run before the caller checks the results.
		app.sendBroadcast(new Intent(action).putExtra("AdId", adId).putExtra("Action", adAction));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<AdAction> queued() {
		// This reads the local table of reports that are waiting to be resent.
		return DBHelper.getInstance().getDBAdAction().getList();
	}

	/** An app with a launcher activity now on the device. */
	private void installed(String packageName) {
		// Both the activity and a MAIN/LAUNCHER filter are registered, so a launch lookup for the
		// package finds packageName.Main; with the activity alone, the package would have no
		// launcher entry.
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	private void useWifi() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected TYPE_WIFI network is active only in the tests that call this. anAppAdOffWifi
		// leaves it out, and its router asks before downloading.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Caches the home ad (AdId 7) where MyApp.getHomeAd reads it; answers its banner's address. */
	private String cacheHomeAd() {
		// The banner URL uses the ad server host so a test can seed the image disk cache under the
		// same key. The ad's JSON goes into the xiaobao preferences under HomeAd.
		String banner = "http://" + MyApp.getAdServerHost() + "/ad/home.png";
		app.getSharedPreferences("xiaobao", 0).edit().putString("HomeAd", "{\"AdId\":\"7\",\"Name\":\"小店\",\"Banner\":\""
				+ banner + "\",\"Url\":\"http://shop.example/7\"}").commit();
		return banner;
	}

	private static ArticlePageFragment page(MainActivity main) {
		// The tag android:switcher:<pager id>:0 is the one FragmentPagerAdapter gives page 0. The
		// helper answers null while tab0 is not attached yet, which lets waitUntil keep polling.
		Fragment home = main.getSupportFragmentManager().findFragmentByTag("tab0");
		return home == null ? null : (ArticlePageFragment) home.getChildFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.viewPager1 + ":0");
	}

	// ---------------------------------------------------------------- jobs

	@Test
	public void theWelcomeScreenShowsTheCachedHomeAdAndATapHandsItToTheRouter() throws Exception {
		// The welcome screen shows the home ad only with its banner on disk; the ShowGDTAD test
		// covers the case where it is missing.
		String banner = cacheHomeAd();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A small PNG is written to the image disk cache under the banner URL key.
		Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		ImageLoader.getInstance().getDiskCache().save(banner, new ByteArrayInputStream(png.toByteArray()), null);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		View start = welcome.findViewById(R.id.imgStart);
		// imgStart carries the AdItem as its tag, and showing it sends exactly one show report.
		assertEquals("7", ((AdItem) start.getTag()).AdId);
		assertEquals(Collections.singletonList("ad_action 7 show"), reports(1));

		start.performClick();
		// Three seconds covers the welcome delay before MainActivity starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// MainActivity is built from the welcome screen's intent, and it must forward the ad to
		// the router with the ad's Url as data and the AdItem as the item extra.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		Intent link = shadowOf(main).getNextStartedActivity();
		assertEquals(NorviVexAdActivity.class.getName(), link.getComponent().getClassName());
		assertEquals("http://shop.example/7", link.getDataString());
		assertEquals("7", ((AdItem) link.getSerializableExtra("item")).AdId);
	}

	@Test
	public void eachXiaobaadLinkOpensItsScreenAndTheRouterCloses() throws Exception {
		// Each row pairs a xiaobaad link with the screen it must open; every link must also leave
		// the router finishing.
		String[][] links = { { "xiaobaad://weidian", XBWeiDianActivity.class.getName() },
				{ "xiaobaad://vip", VipCenterActivity.class.getName() },
				{ "xiaobaad://article?id=12", CommentListActivity.class.getName() },
				{ "xiaobaad://articlebrow?id=12", ArticleBrowerActivity.class.getName() } };
		for (String[] link : links) {
			NorviVexAdActivity router = route(link[0], null);
			Intent next = shadowOf(router).getNextStartedActivity();
			assertEquals(link[1], next.getComponent().getClassName());
			assertTrue(link[0], router.isFinishing());
			// Links with id= pass the article id as the int extra ArticleId, while weidian passes
			// an http url extra.
			if (link[0].contains("id=")) {
				assertEquals(12, next.getIntExtra("ArticleId", 0));
			} else if (link[0].endsWith("weidian")) {
				assertTrue(next.getStringExtra("url").startsWith("http"));
			}
		}
	}

	@Test
	public void anHttpAdLinkOpensThePageAndOnlyAnOwnAdReportsTheHit() throws Exception {
		// A GDT ad still opens the page in HelpActivity. Only the own ad's hit may reach the
		// server, which the single-element list asserts.
		NorviVexAdActivity other = route("http://shop.example/8", ad("8", "http://shop.example/8", false, "GDT"));
		assertEquals(HelpActivity.class.getName(), started(other));
		assertTrue(other.isFinishing());

		// The item's Url is padded with spaces, yet the page's Url extra must come out without
		// them.
		NorviVexAdActivity own = route("http://shop.example/9", ad("9", " http://shop.example/9 ", false, null));
		Intent page = shadowOf(own).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://shop.example/9", page.getStringExtra("Url"));
		assertTrue(own.isFinishing());
		assertEquals(Collections.singletonList("ad_action 9 hit"), reports(1));
	}

	@Test
	public void anAppAdOffWifiAsksFirstAndTheRouterClosesWhenAnswered() throws Exception {
		DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		// With no Wi-Fi set, the router shows a confirm dialog naming 好玩10 and stays open while it
		// shows.
		NorviVexAdActivity refused = route("http://apps.example/10.apk", ad("10", "http://apps.example/10.apk", true, null));
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) ask.findViewById(R.id.labMessage)).getText().toString().contains("好玩10"));
		assertFalse(refused.isFinishing());
		// Cancel finishes the router without queuing any DownloadManager request.
		ask.findViewById(R.id.btnCancel).performClick();
		assertTrue(refused.isFinishing());
		assertEquals(0, shadowOf(downloads).getRequestCount());

		// A second router gets the same ad; OK finishes it and queues exactly one request.
		NorviVexAdActivity agreed = route("http://apps.example/10.apk", ad("10", "http://apps.example/10.apk", true, null));
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		assertTrue(agreed.isFinishing());
		assertEquals(1, shadowOf(downloads).getRequestCount());
	}

	@Test
	public void aDownloadedAdAppIsReportedInstalledThenOpenedAndReportedActivated() throws Exception {
		useWifi();
		// On Wi-Fi the app ad skips the dialog: the router finishes at once and reports a hit.
		NorviVexAdActivity router = route("http://apps.example/11.apk", ad("11", "http://apps.example/11.apk", true, null));
		assertTrue(router.isFinishing());
		assertEquals(Collections.singletonList("ad_action 11 hit"), reports(1));

		DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		// The queued request's title is the ad name, and its local URI names an .apk file.
		Cursor cursor = downloads.query(new DownloadManager.Query());
		assertTrue(cursor.moveToNext());
		long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
		assertEquals("好玩11", cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE)));
		File apk = new File(Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath());
		assertTrue(apk.getName().endsWith(".apk"));
		// The test creates the file and marks the request successful, so the completion broadcast
		// finds a finished download with a file on disk.
		apk.getParentFile().mkdirs();
		assertTrue(apk.createNewFile());
		shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);

		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
		// On completion the app starts ACTION_VIEW on the apk path and sends install as the second
		// report.
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(apk.getPath(), installer.getData().getPath());
		assertEquals("ad_action 11 install", reports(2).get(1));

		// This makes the package launchable, so the app can open it once the package-added
		// broadcast arrives.
		installed("com.example.game11");
		// Robolectric registers manifest receivers without their data schemes, so the system's
		// package:... broadcast is handed to the receiver as the system would.
		new AdReceiver().onReceive(app, new Intent("android.intent.action.PACKAGE_ADDED", Uri.parse("package:com.example.game11")));
		shadowOf(Looper.getMainLooper()).idle();
		// The package name ties the new app to ad 11 through ad()'s package pattern. Handling it
		// opens the app, toasts the activation text and sends activate as the third report.
		assertEquals("com.example.game11", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
		assertEquals("已经激活：好玩11", ShadowToast.getTextOfLatestToast());
		assertEquals("ad_action 11 activate", reports(3).get(2));
	}

	@Test
	public void theFeedShowsANativeAdRowAndLeavesThirdPartyBannersAndTheAdServerBannerEmpty() throws Exception {
		// The editor logs in, the ticket is cleared, and the editor's level is raised before ten
		// posts are passed to fill the feed.
		int editor = login("editor", "编辑").UserId;
		MyApp.setTicket(null);
		server.state().setLevel(editor, 10);
		for (int i = 0; i < 10; i++) {
			String id = post("post_article", "userId", editor, "content", "段子" + i);
			post("manager_article", "articleId", id, "userId", editor, "action", "pass");
		}
		final List<View> exposed = new ArrayList<View>();
		// This native ad records every view passed to onExposured, so the test can check that the
		// exact row view was reported.
		MyApp.gdtNativeAds.add(new GDTNativeAdDataRef() {
			public String getTitle() {
				return "原生广告";
			}

			public void onExposured(View view) {
				exposed.add(view);
			}
		});
		// BannerAdPercent is 0,100 here; the checks at the end show the ad server banner staying
		// empty and unreported under it.
		MobclickAgent.setConfigParams(Collections.singletonMap("BannerAdPercent", "0,100"));
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
		// The feed loads asynchronously; the threshold of more than twelve entries sits above the
		// ten posts.
		waitUntil(() -> page(main) != null && page(main).listView.getAdapter() != null && page(main).listView.getCount() > 12);

		ListView list = page(main).listView;
		// This keeps the position of the last Article with IsAd set. If none exists, row stays -1
		// and the lookups below fail the test.
		int row = -1;
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof Article && ((Article) item).IsAd) {
				row = i;
			}
		}
		assertEquals("原生广告", ((Article) list.getItemAtPosition(row)).Title);
		// With a null convertView the adapter builds a fresh row, and this very view must be the
		// one passed to onExposured.
		View adRow = list.getAdapter().getView(row, null, list);
		assertEquals("原生广告", ((TextView) adRow.findViewById(R.id.labAdName)).getText().toString());
		assertTrue(exposed.contains(adRow));

		// Waiting for CENTER_CROP gives the view time to settle. It must then have no drawable,
		// not be clickable, and have sent no report.
		DalrotiaAdView adView = new DalrotiaAdView(main);
		((ViewGroup) main.findViewById(android.R.id.content)).addView(adView, new ViewGroup.LayoutParams(1, 1));
		waitUntil(() -> adView.getScaleType() == ImageView.ScaleType.CENTER_CROP);
		assertNull(adView.getDrawable());
		assertFalse(adView.isClickable());
		assertTrue(server.state().adReports().isEmpty());
	}

	@Test
	public void aTapOnALoadedAdServerBannerIsReportedAsAHit() throws Exception {
		DalrotiaAdView banner = new DalrotiaAdView(app);
		banner.setLayoutParams(new ViewGroup.LayoutParams(100, 10));
		// Setting adItem and firing the image listener by reflection makes the banner act as if
		// its image had loaded, without any network fetch.
		Field item = DalrotiaAdView.class.getDeclaredField("adItem");
		item.setAccessible(true);
		item.set(banner, ad("40", "http://shop.example/40", false, null));
		Field loaded = DalrotiaAdView.class.getDeclaredField("imageLoadingListener");
		loaded.setAccessible(true);
		((ImageLoadingListener) loaded.get(banner)).onLoadingComplete("http://ads.example/40.png", banner,
				Bitmap.createBitmap(10, 1, Bitmap.Config.ARGB_8888));
		banner.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		List<String> sent = reports(2);
		// Both show and hit must reach the server. contains is used because the two reports may
		// land in either order.
		assertTrue(sent.toString(), sent.contains("ad_action 40 show") && sent.contains("ad_action 40 hit"));
	}

	@Test
	public void theAdConfirmDialogShowsTheAdAndItsBodyOrOkRunsTheOkAction() throws Exception {
		// A bare Activity is enough to host the dialog.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		AdItem item = ad("12", "http://apps.example/12.apk", true, null);
		item.Intro = "好玩的游戏";
		final List<String> answers = new ArrayList<String>();
		View.OnClickListener ok = v -> answers.add("ok");
		View.OnClickListener cancel = v -> answers.add("cancel");

		Utility.showAdConfirmDialog(host, "下载<b>好玩12</b>？", "下载", "不要", ok, cancel, item);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The message is HTML; the b tags are rendered away, so the shown text is 下载好玩12？.
		assertEquals("下载好玩12？", ((TextView) dialog.findViewById(R.id.labMessage)).getText().toString());
		assertEquals("好玩12", ((TextView) dialog.findViewById(R.id.labAdName)).getText().toString());
		assertEquals("好玩的游戏", ((TextView) dialog.findViewById(R.id.labAdContent)).getText().toString());
		assertEquals("不要", ((TextView) dialog.findViewById(R.id.btnCancel)).getText().toString());
		// A tap on the ad body closes the dialog and runs the ok listener, giving the first
		// answer.
		dialog.findViewById(R.id.pnlAdBody).performClick();
		assertFalse(dialog.isShowing());

		Utility.showAdConfirmDialog(host, "再想想", "下载", "不要", ok, cancel, item);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
		Utility.showAdConfirmDialog(host, "再想想", "下载", "不要", ok, cancel, item);
		dialog = ShadowDialog.getLatestDialog();
		// Cancel on the second dialog adds "cancel", and the close icon dismisses the third
		// without adding an answer, so the list ends as ok then cancel.
		dialog.findViewById(R.id.imgClose).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList("ok", "cancel"), answers);
	}

	// ---------------------------------------------------------------- rules

	@Test
	public void withoutTheHomeAdsBannerOnDiskTheSplashIsGdtsWhenConfiguredElseThePlainWelcome() throws Exception {
		// The home ad is in the preferences, but its banner is not in the disk cache.
		cacheHomeAd();
		MobclickAgent.setConfigParams(Collections.singletonMap("ShowGDTAD", "1,0,0,0,1"));
		WelcomeActivity splash = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertNotNull(splash.findViewById(R.id.splashcontainer));
		// Nothing has started at 2.5 seconds, but by 3 seconds MainActivity has, which bounds the
		// splash delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(MainActivity.class.getName(), started(splash));

		MobclickAgent.setConfigParams(null);
		// With no config params the plain welcome layout is used.
		WelcomeActivity plain = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertNotNull(plain.findViewById(R.id.imgBaidu));
		assertNull(plain.findViewById(R.id.imgStart));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(MainActivity.class.getName(), started(plain));
		// No show report is sent for a home ad that could not be shown.
		assertTrue(server.state().adReports().isEmpty());
	}

	@Test
	public void reportsGoToAdActionAndOneThatFailsStaysQueuedUntilBatchAction() throws Exception {
		broadcast(AdReceiver.AD_ACTION, "20", AdReceiver.ACTION_SHOW);
		broadcast(AdReceiver.AD_ACTION, "20", AdReceiver.ACTION_HIT);
		// Show then hit for ad 20 both reach the server, and nothing is left queued.
		List<String> sent = reports(2);
		assertTrue(sent.toString(), sent.contains("ad_action 20 show") && sent.contains("ad_action 20 hit"));
		assertTrue(queued().isEmpty());

		String host = MyApp.getAdServerHost();
		// Pointing AdServerHost at localhost:1 makes the next report fail, and it is kept in the
		// local queue with its action.
		app.getSharedPreferences("xiaobao", 0).edit().putString("AdServerHost", "localhost:1").commit();
		broadcast(AdReceiver.AD_ACTION, "21", AdReceiver.ACTION_SHOW);
		waitUntil(() -> queued().size() == 1);
		assertEquals("show", queued().get(0).AdAction);

		app.getSharedPreferences("xiaobao", 0).edit().putString("AdServerHost", host).commit();
		// After the host is restored, starting WelcomeActivity resends the queue as one
		// batch_action holding AdId 21, the third report; the queue then empties.
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		String batch = reports(3).get(2);
		assertTrue(batch, batch.startsWith("batch_action [") && batch.contains("\"AdId\":\"21\""));
		waitUntil(() -> queued().isEmpty());
	}

	@Test
	public void aThirdPartyAppAdGoesToItsSdkAndIsNotReported() throws Exception {
		useWifi();
		// A DL app ad on Wi-Fi finishes the router with no download request, no started activity
		// and no report.
		NorviVexAdActivity router = route("http://apps.example/30.apk", ad("30", "http://apps.example/30.apk", true, "DL"));
		assertTrue(router.isFinishing());
		DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(0, shadowOf(downloads).getRequestCount());
		assertNull(shadowOf(router).getNextStartedActivity());
		assertTrue(server.state().adReports().isEmpty());
	}
}
