/*
 * Drives the gold features end to end under Robolectric: the daily task list, the spinning dial
 * and gift exchange in the gift mall, the claim form for won prizes, the expired grab-gold event,
 * and the app and ad lists. Each test logs in or builds a user through the inherited login and
 * post helpers, then acts on real activities. It checks both the screen and the backend's own
 * answers, such as get_user_info for the balance and get_winning_log_list for wins. The helpers at
 * the end find rows in lists and grids by their labName text, strip header adapters so positions
 * line up, and wait until loads or spins have finished before anything is read.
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
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.dalrotia.xiaobao.entity.UserInfo;
import com.dalrotia.xiaobao.util.GrabGoldUtility;
import com.umeng.socialize.controller.UMSocialService;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class GoldTest extends AppTest {

	// ---------------------------------------------------------------- jobs

	@Test
	public void todayTasksShowWhatTheServerCountsAndACommentPaysItsGold() throws Exception {
		UserInfo user = login("qq1", "阿一");
		DayTaskActivity tasks = Robolectric.buildActivity(DayTaskActivity.class).setup().get();
		AdapterView<?> list = loaded(tasks.findViewById(R.id.main_refresh_list));
		// status reads labStatus unless the row's imgFinish mark is visible, in which case it
		// reports "已完成".
		assertEquals("今天还没有完成", status(list, "评论"));

		// the rating task is not done, so the screen asks for a rating in the market
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		assertEquals("market://details?id=" + app.getPackageName(), shadowOf(tasks).getNextStartedActivity().getDataString());

		// post_article answers with the new article's id as text, which is reused below as the
		// comment's articleId.
		String article = post("post_article", "userId", user.UserId, "content", "一个段子");
		int before = money(user);
		post("post_comment", "articleId", article, "userId", user.UserId, "deviceId", MyApp.getDeviceId_2(), "comment", "好笑");
		// The balance is read from the backend just before and after, so the comment must add
		// exactly 10 gold whatever the account held.
		assertEquals(before + 10, money(user));
		// A new activity is built rather than reusing the first, so its list reflects the counts
		// after the post and the comment.
		list = loaded(Robolectric.buildActivity(DayTaskActivity.class).setup().get().findViewById(R.id.main_refresh_list));
		assertEquals("已完成", status(list, "发帖"));
		assertEquals("已完成", status(list, "评论"));
		assertEquals("今天还没有完成", status(list, "分享"));
	}

	/**
	 * A task list built with no ticket starts LoginActivity instead of loading; the pause and
	 * resume around the login stand for leaving to that screen and coming back, when the list is
	 * expected to load.
	 */
	@Test
	public void theTaskListOpenedBeforeALoginLoadsOnReturnFromIt() throws Exception {
		ActivityController<DayTaskActivity> tasks = Robolectric.buildActivity(DayTaskActivity.class).setup();
		assertEquals(LoginActivity.class.getName(), shadowOf(tasks.get()).getNextStartedActivity().getComponent().getClassName());
		tasks.pause();
		login("qq1", "阿一");
		tasks.resume();
		assertEquals("今天还没有完成", status(loaded(tasks.get().findViewById(R.id.main_refresh_list)), "评论"));
	}

	@Test
	public void aSpinCostsTenGoldAndAWinIsShownAndListedInTheWinLog() throws Exception {
		// rich tops the account up to exactly 1000 gold, so the label's starting value is known.
		UserInfo user = rich("qq2", 1000);
		GiftMallActivity mall = Robolectric.buildActivity(GiftMallActivity.class).setup().get();
		TextView labMoney = (TextView) mall.findViewById(R.id.labMoney);
		assertEquals(String.valueOf(money(user)), labMoney.getText().toString());

		// whatever is drawn, the first spin shows 10 gold less
		View start = mall.findViewById(R.id.btnStart);
		spin(start);
		// One spin from 1000 leaves 990 whether or not it wins, so the cost is taken before the
		// outcome is known.
		assertEquals("990", labMoney.getText().toString());
		// the draw is random: spin until something is won
		for (int i = 0; ShadowDialog.getLatestDialog() == null && i < 40; i++) {
			// Up to 40 more spins are tried; a win raises a dialog, which ends the loop, and if
			// none comes the dialog stays null and the test fails below.
			spin(start);
		}
		Dialog won = ShadowDialog.getLatestDialog();
		// The prize name comes from the first entry of the backend's win log, not from the dialog,
		// so the two are checked against each other.
		String prize = wins(user).getJSONObject(0).getString("GiftName");
		assertTrue(text(won.findViewById(R.id.labMessage)).contains(prize));

		mall.findViewById(R.id.btnMyGift).performClick();
		Intent next = shadowOf(mall).getNextStartedActivity();
		// Type 0 selects the win log; the exchange flow below is reached with Type 1.
		assertEquals(0, next.getIntExtra("Type", -1));
		GiftLogActivity logs = Robolectric.buildActivity(GiftLogActivity.class, next).setup().get();
		// Page 0 of the log's pager is the win list, and its first row must name the prize.
		assertEquals(prize, text(row(loaded(page(logs, 0)), 0).findViewById(R.id.labName)));
	}

	@Test
	public void exchangingAGiftSpendsItsPriceAndListsItInTheExchangeLog() throws Exception {
		UserInfo user = rich("qq3", 500);
		GiftMallActivity mall = Robolectric.buildActivity(GiftMallActivity.class).setup().get();
		// Page 1 of the mall's pager holds the exchange grid.
		AdapterView<?> grid = loaded(page(mall, 1));
		grid.performItemClick(null, position(grid, "会员贴纸"), 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		Intent next = shadowOf(mall).getNextStartedActivity();
		// Confirming the exchange opens the form with Type 1.
		assertEquals(1, next.getIntExtra("Type", -1));

		GetGiftActivity form = Robolectric.buildActivity(GetGiftActivity.class, next).setup().get();
		// The address is left empty here and the exchange still goes through, unlike the claim
		// form cases further down.
		fill(form, "张三", "13800138000", "12345", "");
		Dialog done = submit(form);
		// 500 gold less the sticker's price leaves 200, so the sticker costs 300 on this backend.
		assertEquals(200, money(user));
		done.findViewById(R.id.btnOK).performClick();
		next = shadowOf(form).getNextStartedActivity();
		assertEquals(1, next.getIntExtra("Type", -1));

		GiftLogActivity logs = Robolectric.buildActivity(GiftLogActivity.class, next).setup().get();
		View row = row(loaded(page(logs, 1)), 0);
		assertEquals("会员贴纸", text(row.findViewById(R.id.labName)));
		// A new exchange is listed as "确认中" until the backend changes it.
		assertEquals("确认中", text(row.findViewById(R.id.labStatus)));
		// the share is posted to run after the log screen's first layout
		waitUntil(() -> String.valueOf(UMSocialService.getLastSharedText()).contains("会员贴纸"));
	}

	@Test
	public void aWinIsClaimedThroughTheFormThenSharedAndShownAsClaimed() throws Exception {
		// 100000 gold pays for the many draws physicalWin may need.
		UserInfo user = rich("qq4", 100000);
		String prize = physicalWin(user).getJSONObject("Gift").getString("GiftName");
		GiftLogActivity logs = winLog();
		AdapterView<?> list = loaded(page(logs, 0));
		// Before the form is sent the row reads "未领取".
		assertEquals("未领取", status(list, prize));

		list.performItemClick(null, position(list, prize), 0);
		// The row opens the form for a result, so the intent is taken from the for-result queue
		// and handed back to the log later.
		IntentForResult next = shadowOf(logs).getNextStartedActivityForResult();
		GetGiftActivity form = Robolectric.buildActivity(GetGiftActivity.class, next.intent).setup().get();
		fill(form, "张三", "13800138000", "12345", "北京市一号");
		submit(form).findViewById(R.id.btnOK).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

		// The form's result intent is delivered to the log by hand, since the two activities are
		// built separately; the log then reloads the row.
		shadowOf(logs).receiveResult(next.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
		// The row turns to "确认中" once the log has reloaded after the result.
		waitUntil(() -> "确认中".equals(status(list, prize)));
		assertTrue(UMSocialService.getLastSharedText().contains(prize));
	}

	@Test
	public void grabGoldDoesNotOpenAfterItsEventDates() throws Exception {
		UserInfo user = login("qq5", "阿五");
		// gold grabbed in a round and not yet handed in
		MyApp.saveGoldMapStr("{5=2, 10=1}");
		GiftMallActivity mall = Robolectric.buildActivity(GiftMallActivity.class).setup().get();
		GrabGoldUtility grab = GrabGoldUtility.getInstance(mall);
		// After the event dates neither the round timer nor the countdown timer is created.
		assertNull(grab.timer);
		assertNull(grab.timerCountDown);
		// No grab screen is started, although GrabGold is still declared in the manifest, as the
		// next check shows.
		assertNull(shadowOf(mall).getNextStartedActivity());
		assertNotNull(app.getPackageManager().getActivityInfo(new ComponentName(app, GrabGold.class), 0));
		// Gold grabbed earlier is kept rather than cleared.
		assertEquals("{5=2, 10=1}", MyApp.getGoldMapStr());

		// the server's event days are past as well: no round today, and grabbed gold is refused
		assertFalse(post("get_grab_gold_list", "userId", user.UserId).contains("countDown"));
		// goldsSum agrees with the map: 5×2 + 10×1 = 20; the backend still refuses it because no
		// event runs today.
		assertTrue(post("grab_gold_ok", "userId", user.UserId, "golds", "{5=2, 10=1}", "goldsSum", 20).contains("今天没有抢金币活动"));
		// The refused hand-in leaves the balance at the value read at login.
		assertEquals(user.Money.intValue(), money(user));
	}

	@Test
	public void theAppHallAndTheAdListShowTheEmptyAdServerAnswer() throws Exception {
		login("qq6", "阿六");
		GameListActivity hall = Robolectric.buildActivity(GameListActivity.class).setup().get();
		assertEquals(app.getString(R.string.game_list_title), text(hall.findViewById(R.id.labTitle)));
		// pnlEmpty showing marks a finished load that found no apps.
		waitUntil(() -> hall.findViewById(R.id.pnlEmpty).isShown());
		hall.findViewById(R.id.btnBack).performClick();
		assertTrue(hall.isFinishing());

		// AdIds is a comma-separated id list; with no ads returned the list falls back to pnlEmpty
		// and raises no toast.
		Intent intent = new Intent(app, DalrotiaAdListActivity.class).putExtra("AdIds", "1,2");
		DalrotiaAdListActivity ads = Robolectric.buildActivity(DalrotiaAdListActivity.class, intent).setup().get();
		waitUntil(() -> ads.findViewById(R.id.pnlEmpty).isShown());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	// ---------------------------------------------------------------- rules

	@Test
	public void anExchangeIsRefusedWhenTheGoldIsShortAndTheTasksAreOffered() throws Exception {
		// 100 gold is below the 300 the exchange test spends on the same sticker.
		UserInfo user = rich("qq7", 100);
		GiftMallActivity mall = Robolectric.buildActivity(GiftMallActivity.class).setup().get();
		AdapterView<?> grid = loaded(page(mall, 1));
		grid.performItemClick(null, position(grid, "会员贴纸"), 0);
		Dialog refused = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.gift_too_little), text(refused.findViewById(R.id.labMessage)));
		refused.findViewById(R.id.btnOK).performClick();
		// OK on the refusal sends the user to the task list to earn gold.
		assertEquals(DayTaskActivity.class.getName(), shadowOf(mall).getNextStartedActivity().getComponent().getClassName());
		assertEquals(100, money(user));
	}

	@Test
	public void aClaimFormWithAnEmptyFieldIsRefusedBeforeTheServer() throws Exception {
		UserInfo user = rich("qq8", 100000);
		JSONObject win = physicalWin(user);
		GetGiftActivity form = claimForm(win);
		// Each case blanks one of the four fields and names the string resource of the toast
		// expected for it.
		Object[][] cases = { { "", "13800138000", "12345", "北京", R.string.gift_get_miss_name },
				{ "张三", "", "12345", "北京", R.string.gift_get_miss_mobile },
				{ "张三", "13800138000", "", "北京", R.string.gift_get_miss_qq },
				{ "张三", "13800138000", "12345", "", R.string.gift_get_miss_address } };
		for (Object[] c : cases) {
			// fill rewrites all four fields, so a blank from one case never carries over on the
			// reused form.
			fill(form, (String) c[0], (String) c[1], (String) c[2], (String) c[3]);
			form.findViewById(R.id.btnSubmit).performClick();
			assertEquals(app.getString((Integer) c[4]), ShadowToast.getTextOfLatestToast());
		}
		// No dialog appeared for any case, so none of the attempts reached the success path.
		assertNull(ShadowDialog.getLatestDialog());
		// The win's Status in the log stays at -1, as before any claim.
		assertEquals(-1, wins(user).getJSONObject(0).getInt("Status"));
	}

	@Test
	public void aWinIsClaimedOnlyOnce() throws Exception {
		UserInfo user = rich("qq9", 100000);
		JSONObject win = physicalWin(user);
		// the form opened twice while the win is unclaimed
		GetGiftActivity form = claimForm(win);
		GetGiftActivity again = claimForm(win);
		fill(form, "张三", "13800138000", "12345", "北京市一号");
		submit(form);
		fill(again, "张三", "13800138000", "12345", "北京市一号");
		again.findViewById(R.id.btnSubmit).performClick();
		// The second submit is refused by the backend, and the form shows its answer as a toast.
		waitUntil(() -> "这个奖品已经领取过了".equals(ShadowToast.getTextOfLatestToast()));

		// the claimed row no longer opens the form
		GiftLogActivity logs = winLog();
		AdapterView<?> list = loaded(page(logs, 0));
		list.performItemClick(null, position(list, win.getJSONObject("Gift").getString("GiftName")), 0);
		// A claimed row starts nothing when clicked.
		assertNull(shadowOf(logs).getNextStartedActivity());
	}

	// ---------------------------------------------------------------- helpers

	/** A logged-in user holding this much gold, the ticket refreshed from get_user_info as the app does. */
	private UserInfo rich(String name, int gold) {
		UserInfo user = login(name, name);
		// giveGold gets the difference, e.g. an account at 30 gold is given 970 to reach 1000.
		server.state().giveGold(user.UserId, gold - user.Money);
		// Re-reading the user stores the new balance in the ticket, so screens that read the
		// ticket show the topped-up amount.
		MyApp.setTicket(UserInfo.parseJson(post("get_user_info", "userName", name, "platform", "qq")));
		return MyApp.getTicket();
	}

	private int money(UserInfo user) {
		// The balance always comes from the backend, never from the ticket.
		return UserInfo.parseJson(post("get_user_info", "userId", user.UserId)).Money;
	}

	private JSONArray wins(UserInfo user) throws Exception {
		// pageSize 20 fetches a single page; callers read only its first entry.
		return new JSONObject(post("get_winning_log_list", "userId", user.UserId, "pageSize", 20)).getJSONArray("result");
	}

	/** Draws through the backend until a prize that must be claimed comes up (the draw is random). */
	private JSONObject physicalWin(UserInfo user) throws Exception {
		// At most 3000 draws are made; a draw whose Result is 3 is returned whole, with its Gift
		// object carrying GiftName.
		for (int i = 0; i < 3000; i++) {
			JSONObject draw = new JSONObject(post("lottery", "userId", user.UserId));
			if (draw.getInt("Result") == 3) {
				return draw;
			}
		}
		throw new AssertionError("no prize drawn");
	}

	private GiftLogActivity winLog() {
		return Robolectric.buildActivity(GiftLogActivity.class, new Intent(app, GiftLogActivity.class).putExtra("Type", 0)).setup().get();
	}

	/** The form as the win log opens it. */
	private GetGiftActivity claimForm(JSONObject win) throws Exception {
		GiftLogActivity logs = winLog();
		AdapterView<?> list = loaded(page(logs, 0));
		list.performItemClick(null, position(list, win.getJSONObject("Gift").getString("GiftName")), 0);
		// The intent the row click started builds the form just as the log would open it.
		return Robolectric.buildActivity(GetGiftActivity.class, shadowOf(logs).getNextStartedActivity()).setup().get();
	}

	/** Spins the dial and lets the spin run to its end. */
	private static void spin(View start) throws Exception {
		start.performClick();
		// Ten seconds of wall time bound the wait.
		long end = System.currentTimeMillis() + 10000;
		// btnStart stays disabled while the dial turns and is enabled again when the spin ends.
		while (!start.isEnabled()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Each pass moves the main looper's clock on by 500 ms so timed spin steps run; the
			// short sleep gives other threads time to progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Thread.sleep(10);
		}
	}

	private static void fill(Activity form, String name, String mobile, String qq, String address) {
		((TextView) form.findViewById(R.id.txtRealName)).setText(name);
		((TextView) form.findViewById(R.id.txtMobile)).setText(mobile);
		((TextView) form.findViewById(R.id.txtQQ)).setText(qq);
		((TextView) form.findViewById(R.id.txtAddress)).setText(address);
	}

	/** Submits the form and returns the dialog that reports success. */
	private static Dialog submit(Activity form) throws Exception {
		// The dialog shown before the click is remembered so an old dialog is not taken for the
		// new one.
		Dialog before = ShadowDialog.getLatestDialog();
		form.findViewById(R.id.btnSubmit).performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog() != before);
		return ShadowDialog.getLatestDialog();
	}

	/** The root view of a pager page (FragmentPagerAdapter tags its fragments so). */
	private static View page(FragmentActivity activity, int position) {
		// The page must already have been created; otherwise the tag lookup finds nothing.
		return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager1 + ":" + position).getView();
	}

	/** The list or grid in this view once it has rows. */
	private static AdapterView<?> loaded(View root) throws Exception {
		// Lists sit under main_refresh_list and grids under gridView; a main_refresh_list that is
		// not itself an AdapterView is the pull-to-refresh wrapper, whose inner ListView is used.
		View found = root.findViewById(R.id.main_refresh_list);
		if (found == null) {
			found = root.findViewById(R.id.gridView);
		} else if (!(found instanceof AdapterView)) {
			found = ((com.handmark.pulltorefresh.library.PullToRefreshListView) found).getRefreshableView();
		}
		final AdapterView<?> list = (AdapterView<?>) found;
		// The wait goes on while the adapter is missing or has no data rows, so an empty list
		// never returns from here.
		waitUntil(() -> list.getAdapter() != null && rows(list).getCount() > 0);
		return list;
	}

	private static Adapter rows(AdapterView<?> list) {
		Adapter a = list.getAdapter();
		// Header rows are stripped so counts and indexes cover data rows only.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	private static View row(AdapterView<?> list, int i) {
		// A fresh row view is built from the adapter, so rows scrolled off screen can be read too;
		// the cast needs a BaseAdapter.
		return ((android.widget.BaseAdapter) rows(list)).getView(i, null, list);
	}

	/** The click position (headers counted) of the row named so. */
	private static int position(AdapterView<?> list, String name) {
		// Clicks count header rows, so data row i is clicked at headers + i, e.g. 1 + 0 = 1 with a
		// single header.
		int headers = list.getAdapter() instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) list.getAdapter()).getHeadersCount() : 0;
		for (int i = 0; i < rows(list).getCount(); i++) {
			if (name.equals(text(row(list, i).findViewById(R.id.labName)))) {
				return headers + i;
			}
		}
		throw new AssertionError("no row " + name);
	}

	private static String status(AdapterView<?> list, String name) {
		int headers = list.getAdapter() instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) list.getAdapter()).getHeadersCount() : 0;
		// position added the headers, so they are taken off again to get the data row index for
		// row.
		View row = row(list, position(list, name) - headers);
		View done = row.findViewById(R.id.imgFinish);
		return done != null && done.getVisibility() == View.VISIBLE ? "已完成" : text(row.findViewById(R.id.labStatus));
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}
}
