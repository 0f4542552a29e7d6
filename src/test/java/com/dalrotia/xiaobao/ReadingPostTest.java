/*
 * Exercises reading posts against the test backend. Each test publishes posts through
 * ReadingTest.publish and adds users, comments and likes directly with post(). It then drives
 * MainActivity's feed, CommentListActivity and the screens they start, checking both the views and
 * what the server reports afterwards. Robolectric only records started activities, so follow() and
 * writeComment() build the next screen from the recorded intent, and receiveResult hands results
 * back. Row lookups scroll a ListView until the wanted row is among its children. Asynchronous
 * loads are awaited with waitUntil rather than a single idle.
 */
package com.dalrotia.xiaobao;

import static com.dalrotia.xiaobao.ReadingTest.channel;
import static com.dalrotia.xiaobao.ReadingTest.home;
import static com.dalrotia.xiaobao.ReadingTest.image;
import static com.dalrotia.xiaobao.ReadingTest.page;
import static com.dalrotia.xiaobao.ReadingTest.scrollTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrotia.xiaobao.entity.Comment;
import com.dalrotia.xiaobao.entity.Smilies;
import com.dalrotia.xiaobao.entity.UserInfo;
import com.dalrotia.xiaobao.media.PlayService;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Reading posts: a post with its comments, writing a comment, likes, favourites, shares, pictures,
 * GIFs, voice and web posts.
 */
public class ReadingPostTest extends AppTest {

	/**
	 * Delegates to ReadingTest's shared publisher, passing this test so that its server is used;
	 * the answer serves as the new post's ArticleId.
	 */
	private String publish(String content, Object... args) throws Exception {
		return ReadingTest.publish(this, content, args);
	}

	/** A comment on the post by a user of the backend; answers its CommentId. */
	private String comment(String articleId, int userId, String text) {
		// Goes straight to the backend, bypassing the app; the device id is derived from the user
		// id, so each user counts as a separate device.
		return post("post_comment", "articleId", articleId, "userId", userId, "deviceId", "d" + userId, "comment", text);
	}

	private int user(String name) {
		// Logs a user in on the backend only, with the name doubling as the nick, and keeps the
		// UserId; the app's own login is left unchanged.
		return UserInfo.parseJson(post("login", "userName", name, "platform", "qq", "userNick", name)).UserId;
	}

	/** The feed row (or comment row) whose text view ends with the text, scrolled into view. */
	private static View row(ListView list, int textId, String text) {
		// Tries at most getCount() scroll positions, checking the children on screen at each and
		// then scrolling one item further; a 30-row list is searched up to 30 times before the
		// AssertionError.
		for (int top = 0; top < list.getCount(); top++) {
			for (int i = 0; i < list.getChildCount(); i++) {
				TextView label = (TextView) list.getChildAt(i).findViewById(textId);
				// Matching on the end of the text finds labels that carry a prefix, such as a
				// reply shown as "@阿一 同意" or a count label ending in ")".
				if (label != null && label.getText().toString().endsWith(text)) {
					return list.getChildAt(i);
				}
			}
			scrollTo(list, top);
		}
		throw new AssertionError("no row " + text);
	}

	private static View feedRow(MainActivity main, int index, String content) {
		return row(page(main, index).listView, R.id.labContent, content);
	}

	/** Starts the screen the click started. */
	private static <T extends Activity> T follow(Activity from, Class<T> type) {
		// The check fails fast if the click started a screen of another class.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static CommentListActivity waitForComments(final CommentListActivity screen) throws Exception {
		// The list view may not exist until the post's data arrives, so both the view and its
		// adapter are polled.
		waitUntil(() -> screen.findViewById(android.R.id.list) != null
				&& ((ListView) screen.findViewById(android.R.id.list)).getAdapter() != null);
		return screen;
	}

	private CommentListActivity openPost(String articleId) throws Exception {
		// CommentListActivity takes ArticleId as an int extra, hence the parse of the string id.
		Intent intent = new Intent(app, CommentListActivity.class).putExtra("ArticleId", Integer.parseInt(articleId));
		return waitForComments(Robolectric.buildActivity(CommentListActivity.class, intent).setup().get());
	}

	private static List<String> comments(Activity screen) {
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Collects comment texts in the adapter's order, newest first, for example ["@阿一 同意",
			// "楼主好"]; Comments without a CommentId and items of other types are left out.
			if (item instanceof Comment && ((Comment) item).CommentId != null) {
				out.add(((Comment) item).Comment);
			}
		}
		return out;
	}

	private static View commentRow(Activity screen, String text) {
		return row((ListView) screen.findViewById(android.R.id.list), R.id.labComment, text);
	}

	/** Opens the menu of a comment row and clicks one of its buttons. */
	private static void commentMenu(Activity screen, String text, int button) {
		// Clicking the row body shows a popup window whose button is looked up in the
		// application's latest popup; the looper is then idled so that any dialog it opens exists.
		commentRow(screen, text).findViewById(R.id.pnlBody).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The colour at the middle of the picture an image view shows, 0 while it shows none. */
	private static int middle(View image) {
		Drawable d = ((ImageView) image).getDrawable();
		// Only a BitmapDrawable yields a pixel; any other drawable counts as 0, like no drawable
		// at all.
		Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
		return b == null ? 0 : b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	/** The colour at the middle of the sticker's picture as the server serves it, decoded as the lists decode it. */
	private static int middle(Smilies sticker) throws Exception {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decoding as RGB_565, as the lists do, makes the server's picture and the row's picture
		// give the same pixel value, so the comparison can be exact.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		try (InputStream in = new URL(sticker.Icon).openStream()) {
			Bitmap b = BitmapFactory.decodeStream(in, null, options);
			return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		}
	}

	/**
	 * Writes the text, and the sticker at that place of the panel (-1: none), in the CommentActivity the screen
	 * started and hands its result back; answers the sticker.
	 */
	private static Smilies writeComment(CommentListActivity screen, String text, int sticker) throws Exception {
		// The write button started CommentActivity for a result; it is built here from that
		// recorded intent.
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		CommentActivity write = Robolectric.buildActivity(CommentActivity.class, started.intent).setup().get();
		EditText box = (EditText) write.findViewById(R.id.txtComment);
		box.append(text);
		Smilies picked = null;
		if (sticker >= 0) {
			write.findViewById(R.id.btnSmile).performClick();
			waitUntil(() -> write.findViewById(R.id.btnFace) != null);
			// The sticker cells are siblings of the btnFace view; the index picks a cell, and its
			// tag holds the Smilies the cell shows.
			View cell = ((ViewGroup) write.findViewById(R.id.btnFace).getParent()).getChildAt(sticker);
			picked = (Smilies) cell.getTag();
			cell.performClick();
		}
		write.findViewById(R.id.btnSubmit).performClick();
		waitUntil(() -> write.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(write).getResultCode());
		// RESULT_OK is delivered to the list screen by hand, after which the wait sees the new
		// comment appear.
		shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, null);
		// The box is read after the sticker was picked, because the picked sticker's name ends up
		// in brackets in the text, for example "表情0[name]".
		waitUntil(() -> comments(screen).contains(box.getText().toString()));
		return picked;
	}

	private String countLabel(Activity screen) {
		// The first row whose count label ends in ")" is the comment count header, for example
		// "全部评论(1)".
		View first = row((ListView) screen.findViewById(android.R.id.list), R.id.labHotCommentCount, ")");
		return ((TextView) first.findViewById(R.id.labHotCommentCount)).getText().toString();
	}

	@Test
	public void aPostOpensFromTheFeedWithItsTextPictureAndComments() throws Exception {
		String id = publish("有图有真相", "picFile", image("png"));
		comment(id, user("qq1"), "沙发");
		MainActivity main = home();
		// Tapping the row body opens the post's comment screen.
		feedRow(main, 0, "有图有真相").findViewById(R.id.pnlBody).performClick();
		CommentListActivity screen = waitForComments(follow(main, CommentListActivity.class));
		assertEquals("有图有真相", ((TextView) screen.findViewById(R.id.labContent)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pnlPic).getVisibility());
		assertEquals(List.of("沙发"), comments(screen));
		assertEquals("全部评论(1)", countLabel(screen));
	}

	@Test
	public void aCommentWrittenThroughCommentActivityJoinsTheListOnceForAGuest() throws Exception {
		String id = publish("段子");
		CommentListActivity screen = openPost(id);
		screen.findViewById(R.id.btnWriteComment).performClick();
		writeComment(screen, "笑死了", -1);
		assertEquals(List.of("笑死了"), comments(screen));
		assertEquals("全部评论(1)", countLabel(screen));
		// The server's article record shows its comment count raised to 1 as well.
		assertTrue(post("get_article", "articleId", id).contains("\"Comments\":1,"));

		// a guest may comment once; then the button asks for a login
		screen.findViewById(R.id.btnWriteComment).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aStickerPickedForACommentShowsAsItsPictureInThatCommentsRow() throws Exception {
		String id = publish("段子");
		login("qq8", "阿八");
		CommentListActivity screen = openPost(id);
		Smilies[] stickers = new Smilies[2];
		// Writes two comments with stickers 0 and 1 in turn; the colour check that follows makes
		// sure the two stickers can be told apart.
		for (int i = 0; i < 2; i++) {
			screen.findViewById(R.id.btnWriteComment).performClick();
			stickers[i] = writeComment(screen, "表情" + i, i);
		}
		assertTrue(middle(stickers[0]) != middle(stickers[1]));
		for (int i = 0; i < 2; i++) {
			// The list is newest first, so comment i sits at index 1 - i: "表情1" comes first and
			// "表情0" second.
			String text = comments(screen).get(1 - i);
			assertEquals("表情" + i + "[" + stickers[i].Name + "]", text);
			int colour = middle(stickers[i]);
			// The row's sticker picture loads asynchronously and is polled until its middle pixel
			// matches the server's picture.
			waitUntil(() -> middle(commentRow(screen, text).findViewById(R.id.imgSmilies)) == colour);
		}
	}

	@Test
	public void aReplyStartsWithTheAtNameAndTellsThatUser() throws Exception {
		String id = publish("段子");
		// 阿一 exists only on the backend; the app signs in as 阿二 and replies through the comment's
		// menu.
		int first = user("阿一");
		comment(id, first, "楼主好");
		login("qq2", "阿二");
		CommentListActivity screen = openPost(id);
		commentMenu(screen, "楼主好", R.id.btnReply);
		writeComment(screen, "同意", -1);
		assertEquals(List.of("@阿一 同意", "楼主好"), comments(screen));
		// The reply reaches the first user as a message.
		assertTrue(post("get_messages_list", "userId", first).contains("@阿一 同意"));
	}

	@Test
	public void likesCountOnceAndASecondLikeOfACommentStaysDone() throws Exception {
		String id = publish("段子");
		String liked = comment(id, user("qq3"), "已赞过的评论");
		comment(id, user("qq4"), "新评论");
		// Likes one comment on the server as this device beforehand, so the app's later like of it
		// is a duplicate.
		post("comment_action", "articleId", id, "commentId", liked, "deviceId", MyApp.getDeviceId_2(), "action", "good");

		MainActivity main = home();
		Button good = (Button) feedRow(main, 0, "段子").findViewById(R.id.btnGood);
		// The feed's like button shows the new count and disables itself once the server has
		// answered.
		good.performClick();
		waitUntil(() -> "1".equals(good.getText().toString()));
		assertFalse(good.isEnabled());
		assertTrue(post("get_article", "articleId", id).contains("\"Goods\":1,"));

		CommentListActivity screen = openPost(id);
		Button fresh = (Button) commentRow(screen, "新评论").findViewById(R.id.btnGoodComment);
		fresh.performClick();
		assertEquals("1", fresh.getText().toString());
		assertFalse(fresh.isEnabled());
		Button again = (Button) commentRow(screen, "已赞过的评论").findViewById(R.id.btnGoodComment);
		again.performClick();
		// The count rises to 2 at once on click; when the server reports the earlier like, a toast
		// shows and the count goes back to 1.
		assertEquals("2", again.getText().toString());
		waitUntil(() -> "你已经赞过了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1", again.getText().toString());
		assertFalse(again.isEnabled());
		// On the server the comment keeps only the first like.
		assertTrue(post("comment_list_v2", "articleId", id).contains("\"CommentGoods\":1,"));
	}

	@Test
	public void favouritingNeedsALoginAndAddsThePostToTheFavouritesAndSharingCounts() throws Exception {
		String id = publish("值得收藏");
		MainActivity main = home();
		CheckBox favorite = (CheckBox) feedRow(main, 0, "值得收藏").findViewById(R.id.chkFavorite);
		favorite.performClick();
		// Without a login the checkbox does not stay checked, and a toast asks for a login.
		assertFalse(favorite.isChecked());
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

		int me = login("qq5", "阿五").UserId;
		favorite.performClick();
		waitUntil(() -> "收藏成功，已有1人收藏".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(post("get_favorite_list", "userId", me).contains("\"ArticleId\":" + id + ","));

		Button share = (Button) feedRow(main, 0, "值得收藏").findViewById(R.id.btnShare);
		share.performClick();
		// Sharing raises the count shown on the button and the server's share count.
		waitUntil(() -> "1".equals(share.getText().toString()));
		assertTrue(post("get_article", "articleId", id).contains("\"Shares\":1,"));
	}

	@Test
	public void aGifPlaysItsFirstFrameInTheRow() throws Exception {
		publish("动图", "picFile", image("gif"));
		MainActivity main = home();
		// After the picture channel is selected, the row is looked up on feed page 2.
		channel(main, R.id.rdoPic, 2, 1);
		View row = feedRow(main, 2, "动图");
		assertEquals(View.VISIBLE, row.findViewById(R.id.imgGif).getVisibility());
		// Tapping the picture plays the GIF in the row; the GIF view shows once the file is
		// loaded.
		row.findViewById(R.id.imgPic).performClick();
		GifImageView gif = (GifImageView) row.findViewById(R.id.gifView);
		waitUntil(() -> gif.getVisibility() == View.VISIBLE);
		// An intrinsic width of 40 shows that the decoded GIF drawable is in place.
		assertEquals(40, ((GifDrawable) gif.getDrawable()).getIntrinsicWidth());
	}

	@Test
	public void aPicturePostOpensFullScreenWithItsCounter() throws Exception {
		publish("三张图", "picFile", image("png"), "picFile2", image("png"), "picFile3", image("png"));
		MainActivity main = home();
		channel(main, R.id.rdoPic, 2, 1);
		feedRow(main, 2, "三张图").findViewById(R.id.imgPic).performClick();
		PhotoBrowerActivity photos = follow(main, PhotoBrowerActivity.class);
		TextView counter = (TextView) photos.findViewById(R.id.labTitle);
		assertEquals("1/3", counter.getText().toString());
		((ViewPager) photos.findViewById(R.id.viewPager1)).setCurrentItem(2);
		assertEquals("3/3", counter.getText().toString());
	}

	@Test
	public void aVoicePostPlaysThroughPlayService() throws Exception {
		// The voice file holds only a few bytes; they are never decoded, because the player is
		// shadowed.
		String id = publish("声音", "audioFile", "ID3 voice".getBytes());
		MainActivity main = home();
		channel(main, R.id.rdoAudio, 4, 1);
		View row = feedRow(main, 4, "声音");
		row.findViewById(R.id.btnPlay).performClick();
		// The play button starts PlayService with action "play" and the media URL instead of
		// playing in the screen.
		Intent play = shadowOf(app).getNextStartedService();
		assertEquals("play", play.getAction());
		String url = play.getStringExtra("MediaUrl");
		// The shadowed MediaPlayer needs information for that data source, here 5000 ms, before it
		// can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(5000, 0));
		Robolectric.buildService(PlayService.class, play).create().startCommand(0, 1);
		waitUntil(() -> row.findViewById(R.id.btnPause).getVisibility() == View.VISIBLE);
		// Playing counts one hit on the server.
		waitUntil(() -> post("get_article", "articleId", id).contains("\"Hits\":1,"));

		row.findViewById(R.id.pnlBody).performClick();
		CommentListActivity screen = waitForComments(follow(main, CommentListActivity.class));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btnPlay).getVisibility());
	}

	@Test
	public void aWebPostOpensItsPageInTheBrowserAndFromANotificationGoesHome() throws Exception {
		String page = "http://" + MyApp.getWebServerHost() + "/files/long.html";
		String id = publish("长图文", "wapUrl", page, "picFile", image("png"), "picFile2", image("png"));
		MainActivity main = home();
		View row = feedRow(main, 0, "长图文");
		// A web post's row tells how many pictures it holds, here the two uploaded.
		assertEquals("共2张图，点击查看", ((TextView) row.findViewById(R.id.labLengthy)).getText().toString());
		row.findViewById(R.id.pnlBody).performClick();
		ArticleBrowerActivity web = follow(main, ArticleBrowerActivity.class);
		// Opening the row loads the post's wapUrl in the browser screen's WebView.
		assertEquals(page, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());

		Intent notified = new Intent(app, ArticleBrowerActivity.class).putExtra("ArticleId", Integer.parseInt(id))
				.putExtra("FromNotify", true);
		// Opened from a notification, the screen is given only the id, so the URL is awaited; its
		// back button then starts MainActivity.
		web = Robolectric.buildActivity(ArticleBrowerActivity.class, notified).setup().get();
		WebView view = (WebView) web.findViewById(R.id.webView);
		waitUntil(() -> page.equals(shadowOf(view).getLastLoadedUrl()));
		web.findViewById(R.id.btnBack).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aReaderReportsACommentAndAModeratorWarnsDeletesAndMutes() throws Exception {
		String id = publish("段子");
		int writer = user("qq6");
		comment(id, writer, "不友善的评论");
		comment(id, writer, "第二条");
		login("qq7", "读者");
		CommentListActivity screen = openPost(id);
		commentMenu(screen, "不友善的评论", R.id.btnReportComment);
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.pnlItems)).getChildAt(1).performClick();
		waitUntil(() -> "举报成功".equals(ShadowToast.getTextOfLatestToast()));

		// At level 20 the backend user gets moderator tools: the same report button now opens a
		// dialog whose OK sends the writer a warning message.
		server.state().setLevel(user("版主"), 20);
		login("版主", "版主");
		screen = openPost(id);
		commentMenu(screen, "不友善的评论", R.id.btnReportComment);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		waitUntil(() -> post("get_messages_list", "userId", writer).contains("警告"));

		commentMenu(screen, "不友善的评论", R.id.btnDelete);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		// A separate variable holds the screen for the lambda, because screen itself is
		// reassigned.
		CommentListActivity shown = screen;
		waitUntil(() -> comments(shown).equals(List.of("第二条")));

		commentMenu(screen, "第二条", R.id.btnShutup);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		waitUntil(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
		// Once the writer is muted, the server's answer to a new comment by them mentions the
		// mute.
		assertTrue(comment(id, writer, "还想说").contains("禁言"));
	}
}
