/*
 * Tests the discover tab and the subject, member and nearby screens against the local backend.
 * Test data is built through the API: users log in, posts are made and then passed by raising
 * their author to editor level, and cities are set for each user. Screens are reached either by
 * clicking through from the home screen that the welcome screen opens, or by launching an activity
 * directly with the extras it reads. Their content is read back from the adapters of whichever
 * lists are shown. Follow actions are checked against the backend's attention list, and any online
 * config a test sets is cleared after each test.
 */
package com.dalrotia.xiaobao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrotia.xiaobao.entity.Article;
import com.dalrotia.xiaobao.entity.Fans;
import com.dalrotia.xiaobao.entity.Subject;
import com.dalrotia.xiaobao.sqlite.DBHelper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.UMSocialService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class DiscoverTest extends AppTest {

	/**
	 * The home screen built by discoverTab(). Later calls to started(main) read the activities it
	 * launches.
	 */
	private MainActivity main;

	@After
	public void clearOnlineConfig() {
		// Clears the online config that a test may set, so it does not reach later tests.
		MobclickAgent.setConfigParams(null);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A passed post by the user, made into the subject (null: none). */
	private int passedPost(int userId, String subject, String content) {
		// The response body is the new article id. Passing the post right away lets it show in
		// lists and subject pages.
		String id = subject == null ? post("post_article", "userId", userId, "content", content)
				: post("post_article", "userId", userId, "content", content, "subject", subject);
		pass(userId, Integer.parseInt(id));
		return Integer.parseInt(id);
	}

	/** Passes the article, the user made an editor. */
	private void pass(int userId, int articleId) {
		// Level 10 lets the backend accept the pass action from this user, and the user stays at
		// that level for the rest of the test.
		server.state().setLevel(userId, 10);
		post("manager_article", "articleId", articleId, "userId", userId, "action", "pass");
	}

	private int userIn(String name, String city) {
		int id = login(name, name).UserId;
		post("set_user_info", "userId", id, "city", city);
		return id;
	}

	/** The items of class c in the shown lists under v, in list order. */
	private static <T> List<T> items(View v, Class<T> c) {
		// Walks the view tree depth first. A shown ListView with an adapter adds its matching
		// adapter items, including rows not laid out, and its children are not walked. Other view
		// groups are searched child by child.
		List<T> out = new ArrayList<T>();
		if (v instanceof ListView && v.isShown() && ((ListView) v).getAdapter() != null) {
			ListView list = (ListView) v;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Object item = list.getAdapter().getItem(i);
				if (c.isInstance(item)) {
					out.add(c.cast(item));
				}
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(items(((ViewGroup) v).getChildAt(i), c));
			}
		}
		return out;
	}

	private static List<String> contents(View root) {
		List<String> out = new ArrayList<String>();
		for (Article a : items(root, Article.class)) {
			out.add(a.Content);
		}
		return out;
	}

	private static List<String> nicks(View root) {
		List<String> out = new ArrayList<String>();
		for (Fans f : items(root, Fans.class)) {
			out.add(f.UserNick);
		}
		return out;
	}

	/** The shown list under v whose items are of class c. */
	private static ListView list(View v, Class<?> c) {
		// Returns the first shown list whose adapter holds at least one item of class c, so an
		// empty list never matches. Returns null if none is found.
		if (v instanceof ListView && v.isShown() && ((ListView) v).getAdapter() != null) {
			ListView list = (ListView) v;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				if (c.isInstance(list.getAdapter().getItem(i))) {
					return list;
				}
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView found = list(((ViewGroup) v).getChildAt(i), c);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The view with this id in the row of the user list under root that shows text. */
	private static View inRow(View root, String text, int id) {
		// Searches only the rows that are laid out. Returns null when there is no user list or no
		// row matches.
		ListView users = list(root, Fans.class);
		for (int i = 0; users != null && i < users.getChildCount(); i++) {
			if (hasText(users.getChildAt(i), text)) {
				return users.getChildAt(i).findViewById(id);
			}
		}
		return null;
	}

	private static boolean hasText(View v, String text) {
		if (v instanceof TextView) {
			// Exact match on the whole label text, so a nick that only contains the text does not
			// count.
			return text.equals(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (hasText(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private static String started(android.app.Activity from) {
		// Idles first, so work posted by the click can start its activity. Returns null when
		// nothing was started.
		idle();
		Intent next = shadowOf(from).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	private List<String> attentions(int userId) throws Exception {
		List<String> out = new ArrayList<String>();
		JSONObject o = new JSONObject(post("get_attention_list", "userId", userId, "startId", Long.MAX_VALUE));
		// Keeps only the nicks of the result array, in the order the server returns them.
		for (Fans f : Fans.parseJsonArray(o.getJSONArray("result"))) {
			out.add(f.UserNick);
		}
		return out;
	}

	/** The discover tab of the home screen that the welcome screen opens. */
	private View discoverTab() throws Exception {
		// The welcome screen loads the subjects into the local database. The test waits for the
		// top list to fill, then passes three seconds of looper time before reading the
		// home-screen intent it started.
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		waitUntil(() -> DBHelper.getInstance().getDBSubject().getTopList().size() > 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		main = Robolectric.buildActivity(MainActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
		main.findViewById(R.id.rdoTabDiscover).performClick();
		idle();
		// The discover tab's fragment is found by its tag, tab1.
		return main.getSupportFragmentManager().findFragmentByTag("tab1").getView();
	}

	private static <T extends android.app.Activity> T open(Class<T> c, Intent intent) {
		// Robolectric only records started intents, so each screen is built from the intent with
		// setup().
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	private SubjectArticleActivity subjectPage(String name) {
		return open(SubjectArticleActivity.class,
				new Intent(app, SubjectArticleActivity.class).putExtra("Subject", name));
	}

	@Test
	public void theBannerPagesThroughTheRecommendedSubjectsAndATapOpensThatSubject() throws Exception {
		View tab = discoverTab();
		ViewPager pager = (ViewPager) tab.findViewById(R.id.viewPager1);
		assertTrue(tab.findViewById(R.id.pnlHeader).isShown());
		// the nearby page, then the recommended subjects newest first (每日一笑, 霸友秀, 往期精选)
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		// After four seconds of looper time, the banner is expected to have moved on by one page
		// by itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(1, pager.getCurrentItem());

		View banner = null;
		View nearPage = null;
		// Among the laid-out pages, the 每日一笑 banner is found by its Subject tag, and the nearby
		// page by having no tag.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View img = pager.getChildAt(i).findViewById(R.id.imgBanner);
			if (img.getTag() instanceof Subject && "每日一笑".equals(((Subject) img.getTag()).Name)) {
				banner = img;
			} else if (img.getTag() == null) {
				nearPage = pager.getChildAt(i);
			}
		}
		// With no one logged in, the nearby page leads to the login screen.
		nearPage.performClick();
		assertEquals(LoginActivity.class.getName(), started(main));
		banner.performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SubjectArticleActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("每日一笑", intent.getStringExtra("Subject"));
		assertTrue(intent.getStringExtra("Banner").startsWith("http://"));
	}

	@Test
	public void theDiscoverEntriesOpenTheMenuSubjectsNearbyShopAndAppHall() throws Exception {
		// The shop and game-hall labels on the tab are expected to come from this WeiDianIntroduce
		// value.
		MobclickAgent.setConfigParams(Collections.singletonMap("WeiDianIntroduce", "1,笑神微店,0,0,1,App大厅"));
		View tab = discoverTab();
		tab.findViewById(R.id.btnUser).performClick();
		DrawerLayout menu = (DrawerLayout) main.findViewById(R.id.drawerMenu);
		// Fifty 16 ms frames, 800 ms in all, give the drawer time to settle open.
		for (int i = 0; i < 50; i++) {
			// the drawer slides as it is drawn; nothing draws in Robolectric
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			menu.computeScroll();
		}
		assertTrue(menu.isDrawerOpen(Gravity.LEFT));

		tab.findViewById(R.id.pnlBayouShow).performClick();
		Intent bayou = shadowOf(main).getNextStartedActivity();
		assertEquals(SubjectArticleActivity.class.getName(), bayou.getComponent().getClassName());
		assertEquals("霸友秀", bayou.getStringExtra("Subject"));

		tab.findViewById(R.id.pnlSubject).performClick();
		// The subject list loads in the background, so the test polls until 段子手大赛 is among the
		// Subject items of its shown lists.
		final TabSubjectActivity subjects = open(TabSubjectActivity.class, shadowOf(main).getNextStartedActivity());
		waitUntil(() -> {
			List<String> names = new ArrayList<String>();
			for (Subject x : items(subjects.getWindow().getDecorView(), Subject.class)) {
				names.add(x.Name);
			}
			return names.contains("段子手大赛");
		});

		tab.findViewById(R.id.pnlNear).performClick();
		assertEquals(LoginActivity.class.getName(), started(main));
		// After logging in, the same entry opens the nearby screen instead of the login screen.
		login("qq1", "阿一");
		tab.findViewById(R.id.pnlNear).performClick();
		assertEquals(NearUserActivity.class.getName(), started(main));

		assertEquals("笑神微店", ((TextView) tab.findViewById(R.id.labWeiDian)).getText().toString());
		tab.findViewById(R.id.pnlWeiDian).performClick();
		XBWeiDianActivity shop = open(XBWeiDianActivity.class, shadowOf(main).getNextStartedActivity());
		assertEquals("笑神微店", ((TextView) shop.findViewById(R.id.labTitle)).getText().toString());
		// The shop's WebView is checked by the last URL it was asked to load.
		assertEquals("http://shop.example/s/100000000",
				shadowOf((WebView) shop.findViewById(R.id.webView)).getLastLoadedUrl());

		assertEquals("App大厅", ((TextView) tab.findViewById(R.id.labGameList)).getText().toString());
		tab.findViewById(R.id.pnlGameList).performClick();
		assertEquals(GameListActivity.class.getName(), started(main));
	}

	@Test
	public void aSubjectPageShowsOnlyThePostsMadeIntoItNewestAndHot() throws Exception {
		int a = login("qqA", "阿甲").UserId;
		int b = login("qqB", "阿乙").UserId;
		// Of five posts, only the two passed into 每日一笑 may show. The others are in another
		// subject, in no subject, or still waiting for review.
		int hot = passedPost(a, "每日一笑", "很多人评论的笑话");
		// Thirty comments make 很多人评论的笑话 the only post the hot tab is expected to list.
		for (int i = 0; i < 30; i++) {
			post("post_comment", "articleId", hot, "userId", b, "comment", "哈哈" + i);
		}
		passedPost(b, "每日一笑", "另一个笑话");
		passedPost(a, "霸友秀", "霸气的照片");
		passedPost(a, null, "不在专题里的段子");
		post("post_article", "userId", b, "content", "还没审核的笑话", "subject", "每日一笑");

		final SubjectArticleActivity page = subjectPage("每日一笑");
		final View root = page.getWindow().getDecorView();
		waitUntil(() -> !contents(root).isEmpty());
		// The new list is newest first, so the later post leads.
		assertEquals(Arrays.asList("另一个笑话", "很多人评论的笑话"), contents(root));

		page.findViewById(R.id.rdoHot).performClick();
		waitUntil(() -> contents(root).equals(Collections.singletonList("很多人评论的笑话")));
	}

	@Test
	public void aSubjectPageShowsItsMembersAndRulesAndWritesAndSharesIntoIt() throws Exception {
		// Only 阿甲 has a post in the subject, so the member count starts at 1. 阿乙 stays logged in
		// and does the writing.
		passedPost(login("qqA", "阿甲").UserId, "每日一笑", "笑话一");
		int writer = login("qqB", "阿乙").UserId;
		SubjectArticleActivity page = subjectPage("每日一笑");
		final TextView members = (TextView) page.findViewById(R.id.labMembers);
		waitUntil(() -> "1".equals(members.getText().toString()));

		page.findViewById(R.id.pnlMembers).performClick();
		Intent memberList = shadowOf(page).getNextStartedActivity();
		assertEquals(SubjectMemberActivity.class.getName(), memberList.getComponent().getClassName());
		assertEquals("每日一笑", memberList.getStringExtra("Subject"));

		page.findViewById(R.id.imgBanner).performClick();
		SubjectDetailActivity detail = open(SubjectDetailActivity.class, shadowOf(page).getNextStartedActivity());
		final TextView rule = (TextView) detail.findViewById(R.id.labRule);
		waitUntil(() -> "文字、图片、声音均可".equals(rule.getText().toString()));
		assertEquals("入选精华奖励100金币", ((TextView) detail.findViewById(R.id.labAward)).getText().toString());

		page.findViewById(R.id.btnShare).performClick();
		idle();
		// The shared text is the subject name between # marks, followed by the subject's
		// description.
		assertEquals("#每日一笑# 每天一个笑话，笑一笑十年少", UMSocialService.getLastSharedText());

		assertTrue(page.findViewById(R.id.btnWrite).isShown());
		page.findViewById(R.id.btnWrite).performClick();
		final PostArticleActivity write = open(PostArticleActivity.class, shadowOf(page).getNextStartedActivity());
		EditText text = (EditText) write.findViewById(R.id.txtComment);
		// The write screen opens with the subject tag already in the text, and the new words are
		// appended after it.
		assertEquals("#每日一笑#", text.getText().toString());
		text.append("我写进专题的笑话");
		write.findViewById(R.id.btnSubmit).performClick();
		waitUntil(() -> write.isFinishing());
		// The new post is pending. The first of the writer's isAudit 0 posts is taken as that post
		// and passed.
		JSONObject mine = new JSONObject(post("get_my_posts", "userId", writer, "isAudit", 0));
		pass(writer, mine.getJSONArray("result").getJSONObject(0).getInt("ArticleId"));

		final SubjectArticleActivity again = subjectPage("每日一笑");
		waitUntil(() -> contents(again.getWindow().getDecorView()).size() == 2);
		assertEquals(Arrays.asList("我写进专题的笑话", "笑话一"), contents(again.getWindow().getDecorView()));
		// Passing the writer's post makes them the subject's second member.
		assertEquals("2", ((TextView) again.findViewById(R.id.labMembers)).getText().toString());

		// a subject that takes no posts offers no write button
		final SubjectArticleActivity closed = subjectPage("往期精选");
		final TextView closedMembers = (TextView) closed.findViewById(R.id.labMembers);
		waitUntil(() -> "0".equals(closedMembers.getText().toString()));
		assertFalse(closed.findViewById(R.id.btnWrite).isShown());
	}

	@Test
	public void followingASubjectMemberShowsInTheAttentionList() throws Exception {
		int a = login("qqA", "阿甲").UserId;
		passedPost(a, "每日一笑", "笑话一");
		passedPost(login("qqB", "阿乙").UserId, "每日一笑", "笑话二");
		// With the ticket cleared, the member list is viewed as a guest, so the follow button
		// leads to login.
		MyApp.setTicket(null);
		final SubjectMemberActivity guest = open(SubjectMemberActivity.class,
				new Intent(app, SubjectMemberActivity.class).putExtra("Subject", "每日一笑"));
		waitUntil(() -> nicks(guest.getWindow().getDecorView()).size() == 2);
		// the latest to join first
		assertEquals(Arrays.asList("阿乙", "阿甲"), nicks(guest.getWindow().getDecorView()));
		inRow(guest.getWindow().getDecorView(), "阿甲", R.id.btnAttention).performClick();
		assertEquals(LoginActivity.class.getName(), started(guest));

		int me = login("qqC", "阿丙").UserId;
		final SubjectMemberActivity members = open(SubjectMemberActivity.class,
				new Intent(app, SubjectMemberActivity.class).putExtra("Subject", "每日一笑"));
		final View root = members.getWindow().getDecorView();
		waitUntil(() -> nicks(root).size() == 2);
		final View follow = inRow(root, "阿甲", R.id.btnAttention);
		follow.performClick();
		// The follow button hides once the backend has accepted the follow.
		waitUntil(() -> !follow.isShown());
		assertEquals(Collections.singletonList("阿甲"), attentions(me));

		ListView list = list(root, Fans.class);
		// The row is the button's parent. An item click on it opens that user's page and carries
		// their id.
		View row = (View) follow.getParent();
		list.performItemClick(row, list.getPositionForView(row), 0);
		Intent show = shadowOf(members).getNextStartedActivity();
		assertEquals(UserShowActivity.class.getName(), show.getComponent().getClassName());
		assertEquals(a, show.getIntExtra("UserId", 0));
	}

	@Test
	public void nearbyListsThePostsAndUsersOfTheUsersCityFirstWithTheirPlace() throws Exception {
		// Two users in different cities each pass a post, and the viewer sets their city to 北京, so
		// the Beijing items are expected first.
		passedPost(userIn("北京人", "北京"), null, "北京的段子");
		passedPost(userIn("上海人", "上海"), null, "上海的段子");
		userIn("我", "北京");
		NearUserActivity near = open(NearUserActivity.class, new Intent(app, NearUserActivity.class));
		final View root = near.getWindow().getDecorView();
		waitUntil(() -> contents(root).size() == 2 && nicks(root).size() == 3);
		assertEquals(Arrays.asList("北京的段子", "上海的段子"), contents(root));
		// 小助手 is not created by this test; the list is expected to hold exactly three users, with
		// it last.
		assertEquals(Arrays.asList("北京人", "上海人", "小助手"), nicks(root));
		assertEquals("北京", ((TextView) inRow(root, "北京人", R.id.labCity)).getText().toString());
		assertEquals("上海", ((TextView) inRow(root, "上海人", R.id.labCity)).getText().toString());
	}

	@Test
	public void followingAndUnfollowingANearbyUserShowsInTheAttentionList() throws Exception {
		userIn("北京人", "北京");
		int me = userIn("我", "北京");
		NearUserActivity near = open(NearUserActivity.class, new Intent(app, NearUserActivity.class));
		// Switches the nearby screen from posts to users.
		near.findViewById(R.id.rdoUser).performClick();
		final View root = near.getWindow().getDecorView();
		// pnlAttention and pnlNotAttention are the follow and unfollow controls of the same row.
		// Each switch is waited for, because it follows the backend's reply.
		waitUntil(() -> inRow(root, "北京人", R.id.pnlAttention) != null);
		inRow(root, "北京人", R.id.pnlAttention).performClick();
		waitUntil(() -> inRow(root, "北京人", R.id.pnlNotAttention).isShown());
		assertEquals(Collections.singletonList("北京人"), attentions(me));

		inRow(root, "北京人", R.id.pnlNotAttention).performClick();
		// Unfollowing asks for confirmation before the request is sent.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		waitUntil(() -> !inRow(root, "北京人", R.id.pnlNotAttention).isShown());
		assertEquals(Collections.emptyList(), attentions(me));
	}
}
