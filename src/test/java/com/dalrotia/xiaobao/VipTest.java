/*
 * Drives the app's VIP screens under Robolectric against the test backend from AppTest: the
 * centre, the privilege and level pages, the pay screen with its gold trial and three payment
 * routes, the cover gallery and the welcome screen. Each test sets up a user through helpers that
 * change server state directly and then reload the ticket. It then clicks views, follows the
 * intents they start with next, and polls with waitUntil for work that finishes asynchronously.
 * The grid helpers skip null adapter items, so covers are counted and indexed apart from other
 * grid positions. nextStart clears the static ticket so the welcome screen reads it from storage.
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
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalrotia.xiaobao.entity.PicItem;
import com.dalrotia.xiaobao.entity.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class VipTest extends AppTest {

	// ---------------------------------------------------------------- jobs

	@Test
	public void theVipCentreShowsMyStateAndPricesAndLeadsOn() throws Exception {
		login("qq1", "阿一");
		VipCenterActivity centre = Robolectric.buildActivity(VipCenterActivity.class).setup().get();
		assertEquals("阿一", text(centre, R.id.labName));
		// A fresh login has not taken the trial, so the status shows no membership and the level
		// icon is the first one.
		assertEquals("会员状态：未开通会员", text(centre, R.id.labVipStatus));
		assertEquals(R.drawable.icon_level_1, shadowOf(((ImageView) centre.findViewById(R.id.imgLevel)).getDrawable()).getCreatedFromResId());
		// Prices are 10 per month times the months, printed with one decimal as a double formats.
		assertEquals("￥10.0", text(centre, R.id.lab1));
		assertEquals("￥30.0", text(centre, R.id.lab3));
		assertEquals("￥60.0", text(centre, R.id.lab6));
		assertEquals("￥120.0", text(centre, R.id.lab12));

		// The 6-month label starts the pay screen for a result, with the months as vipType and
		// 60.0 as a double price extra.
		centre.findViewById(R.id.labVipPrice6).performClick();
		IntentForResult pay = shadowOf(centre).getNextStartedActivityForResult();
		assertEquals(PayForVIPActivity.class.getName(), pay.intent.getComponent().getClassName());
		assertEquals(6, pay.intent.getIntExtra("vipType", 0));
		assertEquals(60.0, pay.intent.getDoubleExtra("price", 0), 0);

		// The other labels start plain activities, and next checks each target class before
		// returning its intent.
		centre.findViewById(R.id.labVipAccelerate).performClick();
		assertEquals(1, next(centre, ExclusivePrivilegeActivity.class).getIntExtra("index", -1));
		centre.findViewById(R.id.labVipLevel).performClick();
		next(centre, VipLevelActivity.class);
		centre.findViewById(R.id.labExclusiveCover).performClick();
		next(centre, CoverActivity.class);
		centre.findViewById(R.id.labHelp).performClick();
		assertEquals("http://www.helpsite.example/helps/25", next(centre, HelpActivity.class).getStringExtra("Url"));
	}

	@Test
	public void aCentreOpenedBeforeALoginShowsTheMemberOnReturn() throws Exception {
		ActivityController<VipCenterActivity> centre = Robolectric.buildActivity(VipCenterActivity.class).setup();
		// Opened before anyone logs in, so the member panel is hidden.
		assertEquals(View.GONE, centre.get().findViewById(R.id.pnlVip).getVisibility());
		login("qq1", "阿一");
		// The resume lets the centre pick up the new login, and the name is filled in
		// asynchronously, so the test polls instead of asserting at once.
		centre.pause().resume();
		waitUntil(() -> "阿一".equals(text(centre.get(), R.id.labName)));
		assertEquals(View.VISIBLE, centre.get().findViewById(R.id.pnlVip).getVisibility());
	}

	@Test
	public void aPrivilegePageDescribesItAndOffersVip() throws Exception {
		login("qq1", "阿一");
		// Index 2 is the cover privilege, the same index the cover screen sends a non-member to
		// below.
		Intent i = new Intent(app, ExclusivePrivilegeActivity.class).putExtra("index", 2);
		ExclusivePrivilegeActivity page = Robolectric.buildActivity(ExclusivePrivilegeActivity.class, i).setup().get();
		assertEquals("专属封面", text(page, R.id.labTitle));
		assertTrue(text(page, R.id.labPrivilege).contains("启动页"));
		assertEquals("开通会员", text(page, R.id.buyVIP));
		page.findViewById(R.id.buyVIP).performClick();
		// The offer from a privilege page is for one month at 10.0.
		Intent pay = next(page, PayForVIPActivity.class);
		assertEquals(1, pay.getIntExtra("vipType", 0));
		assertEquals(10.0, pay.getDoubleExtra("price", 0), 0);
	}

	@Test
	public void myVipLevelShowsTheDaysToTheNextLevel() throws Exception {
		vip("qq1", "阿一");
		VipLevelActivity level = Robolectric.buildActivity(VipLevelActivity.class).setup().get();
		// a monthly VIP at 0 points gains 10 a day towards VIP2 at 601
		assertEquals("还差60天升级", text(level, R.id.labUpgrade));
		assertEquals("VIP1(0)", text(level, R.id.labMin));
		assertEquals("VIP2(600)", text(level, R.id.labMax));
		assertEquals("续费会员", text(level, R.id.payNow));
		// Renewing here also asks for one month at 10.0.
		level.findViewById(R.id.payNow).performClick();
		assertEquals(10.0, next(level, PayForVIPActivity.class).getDoubleExtra("price", 0), 0);
	}

	@Test
	public void aUserWithEnoughGoldTakesTheTrialAndTheVipCentreShowsIt() throws Exception {
		// Starts with 3500 gold so the 3000-gold trial leaves 500.
		UserInfo user = rich("qq1", 3500);
		PayForVIPActivity pay = payScreen(1, 10.0);
		assertEquals("确定用3000金币试用会员1个月吗？", trial(pay));
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("开通成功"));

		// Read back from the server rather than the ticket, to check what the backend stored.
		UserInfo now = info(user);
		assertEquals(1, now.IsVip.intValue());
		assertEquals(500, now.Money.intValue());
		Calendar month = Calendar.getInstance();
		month.add(Calendar.MONTH, 1);
		// The expiry is one calendar month from now, within a minute, to allow for the time
		// between the server's stamp and this calendar.
		assertEquals(month.getTimeInMillis(), now.VipExpires, 60000);

		final VipCenterActivity centre = Robolectric.buildActivity(VipCenterActivity.class).setup().get();
		// The centre shows the expiry in this date pattern once its own refresh completes.
		final String expiry = "会员有效期：" + new SimpleDateFormat("yyyy年MM月dd日").format(new Date(now.VipExpires));
		waitUntil(() -> expiry.equals(text(centre, R.id.labVipStatus)));
	}

	@Test
	public void aVipUploadsSetsAndDeletesACoverAndTheNextStartShowsIt() throws Exception {
		UserInfo user = vip("qq1", "阿一");
		ActivityController<VipCenterActivity> centre = Robolectric.buildActivity(VipCenterActivity.class).setup();
		centre.get().findViewById(R.id.labExclusiveCover).performClick();
		// The centre's intent opens the cover screen, and the centre is then stopped so that
		// restarting it later makes it refresh.
		CoverActivity screen = Robolectric.buildActivity(CoverActivity.class, next(centre.get(), CoverActivity.class)).setup().get();
		centre.pause().stop();
		AdapterView<?> grid = covers(screen, 4);
		// mine first (none yet), then the system covers, each as its thumbnail
		assertEquals("系统封面", item(grid, 0).name);
		// Index 3 counts only covers, so this is the fourth non-null grid item.
		assertEquals(Color.RED, picture(grid, item(grid, 3)));

		// from the gallery
		screen.findViewById(R.id.imgSelectPhoto).performClick();
		Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
		// The gallery result carries a file URI, and the green picture marks this upload so it can
		// be told apart later.
		shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(tmp.newFile("gallery.jpg"), Color.GREEN))));
		covers(screen, 5);
		// from the camera, into the file the screen names
		Robolectric.setupContentProvider(PostingTest.MediaScanner.class, MediaStore.AUTHORITY);
		screen.findViewById(R.id.imgTakePhoto).performClick();
		Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The picture is written into the screen's output file before the result arrives, as a
		// camera app would, so the result intent can be null.
		picture(new File(MyApp.getPhotoOutFile()), Color.BLUE);
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
		covers(screen, 6);
		assertEquals("图片上传成功", ShadowToast.getTextOfLatestToast());
		// The first list the backend returns is the user's own covers, which now holds two.
		JSONArray mine = new JSONArray(post("get_cover_list", "userId", user.UserId)).getJSONObject(0).getJSONArray("list");
		assertEquals(2, mine.length());
		// The first grid cover matches the server's first entry, and its green thumbnail shows it
		// is the gallery upload, not the blue camera one.
		PicItem first = item(grid, 0);
		assertEquals(0, first.type.intValue());
		assertEquals(mine.getJSONObject(0).getString("Url"), first.Url);
		assertEquals(Color.GREEN, picture(grid, first));

		// preview and set
		click(grid, first);
		View preview = screen.findViewById(R.id.imageCover);
		assertTrue(preview.isShown());
		assertEquals("阿一", text(screen, R.id.labName));
		// Setting the cover hides the preview, and the server copy is polled because the change is
		// sent asynchronously.
		screen.findViewById(R.id.btnSet).performClick();
		assertEquals("启动封面设置成功！", ShadowToast.getTextOfLatestToast());
		assertFalse(preview.isShown());
		waitUntil(() -> first.Url.equals(info(user).CurrentCover));

		// back in the centre, which refreshes and stores my info; then the next start shows the cover
		final UserInfo set = MyApp.getTicket();
		// Restarting the stopped centre triggers its refresh.
		centre.restart().start().resume();
		waitUntil(() -> MyApp.getTicket() != set);
		assertEquals(first.Url, MyApp.getTicket().CurrentCover);
		// The welcome screen reads the stored ticket, so the green cover appears only if the
		// centre saved the refreshed one.
		WelcomeActivity welcome = nextStart();
		assertEquals("阿一", text(welcome, R.id.labName));
		assertEquals(Color.GREEN, picture((ImageView) welcome.findViewById(R.id.imageView1)));

		// deleting it takes it off the list
		longClick(grid, first);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		covers(screen, 5);
		mine = new JSONArray(post("get_cover_list", "userId", user.UserId)).getJSONObject(0).getJSONArray("list");
		assertEquals(1, mine.length());
	}

	// ---------------------------------------------------------------- rules

	@Test
	public void aSecondTrialIsRefusedByTheServer() throws Exception {
		UserInfo user = vip("qq1", "阿一");
		// This user has already taken the trial and now gets 3000 more gold, which a refused
		// second trial must leave untouched along with the expiry.
		server.state().giveGold(user.UserId, 3000);
		refresh();
		long expires = info(user).VipExpires;
		trial(payScreen(1, 10.0));
		assertEquals("你已经试用过会员了", ShadowToast.getTextOfLatestToast());
		assertEquals(expires, info(user).VipExpires.longValue());
		assertEquals(3000, info(user).Money.intValue());
	}

	@Test
	public void everyPaymentPathEndsUnpaidAndTheUserStaysNonVip() throws Exception {
		UserInfo user = login("qq1", "阿一");
		// Three months at 30.0, and every route below is tried on this same screen.
		PayForVIPActivity pay = payScreen(3, 30.0);

		// the Alipay SDK: the placeholder merchant key signs no order, so the SDK is never called;
		// the other ways stay open on the same screen
		choose(pay, R.id.aliPay);
		assertEquals(app.getString(R.string.alipay_remote_call_failed), text(ShadowDialog.getLatestDialog().findViewById(R.id.labMessage)));
		// The pay button stays enabled so that another route can still be chosen.
		assertTrue(pay.findViewById(R.id.btnPayNow).isEnabled());

		// the web page: the server's page answers through the screen's bridge that nothing was paid
		choose(pay, R.id.bankCard);
		PayWebAlipayAcivity web = Robolectric.buildActivity(PayWebAlipayAcivity.class, next(pay, PayWebAlipayAcivity.class)).setup().get();
		WebView page = (WebView) web.findViewById(R.id.webView);
		// The page URL carries the user id, the amount and the months.
		String url = shadowOf(page).getLastLoadedUrl();
		assertEquals("http://" + MyApp.getWebServerHost() + "/alipay_wap/prepare_charge.php?method=alipaywap&userId=" + user.UserId
				+ "&amount=30.0&month=3", url);
		// The served page calls the bridge's error method. The shadow WebView runs no page script,
		// so the test checks the page text and then calls that method itself through reflection.
		assertTrue(download(url).contains("PayWebListener.clickOnAndroidErro()"));
		Object bridge = shadowOf(page).getJavascriptInterface("PayWebListener");
		Method failed = bridge.getClass().getMethod("clickOnAndroidErro");
		// Needed because the bridge's class need not be public.
		failed.setAccessible(true);
		failed.invoke(bridge);
		// Runs the work posted to the main looper so that the toast appears.
		idle();
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());

		// SMS: the order is for the price chosen, the SMS is sent, and the order is found unpaid
		choose(pay, R.id.payBySms);
		final PaySmsAcivity sms = Robolectric.buildActivity(PaySmsAcivity.class, next(pay, PaySmsAcivity.class)).setup().get();
		((EditText) sms.findViewById(R.id.txtMobile)).setText("13800000000");
		// Submitting the number creates the order, and step 3 shows once the server answers.
		sms.findViewById(R.id.btnSubmit2).performClick();
		waitUntil(() -> sms.findViewById(R.id.pnlStep3).isShown());
		Intent send = shadowOf(sms).getNextStartedActivityForResult().intent;
		assertEquals("smsto:10660000", send.getDataString());
		// The SMS body ends with the order amount, here 30.0.
		assertTrue(send.getStringExtra("sms_body").endsWith("#30.0"));
		// A successful send result makes the screen check the order, which the backend reports as
		// unpaid.
		shadowOf(sms).receiveResult(send, Activity.RESULT_OK, null);
		waitUntil(() -> "没有收到付款，充值未完成".equals(ShadowToast.getTextOfLatestToast()));

		// None of the three routes made the user a member.
		assertEquals(0, info(user).IsVip.intValue());
	}

	@Test
	public void aNonVipIsSentToTheCoverPrivilegeAndTheServerRefusesAStaleVip() throws Exception {
		login("qq1", "阿一");
		CoverActivity screen = Robolectric.buildActivity(CoverActivity.class).setup().get();
		AdapterView<?> grid = covers(screen, 4);
		screen.findViewById(R.id.imgSelectPhoto).performClick();
		// A non-member who picks a photo is sent to privilege index 2 instead of the gallery.
		assertEquals(2, next(screen, ExclusivePrivilegeActivity.class).getIntExtra("index", -1));

		// the ticket still says VIP, the server knows better
		MyApp.getTicket().IsVip = 1;
		screen.findViewById(R.id.imgSelectPhoto).performClick();
		Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
		shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(tmp.newFile("gallery.jpg"), Color.RED))));
		waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals(app.getString(R.string.upload_cover_error_message), text(ShadowDialog.getLatestDialog().findViewById(R.id.labMessage)));
		// After the refusal the grid still holds its four covers.
		assertEquals(4, count(grid));
	}

	@Test
	public void theWelcomeScreenShowsACoverOnlyToAVip() throws Exception {
		UserInfo user = login("qq1", "阿一");
		// Sets a system cover for a non-member directly through the backend.
		post("change_cover", "userId", user.UserId, "coverId", 4);
		refresh();
		assertTrue(MyApp.getTicket().CurrentCover.startsWith("http://"));
		WelcomeActivity welcome = nextStart();
		// A non-member's welcome shows the layout without the cover image.
		assertNull(welcome.findViewById(R.id.imageView1));
		assertNotNull(welcome.findViewById(R.id.imgBaidu));
	}

	// ---------------------------------------------------------------- helpers

	private static void idle() {
		// Runs every task queued on the paused main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity a, int id) {
		return text(a.findViewById(id));
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/** The intent the activity started last, checked to open that screen. */
	private static Intent next(Activity a, Class<?> screen) {
		// Each call takes the next started intent off the queue, so calls must follow the order in
		// which activities were started.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull(i);
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return i;
	}

	private UserInfo info(UserInfo user) {
		// Looks the user up by id straight from the backend, bypassing the ticket.
		return UserInfo.parseJson(post("get_user_info", "userId", user.UserId));
	}

	/** Reloads the ticket from the server, as the screens do. */
	private void refresh() {
		UserInfo t = MyApp.getTicket();
		// Looks the user up by name and platform, unlike info, which uses the id.
		MyApp.setTicket(UserInfo.parseJson(post("get_user_info", "userName", t.UserName, "platform", t.Platform)));
	}

	private UserInfo rich(String name, int gold) {
		UserInfo user = login(name, name);
		// Gives only the difference, e.g. 3500 wanted with 200 held gives 3300, and a balance
		// above the target gives a negative amount.
		server.state().giveGold(user.UserId, gold - user.Money);
		refresh();
		return MyApp.getTicket();
	}

	/** A user who took the trial through the backend. */
	private UserInfo vip(String name, String nick) {
		UserInfo user = login(name, nick);
		server.state().giveGold(user.UserId, 3000);
		// Spends the 3000 gold just given on the trial through the backend, with no screen
		// involved.
		post("try_out_vip", "userId", user.UserId, "isBuy", 0);
		refresh();
		return MyApp.getTicket();
	}

	private PayForVIPActivity payScreen(int months, double price) {
		// The same extras the centre sends, months as an int and the price as a double.
		Intent i = new Intent(app, PayForVIPActivity.class).putExtra("vipType", months).putExtra("price", price);
		return Robolectric.buildActivity(PayForVIPActivity.class, i).setup().get();
	}

	private static void choose(PayForVIPActivity pay, int way) {
		((RadioGroup) pay.findViewById(R.id.groupPayType)).check(way);
		// The click runs the chosen route, and idling lets any dialog or started activity show up.
		pay.findViewById(R.id.btnPayNow).performClick();
		idle();
	}

	/** Asks for the trial, confirms it and waits for the answer; returns the question asked. */
	private static String trial(PayForVIPActivity pay) throws Exception {
		choose(pay, R.id.tryByGold);
		Dialog confirm = ShadowDialog.getLatestDialog();
		String question = text(confirm.findViewById(R.id.labMessage));
		confirm.findViewById(R.id.btnOK).performClick();
		// The screen finishes whether the trial is granted or refused, as the refused-trial test
		// shows, so this wait ends either way.
		waitUntil(pay::isFinishing);
		return question;
	}

	/** A picture file of one colour, as a gallery or the camera leaves it. */
	private static File picture(File f, int color) throws Exception {
		// A 320×480 bitmap of one colour saved as JPEG at quality 90, where compression loss does
		// not matter because readers pick the nearest primary.
		Bitmap b = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f;
	}

	private static String download(String url) throws Exception {
		// Fetches the page straight from the test server, apart from the WebView.
		InputStream in = new URL(url).openStream();
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	/** The colour of the picture the view shows once it is loaded, to the nearest of red, green and blue. */
	private static int picture(final ImageView view) throws Exception {
		// A drawable created from a resource id is not the loaded picture, so the wait ends only
		// on a bitmap built without one.
		waitUntil(() -> view.getDrawable() instanceof BitmapDrawable && shadowOf(view.getDrawable()).getCreatedFromResId() <= 0);
		int c = ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0);
		int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
		// For example, a JPEG red of (250, 4, 2) gives RED, and ties fall through to green before
		// blue.
		return r > g && r > b ? Color.RED : g > b ? Color.GREEN : Color.BLUE;
	}

	/** The colour of a cover's picture in the grid. */
	private static int picture(AdapterView<?> grid, PicItem cover) throws Exception {
		// Asks the adapter for a fresh cell at the cover's position, so the thumbnail loads into
		// that new view.
		View cell = grid.getAdapter().getView(position(grid, cover), null, grid);
		return picture((ImageView) cell.findViewById(android.R.id.icon));
	}

	/** The welcome screen of the app's next start: the ticket read again from storage. */
	private static WelcomeActivity nextStart() throws Exception {
		Field ticket = MyApp.class.getDeclaredField("ticket");
		ticket.setAccessible(true);
		// Nulls the static ticket by reflection so the welcome screen cannot use the one in
		// memory.
		ticket.set(null, null);
		return Robolectric.buildActivity(WelcomeActivity.class).setup().get();
	}

	/** The cover grid once it holds that many covers. */
	private static AdapterView<?> covers(CoverActivity screen, final int count) throws Exception {
		final AdapterView<?> grid = (AdapterView<?>) screen.findViewById(R.id.mGridView);
		// The adapter may still be null before the first load.
		waitUntil(() -> grid.getAdapter() != null && count(grid) == count);
		return grid;
	}

	private static int count(AdapterView<?> grid) {
		int n = 0;
		for (int p = 0; p < grid.getAdapter().getCount(); p++) {
			// Null items are grid positions that hold no cover, so they are not counted.
			if (grid.getAdapter().getItem(p) != null) {
				n++;
			}
		}
		return n;
	}

	private static PicItem item(AdapterView<?> grid, int index) {
		for (int p = 0; p < grid.getAdapter().getCount(); p++) {
			// Counts down over non-null items only, and the post-decrement makes index 0 the first
			// cover.
			if (grid.getAdapter().getItem(p) != null && index-- == 0) {
				return (PicItem) grid.getAdapter().getItem(p);
			}
		}
		throw new AssertionError("no cover " + index);
	}

	/** The grid position (headers and fillers counted) of a cover. */
	private static int position(AdapterView<?> grid, PicItem cover) {
		for (int p = 0; p < grid.getAdapter().getCount(); p++) {
			// Compares by identity, so the cover must be the very object the adapter holds.
			if (grid.getAdapter().getItem(p) == cover) {
				return p;
			}
		}
		throw new AssertionError("cover not shown");
	}

	private static void click(AdapterView<?> grid, PicItem cover) {
		// Passes a null view, so the listener gets only the position.
		grid.performItemClick(null, position(grid, cover), 0);
		idle();
	}

	private static void longClick(AdapterView<?> grid, PicItem cover) {
		// Calls the long-click listener directly with a null view, then idles for the dialog it
		// opens.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, position(grid, cover), 0);
		idle();
	}
}
