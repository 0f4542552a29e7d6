/*
 * Robolectric tests drive the user screens (profile, fans and follows lists, private chat,
 * privacy, blocked list and do-not-disturb) against the backend reached through the AppTest
 * helpers post and login, and check both the rendered texts and the server's state afterwards. A
 * screen is read through texts, which walks the decor view and renders list rows from their
 * adapters, so assertions compare newline-joined strings. find and click locate a visible view by
 * id the same way, click it and then idle the main looper. Activities are built with open and
 * reached through follow, which opens the intent the previous screen started last, and waitUntil
 * is used wherever a screen waits on a server answer.
 */
package com.dalrotia.xiaobao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalrotia.xiaobao.entity.Message;
import com.dalrotia.xiaobao.entity.UserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UsersTest extends AppTest {

	/** The shown texts under v, list rows included (each row built by its adapter). */
	static String texts(View v) {
		// Hidden or gone views add nothing, and neither do their children, so text in a collapsed
		// section never matches an assertion.
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView) {
			// Buttons and edit texts are TextViews too; each adds its text plus a newline, which
			// is why expected strings join labels with \n, e.g. "粉丝 1\n关注 0".
			sb.append(((TextView) v).getText()).append('\n');
		} else if (v instanceof ListView) {
			ListView list = (ListView) v;
			// A ListView is read through its adapter rather than its children, so every row is
			// built with getView(i, null, list) even when it is not laid out; with headers added,
			// getAdapter returns the wrapping adapter, so headers come first.
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				sb.append(texts(list.getAdapter().getView(i, null, list)));
			}
		} else if (v instanceof ViewGroup) {
			// ListView is tested first because it is itself a ViewGroup; other containers are
			// walked child by child in layout order.
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				sb.append(texts(g.getChildAt(i)));
			}
		}
		return sb.toString();
	}

	/** The first shown view with this id under v, list headers and rows included. */
	static View find(View v, int id) {
		// Same rule as texts: an invisible subtree is skipped, so a view hidden at the moment can
		// be neither found nor clicked.
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		// v itself is matched before its children, so the first visible match in depth-first
		// layout order wins.
		if (v.getId() == id) {
			return v;
		}
		if (v instanceof ListView) {
			ListView list = (ListView) v;
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				// Rows built by the adapter are searched the same way, which lets click reach
				// buttons inside list rows such as btnDelete.
				View found = find(list.getAdapter().getView(i, null, list), id);
				if (found != null) {
					return found;
				}
			}
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = find(g.getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static String screen(Activity a) {
		// The decor view is the window's root, so the text covers everything the window shows.
		return texts(a.getWindow().getDecorView());
	}

	static void click(Activity a, int id) {
		View v = find(a.getWindow().getDecorView(), id);
		// A failure names the id's resource entry instead of a number, e.g. "no view btnSend".
		assertNotNull("no view " + a.getResources().getResourceEntryName(id), v);
		v.performClick();
		// Idling the main looper runs the messages the click posted, so their effects are on
		// screen before the caller's next check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private UserInfo user(String name, String nick) {
		// Only the parsed login answer is returned; the screens in each test act as the user later
		// passed to login or setTicket.
		return UserInfo.parseJson(post("login", "userName", name, "platform", "qq", "userNick", nick));
	}

	private static <T extends Activity> T open(Class<T> c, Intent intent) {
		// setup runs create, start, postCreate, resume and visible, so the returned activity is
		// already laid out.
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** Opens the activity the given one started last. */
	private static <T extends Activity> T follow(Activity from, Class<T> c) {
		// getNextStartedActivity takes the intent off the shadow's queue, so each started activity
		// can be followed once; if nothing was started, next is null and getComponent fails.
		Intent next = shadowOf(from).getNextStartedActivity();
		// The target class is checked by name before the activity is built, so a wrong screen
		// fails with a clear mismatch.
		assertEquals(c.getName(), next.getComponent().getClassName());
		return open(c, next);
	}

	private UserShowActivity profile(UserInfo u) throws Exception {
		// The profile to show is chosen by the int UserId extra.
		final UserShowActivity show = open(UserShowActivity.class, new Intent().putExtra("UserId", u.UserId));
		// The nick directly followed by the ID line means the user's header has been filled in.
		waitUntil(() -> screen(show).contains(u.UserNick + "\nID"));
		return show;
	}

	@Test
	public void aProfileShowsTheUserWithTheirCommentsAndFollowingChangesTheCountsAndLists() throws Exception {
		// b gets one article, one comment from device d1, 3000 gold and a VIP trial; a signs in
		// afterwards and views b's profile.
		UserInfo b = user("qqb", "小白");
		String article = post("post_article", "userId", b.UserId, "content", "一个段子");
		post("post_comment", "articleId", article, "userId", b.UserId, "deviceId", "d1", "comment", "笑死我了");
		server.state().giveGold(b.UserId, 3000);
		post("try_out_vip", "userId", b.UserId, "isBuy", 0);
		UserInfo a = login("qqa", "阿甲");
		final UserShowActivity show = profile(b);
		// The comments arrive apart from the header and need their own wait.
		waitUntil(() -> screen(show).contains("笑死我了"));
		String shown = screen(show);
		// The header in layout order: nick, ID, counts of posts, fans and follows, the follow and
		// message buttons, and the comments title with its count; 帖子 1 is the one article.
		assertTrue(shown, shown.contains("小白\nID：" + b.UserId + "\n帖子 1\n粉丝 0\n关注 0\n关注TA\n发私信\nTA的评论(1)"));
		assertTrue(shown, shown.contains("一个段子"));
		// Only the presence of a drawable is checked for the level and VIP badges, not which
		// image.
		for (int badge : new int[] { R.id.labLevel, R.id.imgVipLevel }) {
			assertNotNull(((ImageView) find(show.getWindow().getDecorView(), badge)).getDrawable());
		}

		// Following b raises b's fans to 1 and swaps the follow button for the unfollow one.
		click(show, R.id.btnAttention);
		waitUntil(() -> screen(show).contains("粉丝 1\n关注 0\n取消关注"));
		click(show, R.id.btnFans);
		// b's fans list shows a with a's own counts: a now follows 1 and has 0 fans.
		final UserFansActivity fans = follow(show, UserFansActivity.class);
		waitUntil(() -> screen(fans).contains("阿甲\n关注 1\n粉丝 0"));
		final UserShowActivity me = profile(a);
		// On a's own profile the comments title reads 我的 rather than TA的, and a follows 1.
		assertTrue(screen(me).contains("粉丝 0\n关注 1\n我的评论(0)"));
		click(me, R.id.btnAttentions);
		final UserFansActivity follows = follow(me, UserFansActivity.class);
		// The mirror list: a's follows show b with 1 fan.
		waitUntil(() -> screen(follows).contains("小白\n关注 0\n粉丝 1"));

		// b's profile is still open; unfollowing resets the counts and brings the follow button
		// back.
		click(show, R.id.btnCancel);
		waitUntil(() -> screen(show).contains("粉丝 0\n关注 0\n关注TA"));
		// The server's follow check must agree with the screen and answer "0".
		assertEquals("0", post("check_attentioned", "userId", a.UserId, "targetId", b.UserId));
	}

	@Test
	public void myFollowsListTheUsersIFollowAndUnfollowingAfterConfirmRemovesThem() throws Exception {
		UserInfo b = user("qqb", "小白");
		UserInfo a = login("qqa", "阿甲");
		// Following goes both ways, so b's row in a's list shows 关注 1 and 粉丝 1.
		post("add_attention", "userId", a.UserId, "targetId", b.UserId);
		post("add_attention", "userId", b.UserId, "targetId", a.UserId);
		final FansManagerActivity mine = open(FansManagerActivity.class, new Intent());
		waitUntil(() -> screen(mine).contains("小白\n关注 1\n粉丝 1"));
		((ListView) find(mine.getWindow().getDecorView(), android.R.id.list)).performItemClick(null, 1, 0);
		// Tapping list position 1 must start an activity with b's UserId extra; the intent is only
		// read, not opened.
		assertEquals(b.UserId.intValue(), shadowOf(mine).getNextStartedActivity().getIntExtra("UserId", 0));
		// The follows tab shows the unfollow button on each followed user's row.
		click(mine, R.id.rdoAttention);
		waitUntil(() -> screen(mine).contains("取消关注"));
		// a follows only b, so the first visible delete button is on b's row.
		click(mine, R.id.btnDelete);
		// Unfollowing asks first, in a dialog that names the user.
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(texts(confirm.getWindow().getDecorView()).contains("确定不再关注小白吗？"));
		// Confirming sends the unfollow; the server is polled for "0" before the list is checked.
		confirm.findViewById(R.id.btnOK).performClick();
		waitUntil(() -> "0".equals(post("check_attentioned", "userId", a.UserId, "targetId", b.UserId)));
		waitUntil(() -> !screen(mine).contains("取消关注"));
	}

	@Test
	public void aMessageSentFromAProfileShowsInTheChatAndInBothUsersDialogues() throws Exception {
		UserInfo b = user("qqb", "小白");
		UserInfo a = login("qqa", "阿甲");
		UserShowActivity show = profile(b);
		click(show, R.id.btnMessage);
		final FansSessionActivity chat = follow(show, FansSessionActivity.class);
		assertTrue(screen(chat).contains("小白"));

		// Opening the smiley panel makes its grid visible, so find can reach it.
		click(chat, R.id.btnSmile);
		AdapterView<?> grid = (AdapterView<?>) find(chat.getWindow().getDecorView(), R.id.chat_bottom_gridview);
		// Tapping the first smiley puts its text into the input.
		grid.performItemClick(null, 0, 0);
		EditText input = (EditText) chat.findViewById(R.id.txtContent);
		String smile = input.getText().toString();
		// The smiley text is taken as whatever the app inserted, so the test needs no knowledge of
		// its form.
		assertFalse(smile.isEmpty());
		input.append("你好");
		click(chat, R.id.btnSend);
		waitUntil(() -> screen(chat).contains(smile + "你好"));
		// A successful send empties the input.
		assertEquals("", input.getText().toString());
		// On the server, the newest dialogue of both sender and receiver carries this message as
		// its content.
		for (UserInfo u : new UserInfo[] { a, b }) {
			JSONObject dialogue = new JSONObject(post("get_message_dialogue_list", "userId", u.UserId, "pageSize", 20))
					.getJSONArray("result").getJSONObject(0);
			assertEquals(smile + "你好", dialogue.getString("Content"));
		}
		// The chat's result intent carries the last sent Message.
		Message last = (Message) shadowOf(chat).getResultIntent().getSerializableExtra("Message");
		assertEquals(smile + "你好", last.Content);
		// A fresh chat with b shows the message at once, so it is not held only by the screen that
		// sent it.
		FansSessionActivity later = open(FansSessionActivity.class, new Intent().putExtra("UserId", b.UserId));
		assertTrue(screen(later).contains(smile + "你好"));
	}

	@Test
	public void onlyUsersIFollowMayMessageMeAndOthersGetTheServersRefusal() throws Exception {
		UserInfo a = user("qqa", "阿甲");
		UserInfo b = login("qqb", "小白");
		// b is signed in; the settings screen loads b's settings, seen once MessagePrivacy is
		// known to MyApp.
		BXSettingActivity settings = open(BXSettingActivity.class, new Intent());
		waitUntil(() -> MyApp.getUserSetting("MessagePrivacy") != null);
		click(settings, R.id.btnPrivacy);
		BXSettingPrivacyActivity privacy = follow(settings, BXSettingPrivacyActivity.class);
		// Choosing rdoAttention saves MessagePrivacy as "1" on the server.
		click(privacy, R.id.rdoAttention);
		waitUntil(() -> post("user_settings", "userId", b.UserId).contains("\"MessagePrivacy\",\"SettingValue\":\"1\""));

		// The session switches to a, whom b does not follow.
		MyApp.setTicket(a);
		// The profile hides the message button from a.
		assertFalse(screen(profile(b)).contains("发私信"));
		// The chat is opened directly to send anyway; the server refuses, the app shows the
		// refusal toast and the text stays out of the list.
		final FansSessionActivity chat = open(FansSessionActivity.class, new Intent().putExtra("UserId", b.UserId)
				.putExtra("ToUserNick", "小白"));
		((EditText) chat.findViewById(R.id.txtContent)).setText("在吗");
		click(chat, R.id.btnSend);
		waitUntil(() -> "对方设置了权限，你不能给TA发私信".equals(ShadowToast.getTextOfLatestToast()));
		// Only the list is read, because the failed send leaves 在吗 in the input, and the second
		// send reuses it without retyping.
		final View list = chat.findViewById(R.id.main_refresh_list);
		assertFalse(texts(list).contains("在吗"));

		// Once b follows a, the same text is accepted and shown.
		post("add_attention", "userId", b.UserId, "targetId", a.UserId);
		click(chat, R.id.btnSend);
		waitUntil(() -> texts(list).contains("在吗"));
	}

	@Test
	public void withoutALoginThePrivacyAndDoNotDisturbChoicesAskForOne() throws Exception {
		// No one is signed in, so both choices end in the 请先登录 toast.
		BXSettingActivity settings = open(BXSettingActivity.class, new Intent());
		click(settings, R.id.btnPrivacy);
		click(follow(settings, BXSettingPrivacyActivity.class), R.id.rdoAttention);
		waitUntil(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));

		// Clearing the toasts makes the second wait depend on the do-not-disturb choice alone.
		ShadowToast.reset();
		click(settings, R.id.btnDND);
		// The do-not-disturb choice is made in a dialog; picking night mode triggers the check.
		ShadowDialog.getLatestDialog().findViewById(R.id.rdoNight).performClick();
		waitUntil(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void blockedUsersAreListedAndUnblockingRemovesThem() throws Exception {
		UserInfo a = user("qqa", "阿甲");
		UserInfo b = login("qqb", "小白");
		// b blocks a directly in the server's state; the list title counts that single entry.
		server.state().block(b.UserId, a.UserId);
		BXSettingActivity settings = open(BXSettingActivity.class, new Intent());
		click(settings, R.id.btnShield);
		final BXShieldedActivity shielded = follow(settings, BXShieldedActivity.class);
		waitUntil(() -> screen(shielded).contains("屏蔽列表(1)"));
		assertTrue(screen(shielded).contains("阿甲\n取消屏蔽"));
		// The row's unblock button removes a from the screen, and the server's list count drops to
		// 0.
		click(shielded, R.id.btnDelete);
		waitUntil(() -> !screen(shielded).contains("阿甲"));
		assertTrue(post("get_shield_list", "userId", b.UserId).startsWith("{\"count\":0"));
	}

	@Test
	public void theDoNotDisturbChoiceIsKeptAndShownAgain() throws Exception {
		login("qqb", "小白");
		final BXSettingActivity settings = open(BXSettingActivity.class, new Intent());
		// Before any choice the summary reads off.
		waitUntil(() -> screen(settings).contains("免打扰：关闭"));
		click(settings, R.id.btnDND);
		Dialog dnd = ShadowDialog.getLatestDialog();
		dnd.findViewById(R.id.rdoNight).performClick();
		// Night mode is stored as setting value "1".
		waitUntil(() -> "1".equals(MyApp.getUserSetting("MessageDND").SettingValue));
		// Dismissing the dialog and idling lets the settings screen redraw its summary.
		dnd.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen(settings).contains("免打扰：夜间免打扰"));

		// Clearing the ticket and signing in again as b must still show the night choice.
		MyApp.setTicket(null);
		login("qqb", "小白");
		final BXSettingActivity again = open(BXSettingActivity.class, new Intent());
		waitUntil(() -> screen(again).contains("免打扰：夜间免打扰"));
		click(again, R.id.btnDND);
		// The dialog opens with the saved choice checked.
		assertTrue(((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.rdoNight)).isChecked());
	}
}
