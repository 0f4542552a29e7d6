/*
 * Robolectric tests of MainActivity's more tab and the screens it opens. They cover share, help
 * and about, rating and copying the account, the gift mall's login gate, traffic, font and
 * reading-position settings, night mode, cache clearing, feedback, version checks, and settings
 * kept across a restart as seen in TabMoreActivity. The field main holds the activity under test;
 * more(), home() and several tests replace it, so text(), click() and page() always act on the
 * MainActivity built last. publish() posts and passes articles through the test server so that
 * list checks have rows.
 */
package com.dalrotia.xiaobao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrotia.xiaobao.Fragment.ArticlePageFragment;
import com.dalrotia.xiaobao.entity.Article;
import com.dalrotia.xiaobao.sqlite.DBHelper;
import com.dalrotia.xiaobao.trans.DownloadService;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.UploadFile;
import com.dalrotia.xiaobao.util.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.fb.model.Conversation;
import com.umeng.socialize.controller.UMSocialService;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings and "more": the more tab of the main screen and its standalone twin TabMoreActivity.
 */
public class SettingsTest extends AppTest {

	/**
	 * Reassigned on every build; the helpers that read it follow the latest instance, and nothing
	 * finishes the old one.
	 */
	private MainActivity main;

	/** The main screen, started anew, on its more tab. */
	private MainActivity more() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Tapping the tab and idling lets the tab's fragment attach before callers look up its
		// views.
		main.findViewById(R.id.rdoTabMore).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** Clicks a view of the main screen; answers the activity it started, if any. */
	private Intent click(int id) {
		main.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// This answers null when the click started nothing, which theGiftMallNeedsALogin relies
		// on.
		return shadowOf(main).getNextStartedActivity();
	}

	/** Opens a settings screen from the more tab and clicks one of its boxes. */
	private void choose(int button, Class<? extends android.app.Activity> screen, int box) {
		Intent intent = click(button);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// The settings screen is built from the exact intent the tab sent. It must finish when
		// btnBack is tapped, and later checks read the choice back from the lists or from
		// TabMoreActivity.
		android.app.Activity setting = Robolectric.buildActivity(screen, intent).setup().get();
		setting.findViewById(box).performClick();
		setting.findViewById(R.id.btnBack).performClick();
		assertTrue(setting.isFinishing());
	}

	private void toast(final String text) throws Exception {
		// String.valueOf turns a missing toast into the text "null", so the wait keeps polling
		// instead of throwing.
		waitUntil(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
	}

	/** A passed post by an editor, with a picture when pic is true. */
	private void publish(String content, boolean pic) throws Exception {
		int editor = login("editor", "编辑").UserId;
		// The login leaves a ticket; clearing it makes later requests go out without one, and the
		// editor's level is raised before the pass.
		MyApp.setTicket(null);
		server.state().setLevel(editor, 10);
		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/post_article";
		request.addArgument("userId", editor);
		request.addArgument("content", content);
		request.multipleFiles = new ArrayList<UploadFile>();
		if (pic) {
			request.multipleFiles.add(new UploadFile(ReadingTest.image("png"), "a.png", "picFile", "application/octet-stream"));
		}
		// send(request, true) answers the new article's id, which the pass action takes as
		// articleId.
		post("manager_article", "articleId", send(request, true), "userId", editor, "action", "pass");
	}

	/** The home page's list once it holds n posts. */
	private ListView home(final int n) throws Exception {
		// A fresh MainActivity is built each time so settings chosen earlier apply to a new list.
		// The wait counts only Article items and needs exactly n.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(() -> page() != null && page().listView.getAdapter() != null && posts(page().listView) == n);
		return page().listView;
	}

	private ArticlePageFragment page() {
		return page(0);
	}

	private ArticlePageFragment page(int index) {
		// tab0 must already exist here, or this throws. The tag android:switcher:<pager
		// id>:<index> is the one FragmentPagerAdapter gives each page, and it answers null until
		// that page is created.
		Fragment home = main.getSupportFragmentManager().findFragmentByTag("tab0");
		return (ArticlePageFragment) home.getChildFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.viewPager1 + ":" + index);
	}

	/** The text channel of the home page once it lists all six posts. */
	private ListView textChannel() throws Exception {
		// The text button shows page 3 of the pager; the wait needs all six posts published by the
		// reading-position test.
		main.findViewById(R.id.rdoText).performClick();
		waitUntil(() -> page(3) != null && page(3).listView.getAdapter() != null && posts(page(3).listView) == 6);
		return page(3).listView;
	}

	private static int posts(ListView list) {
		int n = 0;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Only Article items count, so headers or items of other types do not change n.
			n += list.getAdapter().getItem(i) instanceof Article ? 1 : 0;
		}
		return n;
	}

	/** The row the list builds for its first post. */
	private static View firstRow(ListView list) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof Article) {
				// With a null convertView the row is built fresh and reflects the current
				// settings, not a recycled view.
				return list.getAdapter().getView(i, null, list);
			}
		}
		throw new AssertionError("no post");
	}

	private void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The chosen type becomes the active, connected network that the app reads.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
				true, NetworkInfo.State.CONNECTED));
	}

	/** Taps the version check on the more tab; answers the dialog that offers the new version. */
	private AlertDialog checkVersion() throws Exception {
		click(R.id.btnVersion);
		// The check may first show a ProgressDialog, so the wait skips past it to the next alert,
		// which is the offer.
		waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	// ---------------------------------------------------------------- the jobs

	@Test
	public void shareSendsTheAppsPage() throws Exception {
		more().findViewById(R.id.btnShare).performClick();
		toast("分享成功");
		// The shared text is a fixed sentence plus the about page address, and that address is
		// also the target URL.
		assertEquals("我在用笑宝看笑话，快来一起乐一乐：http://www.apphome.example/about.html", UMSocialService.getLastSharedText());
		assertEquals("http://www.apphome.example/about.html", UMSocialService.getLastSharedTargetUrl());
	}

	@Test
	public void helpAndAboutOpenTheirPages() {
		more();
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, click(R.id.btnHelp)).setup().get();
		// HelpActivity's WebView loads the help address.
		assertEquals("http://www.helpsite.example/help", shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl());
		Intent intent = click(R.id.btnAboutme);
		assertEquals(AboutMeActivity.class.getName(), intent.getComponent().getClassName());
		AboutMeActivity about = Robolectric.buildActivity(AboutMeActivity.class, intent).setup().get();
		// The about screen shows version 1.0 and a line containing the customer QQ.
		assertEquals("版本：1.0", ((TextView) about.findViewById(R.id.labVersion)).getText().toString());
		assertTrue(((TextView) about.findViewById(R.id.labQQ)).getText().toString().contains(MyApp.getCustomerQQ()));
	}

	@Test
	public void rateOpensTheMarketPageAndWeChatCopiesTheAccount() {
		more();
		Intent rate = click(R.id.btnGiveGood);
		// Rating opens the market page for the app's package and stores GivenGood as 1.
		assertEquals("market://details?id=com.dalrotia.xiaobao", rate.getDataString());
		assertEquals(1, app.getSharedPreferences("xiaobao", 0).getInt("GivenGood", 0));

		Intent weixin = click(R.id.tvAttentionWX);
		// The account button starts an activity in the com.tencent.mm package, sets isAttention
		// and copies the account name to the clipboard.
		assertEquals("com.tencent.mm", weixin.getComponent().getPackageName());
		assertTrue(MyApp.isAttention());
		assertEquals("demo_wx_account", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
	}

	@Test
	public void theGiftMallNeedsALogin() {
		more();
		// While logged out the button only toasts and starts nothing; after a login it opens
		// GiftMallActivity.
		assertNull(click(R.id.btnLottery));
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		login("qq1", "小一");
		assertEquals(GiftMallActivity.class.getName(), click(R.id.btnLottery).getComponent().getClassName());
	}

	@Test
	public void trafficModeDecidesWhichPicturesLoad() throws Exception {
		publish("图片帖", true);
		more();
		// chkMode2 is the traffic mode under test.
		choose(R.id.btnTraffic, SettingTrafficActivity.class, R.id.chkMode2);

		// Wi-Fi is made active before home() builds the list, and the picture then loads as a
		// BitmapDrawable.
		network(ConnectivityManager.TYPE_WIFI);
		final ImageView pic = (ImageView) firstRow(home(1)).findViewById(R.id.imgPic);
		waitUntil(() -> pic.getDrawable() instanceof BitmapDrawable);

		// on a mobile network even the picture in the memory cache is not shown
		network(ConnectivityManager.TYPE_MOBILE);
		View row = firstRow(home(1));
		assertNull(((ImageView) row.findViewById(R.id.imgPic)).getDrawable());
	}

	@Test
	public void fontSizeSetsTheListsTextSize() throws Exception {
		publish("段子", false);
		more();
		// chkFont3 makes the content text 22sp. The expected pixel size is converted with the
		// app's own display metrics and compared within 0.01.
		choose(R.id.btnFont, SettingFontActivity.class, R.id.chkFont3);
		TextView content = (TextView) firstRow(home(1)).findViewById(R.id.labContent);
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, app.getResources().getDisplayMetrics()),
				content.getTextSize(), 0.01);
	}

	@Test
	public void withTheReadingPositionSwitchOffTheTextChannelStartsAtTheNewest() throws Exception {
		for (int i = 0; i < 6; i++) {
			publish("段子" + i, false);
		}
		more();
		((CheckBox) main.findViewById(R.id.chkHistory)).performClick();
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		main = first.get();
		ListView list = textChannel();
		// The first instance scrolls to its fourth post, past any headers.
		list.setSelection(list.getHeaderViewsCount() + 3);
		shadowOf(Looper.getMainLooper()).idle();
		// The full teardown runs before the second start, so any position saving on pause, stop or
		// destroy has already happened.
		first.pause().stop().destroy();

		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		list = textChannel();
		// The new list must still open at the newest post, 段子5, not at the scrolled one.
		assertEquals("段子5", ((Article) list.getAdapter().getItem(list.getHeaderViewsCount())).Content);
	}

	@Test
	public void nightModeRecreatesTheMainScreenDarkOnItsTab() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		main.findViewById(R.id.rdoTabMore).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((CheckBox) main.findViewById(R.id.chkNightMode)).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Ticking night mode recreates the activity, so the controller now holds a new instance.
		assertTrue(controller.get() != main);
		main = controller.get();
		assertTrue(main.nightTheme);
		// The new instance keeps the more tab, tab3, visible and the box ticked.
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("tab3").isVisible());
		assertTrue(((CheckBox) main.findViewById(R.id.chkNightMode)).isChecked());
		// The shown page background must equal what NightTheme resolves in a fresh theme, which
		// shows the dark theme was applied.
		TypedValue shown = new TypedValue();
		main.getTheme().resolveAttribute(R.attr.xbPageBackground, shown, true);
		android.content.res.Resources.Theme night = app.getResources().newTheme();
		night.applyStyle(R.style.NightTheme, true);
		TypedValue expected = new TypedValue();
		night.resolveAttribute(R.attr.xbPageBackground, expected, true);
		assertEquals(expected.data, shown.data);

		// A brand-new MainActivity also starts dark, so the choice is stored.
		assertTrue(more().nightTheme);
	}

	@Test
	public void clearCacheEmptiesTheCachesAndShowsTheNewSize() throws Exception {
		// Three caches are filled: one hot article row in the database, a saved reading position,
		// and a 3000-byte file in the image disk cache.
		publish("段子", false);
		home(1);
		assertEquals(1, DBHelper.getInstance().getDBArticle().getList(MyApp.CATEGORY_HOT, Long.MAX_VALUE, 20).size());
		MyApp.setLastPosition(MyApp.CATEGORY_TEXT, 5, 3);
		File dir = ImageLoader.getInstance().getDiskCache().getDirectory();
		Files.write(new File(dir, "cached").toPath(), new byte[3000]);
		// The expected label uses the app's own size helpers over the whole disk cache directory,
		// so the formatted size is not hard-coded.
		final String size = StringUtils.formatFileSize(com.dalrotia.xiaobao.util.FileUtils.getDirSize(dir));

		more();
		// The label shows the size once the size count has finished.
		waitUntil(() -> text(R.id.btnClearCache).equals("清除缓存（" + size + "）"));
		main.findViewById(R.id.btnClearCache).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		// After confirming, the toast names the cleared size and the label switches to no cache.
		toast("已清除" + size + "缓存");
		waitUntil(() -> text(R.id.btnClearCache).equals("清除缓存（无缓存）"));
		// The disk directory, the hot article list and the second value of the text channel's
		// saved position must all be empty or 0.
		assertEquals(0, dir.list().length);
		assertEquals(0, DBHelper.getInstance().getDBArticle().getList(MyApp.CATEGORY_HOT, Long.MAX_VALUE, 20).size());
		assertEquals(0, MyApp.getLastPosition(MyApp.CATEGORY_TEXT)[1]);
	}

	@Test
	public void aClearThatEndsOnAnotherTabLetsTheNextClearStart() throws Exception {
		File dir = ImageLoader.getInstance().getDiskCache().getDirectory();
		Files.write(new File(dir, "cached").toPath(), new byte[3000]);
		more();
		// The button's tag holds the measured size as a Long; waiting for it to pass 0 makes sure
		// the count ran before the click.
		waitUntil(() -> (Long) main.findViewById(R.id.btnClearCache).getTag() > 0);
		main.findViewById(R.id.btnClearCache).performClick();
		Dialog first = ShadowDialog.getLatestDialog();
		first.findViewById(R.id.btnOK).performClick();
		// Leaving for the discover tab right after confirming means the clear finishes while the
		// more tab is hidden.
		main.findViewById(R.id.rdoTabDiscover).performClick();
		ThreadPoolExecutor pool = (ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		// This waits until the file is gone and no AsyncTask worker is active, then idles so the
		// task's completion step on the main thread runs.
		waitUntil(() -> dir.list().length == 0 && pool.getActiveCount() == 0);
		shadowOf(Looper.getMainLooper()).idle();

		main.findViewById(R.id.rdoTabMore).performClick();
		Files.write(new File(dir, "again").toPath(), new byte[3000]);
		main.findViewById(R.id.btnClearCache).performClick();
		// Back on the more tab, a new file and a new click must open a new dialog, not the first
		// one, and clear again.
		assertNotSame(first, ShadowDialog.getLatestDialog());
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		waitUntil(() -> dir.list().length == 0);
	}

	@Test
	public void feedbackGoesThroughTheStandInAndOpensTheHelperChat() throws Exception {
		int me = login("qq1", "小一").UserId;
		more();
		Intent intent = click(R.id.btnFeedback);
		assertEquals(FeedbackActivity.class.getName(), intent.getComponent().getClassName());
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
		((EditText) feedback.findViewById(R.id.txtComment)).setText("图片太慢");
		((EditText) feedback.findViewById(R.id.txtContact)).setText("qq123");
		feedback.findViewById(R.id.btnSubmit).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		String sent = Conversation.getSentTexts().get(Conversation.getSentTexts().size() - 1);
		// The sent text is the comment and the contact joined by a comma, then a newline and
		// details that include the logged-in user's UserId.
		assertTrue(sent.startsWith("图片太慢,qq123\n"));
		assertTrue(sent.contains("UserId=" + me));
		assertTrue(feedback.isFinishing());
		Intent chat = shadowOf(feedback).getNextStartedActivity();
		assertEquals(FansSessionActivity.class.getName(), chat.getComponent().getClassName());
		// The screen finishes and opens FansSessionActivity with this fixed UserId.
		assertEquals(149297, chat.getIntExtra("UserId", 0));
		Robolectric.buildActivity(FansSessionActivity.class, chat).setup();
		// Once the chat screen is started, the server's dialogue list for this user must contain
		// the feedback, prefixed with 意见反馈：.
		waitUntil(() -> post("get_message_dialogue_list", "userId", me).contains("意见反馈：图片太慢,qq123"));

		// Logged out, the same submit still sends the text but only toasts thanks and opens no
		// chat.
		MyApp.setTicket(null);
		feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
		((EditText) feedback.findViewById(R.id.txtComment)).setText("没登录");
		feedback.findViewById(R.id.btnSubmit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("感谢你的反馈", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(feedback).getNextStartedActivity());
		assertTrue(Conversation.getSentTexts().get(Conversation.getSentTexts().size() - 1).startsWith("没登录\n"));
	}

	@Test
	public void aNewerVersionIsOfferedAndDownloadedFromTheServer() throws Exception {
		// Server version 2 (2.0) is newer than the app's 1.0 and not forced, so the offer shows
		// the neutral button.
		server.state().setVersion(2, "2.0", "修好了", false);
		more();
		AlertDialog dialog = checkVersion();
		assertEquals("发现新版本：2.0", shadowOf(dialog).getTitle().toString());
		assertEquals("修好了", shadowOf(dialog).getMessage().toString());
		assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Accepting starts DownloadService with a Url extra. Robolectric only records started
		// services, so the test runs the service itself.
		Intent update = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), update.getComponent().getClassName());
		Robolectric.buildService(DownloadService.class, update).create().startCommand(0, 1);
		// The service saves update.apk in the image disk cache directory and starts ACTION_VIEW on
		// it; its bytes must match what the Url serves.
		final File saved = new File(ImageLoader.getInstance().getDiskCache().getDirectory(), "update.apk");
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(saved.getAbsolutePath(), install.getData().getPath());
		try (InputStream in = new URL(update.getStringExtra("Url")).openStream()) {
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(saved.toPath()));
		}
	}

	// ---------------------------------------------------------------- the rules

	@Test
	public void aForcedUpdateRefusedClosesTheApp() throws Exception {
		server.state().setVersion(2, "2.0", "必须更新", true);
		more();
		AlertDialog dialog = checkVersion();
		// With the force flag the neutral button is gone, and cancelling the dialog finishes
		// MainActivity.
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void withNoNewerVersionItSaysItIsTheNewest() throws Exception {
		// Version 1 matches the app, so there is no offer: a toast is shown, the latest alert is
		// no longer showing, and the screen stays open.
		server.state().setVersion(1, "1.0", "", true);
		more();
		click(R.id.btnVersion);
		toast("已经是最新版本");
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(main.isFinishing());
	}

	@Test
	public void anEmptyFeedbackIsRefused() {
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		int sent = Conversation.getSentTexts().size();
		((EditText) feedback.findViewById(R.id.txtComment)).setText("   ");
		((EditText) feedback.findViewById(R.id.txtContact)).setText("qq123");
		feedback.findViewById(R.id.btnSubmit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("请写下你的意见", ShadowToast.getTextOfLatestToast());
		assertEquals(sent, Conversation.getSentTexts().size());
		assertFalse(feedback.isFinishing());
	}

	@Test
	public void settingsAreKeptAfterARestart() {
		more();
		// Small font, picture-free mode and the history switch off are chosen, then main is
		// finished.
		choose(R.id.btnFont, SettingFontActivity.class, R.id.chkFont1);
		choose(R.id.btnTraffic, SettingTrafficActivity.class, R.id.chkMode1);
		((CheckBox) main.findViewById(R.id.chkHistory)).performClick();
		main.finish();

		// A new TabMoreActivity must show the same labels and box, and SettingTrafficActivity must
		// tick chkMode1 and not chkMode3.
		TabMoreActivity screen = Robolectric.buildActivity(TabMoreActivity.class).setup().get();
		assertEquals("字体大小：小", ((TextView) screen.findViewById(R.id.btnFont)).getText().toString());
		assertEquals("流量模式：无图模式", ((TextView) screen.findViewById(R.id.btnTraffic)).getText().toString());
		assertFalse(((CheckBox) screen.findViewById(R.id.chkHistory)).isChecked());
		SettingTrafficActivity traffic = Robolectric.buildActivity(SettingTrafficActivity.class).setup().get();
		assertTrue(((CheckBox) traffic.findViewById(R.id.chkMode1)).isChecked());
		assertFalse(((CheckBox) traffic.findViewById(R.id.chkMode3)).isChecked());
	}
}
