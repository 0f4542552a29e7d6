/*
 * Runs account tasks end to end against a local backend. Each test signs in, acts on real screens,
 * and checks both the screen state and what the server returns through post. Conditions that
 * settle later are awaited with waitUntil. The tests under "jobs" each follow one user task; those
 * under "rules" check that a login persists and that a cancelled sign-in changes nothing.
 */
package com.dalrotia.xiaobao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrotia.xiaobao.entity.Article;
import com.dalrotia.xiaobao.entity.Comment;
import com.dalrotia.xiaobao.entity.UserInfo;
import com.dalrotia.xiaobao.util.FavoriteUtils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.socialize.controller.UMSocialService;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.State;

public class AccountTest extends AppTest {

	/** Signs in through LoginActivity's QQ button as the account the sign-in service will pick (null: cancel). */
	private LoginActivity signIn(String uid, String nick) {
		if (uid != null) {
			UMSocialService.setNextSignIn(uid, nick, "http://qzapp.example.com/" + uid + ".png");
		}
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btnLoginByQQ).performClick();
		// Runs the main-looper tasks the click queued, so the sign-in callback has been handled
		// before the screen is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return login;
	}

	private static void waitFinished(final Activity activity) throws Exception {
		// The login screen finishes once it has set its result.
		waitUntil(() -> activity.isFinishing());
	}

	/** The process restarts: MyApp's static ticket is gone, SharedPreferences stay. */
	private static void restart() throws Exception {
		// The field is private static, so reflection is needed; nulling it drops only the
		// in-memory copy, and tests then read MyApp.getTicket to see what comes back.
		Field f = MyApp.class.getDeclaredField("ticket");
		f.setAccessible(true);
		f.set(null, null);
	}

	private JSONObject userInfo(UserInfo user) throws Exception {
		// The server is queried by user name and platform, so the check covers the identity the
		// client sent, not just its id.
		return new JSONObject(post("get_user_info", "userName", user.UserName, "platform", user.Platform));
	}

	/** An editor of the backend (not logged in on the device). */
	private int editor() {
		// Logs in on the backend directly, then raises the level in server state so that its
		// manager_article calls are accepted.
		int editor = UserInfo.parseJson(post("login", "userName", "editor", "platform", "qq")).UserId;
		server.state().setLevel(editor, State.EDITOR_LEVEL);
		return editor;
	}

	/** A post by the user, passed by an editor. */
	private int passedPost(int userId, String content) {
		String id = post("post_article", "userId", userId, "content", content);
		post("manager_article", "articleId", id, "userId", editor(), "action", "pass");
		return Integer.parseInt(id);
	}

	/** The rows a screen's pull-to-refresh list shows, as their text (Comment for comments, else Content). */
	private static List<String> rows(View root) {
		PullToRefreshListView refresh = (PullToRefreshListView) root.findViewById(R.id.main_refresh_list);
		ListView list = refresh.getRefreshableView();
		List<String> out = new ArrayList<String>();
		// Header and footer rows are skipped. With 1 header, 3 items and 1 footer, getCount is 5
		// and i runs from 1 to 3. A list that is not shown reads as no rows.
		for (int i = list.getHeaderViewsCount(); refresh.isShown() && i < list.getCount() - list.getFooterViewsCount(); i++) {
			Object item = list.getItemAtPosition(i);
			// Any other row type gives null, which fails comparisons with expected text.
			out.add(item instanceof Comment ? ((Comment) item).Comment : item instanceof Article ? ((Article) item).Content : null);
		}
		return out;
	}

	private static void waitRows(final View root, final String... expected) throws Exception {
		// Order and count must match exactly; with no expected values, it waits for an empty list.
		waitUntil(() -> rows(root).equals(Arrays.asList(expected)));
	}

	// ---------------------------------------------------------------- jobs

	@Test
	public void loggingInWithQQCreatesTheUserAndReturnsItsTicket() throws Exception {
		LoginActivity login = signIn("qq-openid-7", "小七");
		waitFinished(login);

		ShadowActivity shadow = shadowOf(login);
		// The result must be OK and carry the user, and the app's ticket must now hold the same
		// user id.
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		UserInfo user = (UserInfo) shadow.getResultIntent().getSerializableExtra("UserInfo");
		assertEquals(user.UserId, MyApp.getTicket().UserId);
		JSONObject onServer = userInfo(user);
		assertEquals((int) user.UserId, onServer.getInt("UserId"));
		assertEquals("小七", onServer.getString("UserNick"));
		assertEquals("http://qzapp.example.com/qq-openid-7.png", onServer.getString("UserIcon"));
	}

	@Test
	public void editingTheProfileSavesNickGenderCityAndAnUploadedAvatar() throws Exception {
		UserInfo me = login("qq-edit", "原名");
		final UserEditActivity edit = Robolectric.buildActivity(UserEditActivity.class).setup().get();
		((EditText) edit.findViewById(R.id.txtNick)).setText("新名字");
		edit.findViewById(R.id.chkWoman).performClick();

		// the city: province, then city, in SelectAreaActivity
		edit.findViewById(R.id.btnCity).performClick();
		// The area picker was started for a result; the test builds it from that intent and passes
		// its result back with receiveResult, as the system would.
		Intent pickArea = shadowOf(edit).getNextStartedActivityForResult().intent;
		final SelectAreaActivity area = Robolectric.buildActivity(SelectAreaActivity.class, pickArea).setup().get();
		pickRow(area, "浙江省");
		pickRow(area, "杭州市");
		assertTrue(area.isFinishing());
		shadowOf(edit).receiveResult(pickArea, shadowOf(area).getResultCode(), shadowOf(area).getResultIntent());
		assertEquals("浙江省 杭州市", ((TextView) edit.findViewById(R.id.labCity)).getText().toString());

		// the avatar: a picture file from the gallery, cropped
		File picture = tmp.newFile("me.png");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap red = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		red.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		edit.findViewById(R.id.btnIcon).performClick();
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The gallery answers with a file Uri, and the screen must then start the crop with that
		// same Uri.
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(Uri.fromFile(picture), crop.getData());
		// The crop returns a 240x240 bitmap in the "data" extra.
		Bitmap cropped = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(picture.getPath()), 240, 240, true);
		shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));

		edit.findViewById(R.id.btnSave).performClick();
		// Saving is complete once the ticket shows the new nick.
		waitUntil(() -> "新名字".equals(MyApp.getTicket().UserNick));
		JSONObject onServer = userInfo(me);
		assertEquals("新名字", onServer.getString("UserNick"));
		assertEquals("woman", onServer.getString("Gender"));
		assertEquals("浙江省 杭州市", onServer.getString("City"));
		String icon = onServer.getString("UserIcon");
		// The avatar must be uploaded under the test server's files path, and the ticket must hold
		// the same URL.
		assertTrue(icon, icon.startsWith("http://localhost:" + server.getPort() + "/files/"));
		assertEquals(icon, MyApp.getTicket().UserIcon);

		// the red picture comes back from the server's URL when the screen opens again
		UserEditActivity again = Robolectric.buildActivity(UserEditActivity.class).setup().get();
		final ImageView shown = (ImageView) again.findViewById(R.id.imgIcon);
		// This passes once the image view shows a bitmap whose centre pixel is strongly red (red
		// above 200, green below 60), a loose bound rather than exact red.
		waitUntil(() -> {
			Bitmap b = ((BitmapDrawable) shown.getDrawable()).getBitmap();
			int pixel = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
			return Color.red(pixel) > 200 && Color.green(pixel) < 60;
		});
	}

	/**
	 * Waits for the list to load, then clicks the row whose Area name matches, using the position
	 * as the id; a missing name fails with an AssertionError naming it.
	 */
	private static void pickRow(final SelectAreaActivity area, final String name) throws Exception {
		final ListView list = (ListView) area.findViewById(R.id.ListView01);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(((com.dalrotia.xiaobao.entity.Area) list.getAdapter().getItem(i)).Name)) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError(name + " is not listed");
	}

	@Test
	public void myPostsShowAPostUnderWaitingUntilItPassesThenUnderPassed() throws Exception {
		int me = login("qq-poster", "投稿人").UserId;
		// Posted straight to the backend with no audit yet, so it belongs under the waiting
		// filter.
		String id = post("post_article", "userId", me, "content", "等审核的段子");
		UserPostListActivity posts = Robolectric.buildActivity(UserPostListActivity.class).setup().get();
		View root = posts.getWindow().getDecorView();
		posts.findViewById(R.id.rdoWait).performClick();
		waitPost(posts, "等审核的段子", R.id.labAuditing);

		// After the editor passes it, the post moves to the passed filter with its pass icon, and
		// the waiting filter shows only the empty panel.
		post("manager_article", "articleId", id, "userId", editor(), "action", "pass");
		posts.findViewById(R.id.rdoPass).performClick();
		waitPost(posts, "等审核的段子", R.id.imgIsPass);
		posts.findViewById(R.id.rdoWait).performClick();
		waitRows(root);
		assertTrue(posts.findViewById(R.id.pnlEmpty).isShown());
	}

	/** The list shows just this post, its first row with the given audit badge. */
	private static void waitPost(final UserPostListActivity posts, final String content, final int badge) throws Exception {
		waitUntil(() -> rows(posts.getWindow().getDecorView()).equals(Arrays.asList(content))
				&& firstRow(posts).findViewById(badge).getVisibility() == View.VISIBLE);
	}

	private static View firstRow(Activity activity) {
		ListView list = ((PullToRefreshListView) activity.findViewById(R.id.main_refresh_list)).getRefreshableView();
		// Builds a fresh view for the first item after the headers, so the badge visibility
		// reflects how the adapter binds that item.
		return list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
	}

	@Test
	public void deletingARefusedPostRemovesIt() throws Exception {
		int me = login("qq-refused", "被拒的人").UserId;
		String id = post("post_article", "userId", me, "content", "没通过的段子");
		// Three "bad" audit votes from different device ids; after them the refused filter lists
		// the post.
		for (int i = 0; i < 3; i++) {
			post("audit_article_v2", "articleId", id, "deviceId", "device" + i, "action", "bad");
		}
		UserPostListActivity posts = Robolectric.buildActivity(UserPostListActivity.class).setup().get();
		View root = posts.getWindow().getDecorView();
		posts.findViewById(R.id.rdoRefuse).performClick();
		waitPost(posts, "没通过的段子", R.id.labNoAudit);
		// Deleting needs the confirm dialog. Afterwards the list is empty and the server counts no
		// posts for isAudit 2.
		firstRow(posts).findViewById(R.id.btnDelete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		waitRows(root);
		assertEquals(0, new JSONObject(post("get_my_posts", "userId", me, "isAudit", 2)).getInt("count"));
	}

	@Test
	public void myCommentsAndFavouritesListWhatIDidNewestFirst() throws Exception {
		int author = login("qq-author", "作者").UserId;
		int first = passedPost(author, "第一篇");
		int second = passedPost(author, "第二篇");
		int me = login("qq-reader", "读者").UserId;
		// Comments go to the first post and then the second, and favourites in the opposite order.
		// Newest-first therefore gives "后评的, 先评的" for comments and "第一篇, 第二篇" for favourites, not
		// the posting order.
		post("post_comment", "articleId", first, "userId", me, "deviceId", "d", "comment", "先评的");
		post("post_comment", "articleId", second, "userId", me, "deviceId", "d", "comment", "后评的");
		post("article_action_v2", "articleId", second, "userId", me, "deviceId", "d", "action", "favorite");
		post("article_action_v2", "articleId", first, "userId", me, "deviceId", "d", "action", "favorite");

		CommentAndFavoriteActivity activity = Robolectric.buildActivity(CommentAndFavoriteActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The comments page is fragment 0 and the favourites page is fragment 1.
		List<Fragment> pages = activity.getSupportFragmentManager().getFragments();
		waitRows(pages.get(0).getView(), "后评的", "先评的");
		activity.findViewById(R.id.rdoFavorite).performClick();
		waitRows(pages.get(1).getView(), "第一篇", "第二篇");
	}

	@Test
	public void loggingOutClearsTheTicketSoTheMenuAsksForALogin() throws Exception {
		login("qq-leaver", "要走的人");
		TabMoreActivity more = Robolectric.buildActivity(TabMoreActivity.class).setup().get();
		// Logging out needs the confirm dialog.
		more.findViewById(R.id.btnLogout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(more.isFinishing());
		assertNull(MyApp.getTicket());
		assertEquals("已退出登录", ShadowToast.getTextOfLatestToast());
		// The ticket is still null after a restart, so logging out cleared the stored copy too,
		// and the menu hides the logout button.
		restart();
		assertNull(MyApp.getTicket());
		more = Robolectric.buildActivity(TabMoreActivity.class).setup().get();
		assertEquals(View.GONE, more.findViewById(R.id.btnLogout).getVisibility());

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Opening the posts menu while logged out leads to LoginActivity.
		main.findViewById(R.id.btnMenuPosts).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	// ---------------------------------------------------------------- rules

	@Test
	public void theSameAccountGivesTheSameUserWhoseTicketSurvivesARestartWithItsFavourites() throws Exception {
		LoginActivity login = signIn("qq-openid-9", "小九");
		waitFinished(login);
		int userId = MyApp.getTicket().UserId;
		// The favourite is recorded on the server only, not through the device.
		int article = passedPost(userId, "我收藏的");
		post("article_action_v2", "articleId", article, "userId", userId, "deviceId", "d", "action", "favorite");

		restart();
		assertEquals(userId, (int) MyApp.getTicket().UserId);
		assertEquals("小九", MyApp.getTicket().UserNick);

		// After logging out in memory the favourite is not known. Signing in again with the same
		// account must give the same user id, and the favourite must come back.
		MyApp.setTicket(null);
		assertFalse(FavoriteUtils.isArticleFavorite(article));
		login = signIn("qq-openid-9", "小九");
		waitFinished(login);
		assertEquals(userId, (int) MyApp.getTicket().UserId);
		waitUntil(() -> FavoriteUtils.isArticleFavorite(article));
	}

	@Test
	public void aCancelledSignInLeavesTheAppLoggedOut() throws Exception {
		LoginActivity login = signIn(null, null);
		// A cancelled sign-in leaves the screen open with the button enabled again, and no ticket
		// is stored.
		assertFalse(login.isFinishing());
		assertTrue(login.findViewById(R.id.btnLoginByQQ).isEnabled());
		assertNull(MyApp.getTicket());
	}
}
