/*
 * Exercises messaging against the backend: the message tab in MainActivity, the message centre
 * with its settings and clearing screens, private dialogues, and the handling of JPush broadcasts.
 * Users other than the logged-in one are created by posting login straight to the backend, and
 * setup helpers post articles, comments, audits and gift exchanges so that messages exist before a
 * screen opens. Screens are read through a recursive text helper that joins every shown TextView.
 * Rows are found by that text among a list's on-screen children, with clicks converting between
 * adapter positions and child indexes. Push tests broadcast a message-received intent and inspect
 * the raised notification's content intent for its target and extras.
 */
package com.dalrotia.xiaobao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalrotia.xiaobao.Fragment.TabMyDialogueFragment;
import com.dalrotia.xiaobao.entity.UserInfo;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import cn.jpush.android.api.JPushInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MessagesTest extends AppTest {

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Every text shown under v. */
	private static String text(View v) {
		// A hidden view and everything under it contribute nothing, so the text of a hidden page
		// is empty.
		if (!v.isShown()) {
			return "";
		}
		if (v instanceof TextView) {
			// Each text ends with a newline so neighbouring labels never run together.
			return ((TextView) v).getText() + "\n";
		}
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(text(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	private static String text(Activity a) {
		return text(a.getWindow().getDecorView());
	}

	private static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	private static String target(Intent intent) {
		return intent.getComponent().getClassName();
	}

	/** The list row showing this text, as a position of the list. */
	private static int row(ListView list, String shown) {
		// Only rows laid out as children are searched; the first visible position is added so the
		// result is an adapter position.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (text(list.getChildAt(i)).contains(shown)) {
				return list.getFirstVisiblePosition() + i;
			}
		}
		throw new AssertionError("no row " + shown);
	}

	private static void click(ListView list, int position) {
		// The adapter position is turned back into a child index to pass the row's view with the
		// click.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
		idle();
	}

	private static boolean longClick(ListView list, int position) {
		View v = list.getChildAt(position - list.getFirstVisiblePosition());
		// The long-click listener is called directly, and its return value tells whether the press
		// was consumed.
		boolean done = list.getOnItemLongClickListener().onItemLongClick(list, v, position, 0);
		idle();
		return done;
	}

	private static ListView list(View page) {
		return ((PullToRefreshListView) page.findViewById(R.id.main_refresh_list)).getRefreshableView();
	}

	/** A user of the backend who is not the one logged in. */
	private UserInfo user(String userName, String nick) {
		// Only the backend is called here; no ticket is stored, so the app's own user stays as it
		// was.
		return UserInfo.parseJson(post("login", "userName", userName, "platform", "qq", "userNick", nick));
	}

	/** A post of this user, passed by an editor; its ArticleId. */
	private String passedPost(UserInfo author, String content) {
		UserInfo editor = user("editor", "编辑");
		// The editor is raised to level 10 before passing the article through manager_article.
		server.state().setLevel(editor.UserId, 10);
		String id = post("post_article", "userId", author.UserId, "content", content);
		post("manager_article", "articleId", id, "userId", editor.UserId, "action", "pass");
		// post_article answers with the article id as text.
		return id;
	}

	/**
	 * Ids of the two posts replyAndAudit makes, kept for checking where messages lead.
	 */
	private String bPost;
	private String aPost;

	/** B replies to A's comment on B's post, and A's own post passes audit: A has a reply and an audit message. */
	private void replyAndAudit(UserInfo a, UserInfo b) {
		bPost = passedPost(b, "B的段子");
		// A's comment id is passed as atCommentId so B's comment counts as a reply to A.
		String comment = post("post_comment", "articleId", bPost, "userId", a.UserId, "deviceId", "d", "comment", "A的评论");
		post("post_comment", "articleId", bPost, "userId", b.UserId, "deviceId", "d", "comment", "回复A", "atUserId",
				a.UserId, "atCommentId", comment);
		aPost = passedPost(a, "A的段子");
	}

	/** A exchanges gold for a gift: a gift message. */
	private void exchangeGift(UserInfo a) {
		// 1200 gold is given before exchanging gift 1; the message centre later lists this as
		// "兑换了Q币10个".
		server.state().giveGold(a.UserId, 1200);
		post("exchange_gift", "userId", a.UserId, "giftId", 1);
	}

	private MessageActivity openMessageCentre(Intent intent) throws Exception {
		final MessageActivity centre = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
		// progHeader going GONE marks the end of the first load.
		waitUntil(() -> centre.findViewById(R.id.progHeader).getVisibility() == View.GONE);
		return centre;
	}

	/** The message tab's page in MainActivity. */
	private View openMessageTab() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.rdoTabMessage).performClick();
		idle();
		// tab2 is the message tab's fragment tag, the third of tab0 to tab3.
		return main.getSupportFragmentManager().findFragmentByTag("tab2").getView();
	}

	@Test
	public void theMessageTabAsksAGuestToLogIn() {
		View tab = openMessageTab();
		assertTrue(tab.findViewById(R.id.btnLogin).isShown());
		tab.findViewById(R.id.btnLogin).performClick();
		idle();
		// The tab's context is its MainActivity, whose started intents are read.
		assertEquals(LoginActivity.class.getName(), target(next((Activity) tab.getContext())));
	}

	@Test
	public void afterLoggingOutTheMessageTabNoLongerShowsMyDialogues() throws Exception {
		login("a", "小A");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.rdoTabMessage).performClick();
		idle();
		// The tab's child fragment manager holds the body in pnlBody; it is kept to be checked
		// again after the logout.
		FragmentManager body = main.get().getSupportFragmentManager().findFragmentByTag("tab2").getChildFragmentManager();
		assertTrue(body.findFragmentById(R.id.pnlBody) instanceof TabMyDialogueFragment);
		// Main is paused while the logout is confirmed on TabMoreActivity, then resumed so the tab
		// can react to it.
		main.pause();
		TabMoreActivity more = Robolectric.buildActivity(TabMoreActivity.class).setup().get();
		more.findViewById(R.id.btnLogout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		idle();
		main.resume();
		idle();
		assertNull(body.findFragmentById(R.id.pnlBody));
	}

	@Test
	public void theMessageTabListsMyDialoguesWithUnreadMarksAndDeletesOneOnLongPress() throws Exception {
		UserInfo b = user("b", "小B");
		UserInfo c = user("c", "小C");
		UserInfo a = login("a", "小A");
		// B writes to A and A writes to C, giving one incoming and one outgoing dialogue.
		post("send_message", "userId", b.UserId, "toUserId", a.UserId, "content", "你好A");
		post("send_message", "userId", a.UserId, "toUserId", c.UserId, "content", "你好C");
		final View tab = openMessageTab();
		waitUntil(() -> text(tab).contains("你好A") && text(tab).contains("你好C"));
		final ListView list = list(tab);
		int fromB = row(list, "小B");
		// imgPoint is shown on the row of B's unread message to A and hidden on A's own message to
		// C.
		assertEquals(View.VISIBLE, list.getChildAt(fromB - list.getFirstVisiblePosition()).findViewById(R.id.imgPoint).getVisibility());
		int toC = row(list, "小C");
		assertEquals(View.GONE, list.getChildAt(toC - list.getFirstVisiblePosition()).findViewById(R.id.imgPoint).getVisibility());

		// The long press opens a list dialog whose first item deletes the dialogue.
		assertTrue(longClick(list, fromB));
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		waitUntil(() -> !text(tab).contains("你好A"));
		assertTrue(text(tab).contains("你好C"));
		// The deletion reaches the backend too, not just the screen.
		assertFalse(post("get_message_dialogue_list", "userId", a.UserId).contains("你好A"));
	}

	@Test
	public void theMessageCentreListsAReplyAndAnAuditAndOpensTheirTargets() throws Exception {
		UserInfo b = user("b", "小B");
		UserInfo a = login("a", "小A");
		replyAndAudit(a, b);
		exchangeGift(a);
		final View tab = openMessageTab();
		// The reply, the audit and the gift give three unread messages on the tab.
		waitUntil(() -> text(tab).contains("你有3条未读消息"));
		tab.findViewById(R.id.pnlMessage).performClick();
		idle();
		MessageActivity centre = openMessageCentre(next((Activity) tab.getContext()));
		assertTrue(text(centre).contains("消息(3)"));
		ListView list = list(centre.getWindow().getDecorView());

		// Each click starts exactly one activity, so the following next(centre) reads the intent
		// of that click.
		click(list, row(list, "兑换了Q币10个"));
		Intent gifts = next(centre);
		assertEquals(GiftLogActivity.class.getName(), target(gifts));
		assertEquals(0, gifts.getIntExtra("Type", -1));

		click(list, row(list, "回复A"));
		Intent reply = next(centre);
		assertEquals(CommentListActivity.class.getName(), target(reply));
		// The reply leads to B's post, whose id was kept in bPost.
		assertEquals(Integer.parseInt(bPost), reply.getIntExtra("ArticleId", 0));
		final CommentListActivity comments = Robolectric.buildActivity(CommentListActivity.class, reply).setup().get();
		waitUntil(() -> text(comments).contains("小B") && text(comments).contains("B的段子") && text(comments).contains("回复A"));

		click(list, row(list, "你的投稿已通过审核"));
		assertEquals(Integer.parseInt(aPost), next(centre).getIntExtra("ArticleId", 0));

		// A long press on the reply opens a popup window offering reply and private message.
		assertTrue(longClick(list, row(list, "回复A")));
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.btnReply).performClick();
		idle();
		Intent write = next(centre);
		assertEquals(CommentActivity.class.getName(), target(write));
		// The reply is aimed at B: AtUserId is B's id, and the comment box starts with "@小B ".
		assertEquals(b.UserId.intValue(), write.getIntExtra("AtUserId", 0));
		CommentActivity comment = Robolectric.buildActivity(CommentActivity.class, write).setup().get();
		assertEquals("@小B ", ((TextView) comment.findViewById(R.id.txtComment)).getText().toString());

		assertTrue(longClick(list, row(list, "回复A")));
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btnMessage).performClick();
		idle();
		Intent chat = next(centre);
		assertEquals(FansSessionActivity.class.getName(), target(chat));
		assertEquals(b.UserId.intValue(), chat.getIntExtra("UserId", 0));
		assertEquals("小B", chat.getStringExtra("ToUserNick"));
	}

	@Test
	public void pushSettingsAndClearingAreReachedFromTheMessageCentre() throws Exception {
		UserInfo b = user("b", "小B");
		UserInfo a = login("a", "小A");
		replyAndAudit(a, b);
		// The centre is built straight from an intent here; with no gift exchanged it holds two
		// messages.
		final MessageActivity centre = openMessageCentre(new Intent(app, MessageActivity.class));
		centre.findViewById(R.id.btnSetting).performClick();
		idle();
		Intent toSettings = next(centre);
		assertEquals(MessageSettingActivity.class.getName(), target(toSettings));

		final MessageSettingActivity settings = openSettings();
		CheckBox reply = (CheckBox) settings.findViewById(R.id.chkPushReply);
		// Reply pushes start switched on.
		assertTrue(reply.isChecked());
		reply.performClick();
		// The box is disabled while the change is saved and enabled again when the save returns.
		waitUntil(() -> settings.findViewById(R.id.chkPushReply).isEnabled());
		settings.finish();
		// A second settings screen is opened so the box must be read back from what was stored.
		final MessageSettingActivity again = openSettings();
		assertFalse(((CheckBox) again.findViewById(R.id.chkPushReply)).isChecked());
		assertTrue(post("user_settings", "userId", a.UserId).contains("\"SettingName\":\"PushReply\",\"SettingValue\":\"0\""));
		assertTrue(((CheckBox) again.findViewById(R.id.chkPushComment)).isChecked());

		again.findViewById(R.id.btnClear).performClick();
		idle();
		Intent toClear = next(again);
		final MessageClearActivity clear = Robolectric.buildActivity(MessageClearActivity.class, toClear).setup().get();
		// chk2 clears the reply message, as the centre's later contents show.
		clear.findViewById(R.id.chk2).performClick();
		clear.findViewById(R.id.btnClear).performClick();
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		// The clear screen finishes once the confirmed clear succeeds.
		waitUntil(() -> clear.isFinishing());
		assertEquals("已清除1条消息", ShadowToast.getTextOfLatestToast());
		// Results are passed up the chain by hand: the clear's result makes settings finish, and
		// settings' result makes the centre reload.
		shadowOf(again).receiveResult(toClear, shadowOf(clear).getResultCode(), null);
		assertTrue(again.isFinishing());
		shadowOf(centre).receiveResult(toSettings, shadowOf(again).getResultCode(), null);
		// Two messages minus the cleared reply leave one.
		waitUntil(() -> text(centre).contains("消息(1)"));
		assertFalse(text(centre).contains("回复A"));
		assertTrue(text(centre).contains("你的投稿已通过审核"));
	}

	@Test
	public void clearingAKindRemovesOnlyThoseMessages() throws Exception {
		UserInfo b = user("b", "小B");
		UserInfo a = login("a", "小A");
		replyAndAudit(a, b);
		exchangeGift(a);
		post("post_comment", "articleId", aPost, "userId", b.UserId, "deviceId", "d", "comment", "B评A");
		final MessageClearActivity clear = Robolectric.buildActivity(MessageClearActivity.class).setup().get();
		clear.findViewById(R.id.btnClear).performClick();
		idle();
		// Clearing with nothing ticked is refused with a toast before any confirm dialog.
		assertEquals("请选择要清除的消息", ShadowToast.getTextOfLatestToast());
		clear.findViewById(R.id.chk2).performClick();
		clear.findViewById(R.id.chk5).performClick();
		clear.findViewById(R.id.btnClear).performClick();
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		waitUntil(() -> clear.isFinishing());
		// chk2 and chk5 together remove two messages from A's box.
		assertEquals("已清除2条消息", ShadowToast.getTextOfLatestToast());
		assertEquals("[3, 4]", types(a));
		// B's box is untouched by A's clear.
		assertEquals("[3, 5]", types(b));
	}

	/** The kinds of message in a user's box, oldest first. */
	private String types(UserInfo u) throws Exception {
		List<Integer> types = new ArrayList<Integer>();
		JSONArray box = new JSONObject(post("get_messages_list", "userId", u.UserId)).getJSONArray("result");
		// The box is walked from its last entry to its first, giving the oldest-first order.
		for (int i = box.length() - 1; i >= 0; i--) {
			types.add(box.getJSONObject(i).getInt("Type"));
		}
		return types.toString();
	}

	private MessageSettingActivity openSettings() throws Exception {
		final MessageSettingActivity settings = Robolectric.buildActivity(MessageSettingActivity.class).setup().get();
		// btnClear becoming visible marks the settings as loaded.
		waitUntil(() -> settings.findViewById(R.id.btnClear).getVisibility() == View.VISIBLE);
		return settings;
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Delivers a JPush custom message as the push service does. */
	private void push(String message, Object extra) {
		// All notifications are cancelled first, so tapped reads only the one this push raises.
		notifications().cancelAll();
		Intent push = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
		push.putExtra(JPushInterface.EXTRA_MESSAGE, message);
		if (extra != null) {
			// The extra is sent as its JSON text; a null extra sends none.
			push.putExtra(JPushInterface.EXTRA_EXTRA, extra.toString());
		}
		app.sendBroadcast(push);
		// The main looper is drained so the receivers run before notifications are read.
		idle();
	}

	/** What a tap on the push notification opens, or null when there is none. */
	private Intent tapped() {
		List<Notification> all = shadowOf(notifications()).getAllNotifications();
		// The first notification's PendingIntent is unwrapped to the intent it would start; with
		// no notification the answer is null.
		return all.isEmpty() ? null : shadowOf(all.get(0).contentIntent).getSavedIntent();
	}

	private Intent pushed(String message, Object extra) {
		push(message, extra);
		return tapped();
	}

	@Test
	public void aPrivateMessagePushRefreshesTheDialoguesAndItsNotificationOpensTheChat() throws Exception {
		UserInfo b = user("b", "小B");
		UserInfo a = login("a", "小A");
		post("send_message", "userId", b.UserId, "toUserId", a.UserId, "content", "第一条");
		final View tab = openMessageTab();
		// A chat with B is already open, so the push can be seen refreshing it as well as the tab.
		final FansSessionActivity open = Robolectric.buildActivity(FansSessionActivity.class,
				new Intent(app, FansSessionActivity.class).putExtra("UserId", b.UserId).putExtra("ToUserNick", "小B")).setup().get();
		waitUntil(() -> text(tab).contains("第一条"));

		int id = new JSONObject(post("send_message", "userId", b.UserId, "toUserId", a.UserId, "content", "第二条"))
				.getInt("MessageId");
		// The push carries Type 0 and the new message's MessageId.
		push("小B给你发了私信", new JSONObject().put("Type", 0).put("MessageId", id));
		waitUntil(() -> tapped() != null && text(tab).contains("第二条") && text(open).contains("第二条"));
		assertEquals("小B给你发了私信", shadowOf(notifications()).getAllNotifications().get(0).tickerText);
		Intent chat = tapped();
		assertEquals(FansSessionActivity.class.getName(), target(chat));
		assertTrue(chat.getBooleanExtra("FromNotify", false));
		assertEquals(b.UserId.intValue(), chat.getIntExtra("UserId", 0));
		assertEquals("小B", chat.getStringExtra("ToUserNick"));
		int dialogue = new JSONObject(post("get_message_dialogue_list", "userId", a.UserId)).getJSONArray("result")
				.getJSONObject(0).getInt("DialogueId");
		// The notification's DialogueId matches the first dialogue the backend lists for A.
		assertEquals(dialogue, chat.getIntExtra("DialogueId", 0));

		final FansSessionActivity session = Robolectric.buildActivity(FansSessionActivity.class, chat).setup().get();
		waitUntil(() -> text(session).contains("第二条"));
		session.findViewById(R.id.btnBack).performClick();
		idle();
		// A session opened from a notification goes to MainActivity on back.
		assertEquals(MainActivity.class.getName(), target(next(session)));
	}

	@Test
	public void eachPushTypeOpensItsTargetWithItsExtras() throws Exception {
		UserInfo b = user("b", "小B");
		UserInfo a = login("a", "小A");
		int id = new JSONObject(post("send_message", "userId", b.UserId, "toUserId", a.UserId, "content", "你好A"))
				.getInt("MessageId");
		String message = post("get_message", "messageId", id);
		// Type 0 with a message's Json opens the chat for that message's dialogue.
		Intent chat = pushed("小B: 你好A", new JSONObject().put("Type", 0).put("Json", message));
		assertEquals(FansSessionActivity.class.getName(), target(chat));
		assertEquals(new JSONObject(message).getInt("DialogueId"), chat.getIntExtra("DialogueId", 0));
		assertEquals(b.UserId.intValue(), chat.getIntExtra("UserId", 0));

		String bPost = passedPost(b, "B的段子");
		String article = post("get_article", "articleId", bPost);
		// Type 2 with an article's Json opens its comment list and passes the article text along.
		Intent reply = pushed("小B回复了你", new JSONObject().put("Type", 2).put("Json", article));
		assertEquals(CommentListActivity.class.getName(), target(reply));
		assertEquals(Integer.parseInt(bPost), reply.getIntExtra("ArticleId", 0));
		assertTrue(reply.getBooleanExtra("ShowContent", false) && reply.getBooleanExtra("FromNotify", false));
		assertEquals(article, reply.getStringExtra("Article"));

		// Type 4 opens the win log.
		Intent gift = pushed("你抽中了礼物", new JSONObject().put("Type", 4));
		assertEquals(GiftLogActivity.class.getName(), target(gift));
		assertTrue(gift.getBooleanExtra("FromNotify", false));
		assertEquals(0, gift.getIntExtra("Type", -1));

		// Type 1 with a Url opens it through ACTION_VIEW.
		Intent url = pushed("活动", new JSONObject().put("Type", 1).put("Url", "http://site.example/event"));
		assertEquals(Intent.ACTION_VIEW, url.getAction());
		assertEquals("http://site.example/event", url.getDataString());

		// A push with no extra opens the message centre.
		Intent box = pushed("你有新消息", null);
		assertEquals(MessageActivity.class.getName(), target(box));
		assertTrue(box.getBooleanExtra("FromNotify", false));
	}

	@Test
	public void pushesOfUnknownTypesOrOfRecommendationsSwitchedOffAreDropped() throws Exception {
		UserInfo b = user("b", "小B");
		login("a", "小A");
		// Type 50 is not handled, so no notification is raised.
		assertEquals(null, pushed("?", new JSONObject().put("Type", 50)));

		// An official Type 3 recommendation is shown until chkPushRecommend is switched off.
		JSONObject official = new JSONObject().put("Type", 3).put("GuanFang", 1)
				.put("Json", post("get_article", "articleId", passedPost(b, "推荐的段子")));
		assertTrue(pushed("推荐", official) != null);
		final MessageSettingActivity settings = openSettings();
		settings.findViewById(R.id.chkPushRecommend).performClick();
		waitUntil(() -> settings.findViewById(R.id.chkPushRecommend).isEnabled());
		assertEquals(null, pushed("推荐", official));
	}
}
