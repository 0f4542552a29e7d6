/*
 * Drives the audit screens against the local backend. Posts are created through the same HTTP API
 * the app uses, and votes from other devices are seeded. Then the reader queue
 * (AuditArticleActivity) or the editor zone (AuditArticleEditorActivity) is opened and clicked
 * through in Robolectric. Each test checks the result by asking the backend again, through the
 * category lists or the author's own posts, not only by reading the screen. Helpers share the
 * lazily created author id. Most steps wait with waitUntil, because the screens load on real
 * background threads before their results reach the main looper.
 */
package com.dalrotia.xiaobao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dalrotia.xiaobao.entity.Article;
import com.dalrotia.xiaobao.entity.Comment;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.UploadFile;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class AuditTest extends AppTest {

	/**
	 * Id of the posting user. It is zero until author() first logs that user in, and JUnit makes a
	 * fresh test instance for each test method.
	 */
	private int author;

	/**
	 * Logs the author in once to get an id, then clears the ticket. Posts are then made by passing
	 * that id, and the device is left free for whichever reviewer or editor the test logs in, or
	 * for no one.
	 */
	private int author() {
		if (author == 0) {
			author = login("qqA", "作者").UserId;
			MyApp.setTicket(null);
		}
		return author;
	}

	/**
	 * Returns the server's raw response body, which the tests use as the new article's id for
	 * later votes and comments.
	 */
	private String postText(String content) {
		return post("post_article", "userId", author(), "content", content);
	}

	/** A pending picture post (a PNG header is all the server reads of the file). */
	private String postPic(String content) {
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R', 0, 0, 0, 8, 0, 0, 0, 8 };
		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/post_article";
		request.addArgument("userId", author());
		request.addArgument("content", content);
		// The file goes under the form field picFile. send(..., true) turns the request into a
		// multipart upload, so content and userId travel as form parts beside it.
		request.uploadFile = new UploadFile(png, "a.png", "picFile", "image/png");
		return send(request, true);
	}

	/** Votes by other devices, so the screen's vote is the one that meets the rule. */
	private void votes(String id, String action, int n) {
		// Each vote comes from a distinct device id, so none repeats another. Seeding MARGIN - 1
		// votes leaves the screen's single click as the vote that reaches MARGIN.
		for (int i = 0; i < n; i++) {
			post("audit_article_v2", "articleId", id, "deviceId", "other" + i, "action", action);
		}
	}

	private String list(int categoryId) {
		// Ids of 30 and above are read from the hot-list API and lower ones from the new-list API.
		// The result holds one Content per line, so an empty string means the category has no
		// posts.
		String api = categoryId >= 30 ? "category_article_list_hot_v2" : "category_article_list_new_v2";
		StringBuilder sb = new StringBuilder();
		for (Article a : Article.parseJsonArray(post(api, "categoryId", categoryId, "afterDate", 0))) {
			sb.append(a.Content).append('\n');
		}
		return sb.toString();
	}

	private AuditArticleActivity queue() throws Exception {
		// setup() takes the activity through create, start and resume. The queue then loads on a
		// background thread, so the test waits until the waiting panel is gone.
		final AuditArticleActivity act = Robolectric.buildActivity(AuditArticleActivity.class).setup().get();
		waitUntil(() -> act.findViewById(R.id.pnlWaiting).getVisibility() == View.GONE);
		// One more idle runs the UI work posted after the panel hides, so the body is filled
		// before callers read it.
		shadowOf(Looper.getMainLooper()).idle();
		return act;
	}

	private static String shown(AuditArticleActivity act) {
		// An empty string stands for "no post shown", whether the body has no content label or the
		// empty panel is up.
		TextView content = (TextView) act.findViewById(R.id.pnlBody).findViewById(R.id.labContent);
		return content == null || act.findViewById(R.id.pnlEmpty).isShown() ? "" : content.getText().toString();
	}

	/** A button of the vote bar (the post's own header has a like button of the same id). */
	private static View bar(AuditArticleActivity act, int id) {
		return act.findViewById(R.id.pnlAuditBar).findViewById(id);
	}

	/** Clicks a vote and lets its animation run to the callback that brings up the next post. */
	private void vote(final AuditArticleActivity act, View button) throws Exception {
		// The click first shows the animation view. Two seconds of looper time then let the
		// animation finish and its callback ask for the next post, and that load is waited out
		// too.
		button.performClick();
		waitUntil(() -> act.findViewById(R.id.imgAnim).isShown());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitUntil(() -> !act.findViewById(R.id.pnlWaiting).isShown());
	}

	@Test
	public void aPostComesUpInTheQueueFromThePostMenuAndGoodVotesByTheRulePassIt() throws Exception {
		// The post already has MARGIN - 1 good votes from elsewhere, so the reviewer's one click
		// decides it.
		String id = postText("审稿的第一个段子");
		votes(id, "good", MARGIN - 1);
		login("qq1", "审稿人");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The add button opens a dialog whose audit entry starts the queue. Robolectric only
		// records the started intent, so the test builds the activity from it by hand.
		main.findViewById(R.id.imgAdd).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnAddAudit).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(AuditArticleActivity.class.getName(), intent.getComponent().getClassName());

		final AuditArticleActivity act = Robolectric.buildActivity(AuditArticleActivity.class, intent).setup().get();
		waitUntil(() -> shown(act).contains("审稿的第一个段子"));
		// Checked before the vote, so the later assertion shows that the vote itself is what
		// passed the post.
		assertFalse(list(MyApp.CATEGORY_TEXT).contains("审稿的第一个段子"));
		vote(act, bar(act, R.id.btnGood));
		assertTrue(list(MyApp.CATEGORY_TEXT).contains("审稿的第一个段子"));
	}

	@Test
	public void thePropsDropDownOpensAndAPropIsAGoodVote() throws Exception {
		String id = postText("道具投票的段子");
		votes(id, "good", MARGIN - 1);
		AuditArticleActivity act = queue();
		View handle = act.findViewById(R.id.btnSpecial);
		long t = SystemClock.uptimeMillis();
		// A down event and an up event 50 ms later at the same point make a tap on the drop-down
		// handle. Two seconds of looper time then let the drop-down open.
		handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		View good20 = act.findViewById(R.id.good20);
		assertTrue(good20.isShown());
		// Picking the good20 prop counts as the deciding good vote, as the text-list check after
		// it shows.
		vote(act, good20);
		assertTrue(list(MyApp.CATEGORY_TEXT).contains("道具投票的段子"));
	}

	@Test
	public void badVotesAndReportsByTheRuleKeepPostsOut() throws Exception {
		// Both posts start one bad vote short of the margin, and the queue is expected to show
		// them in the order they were posted.
		votes(postText("不好笑的段子"), "bad", MARGIN - 1);
		votes(postText("该举报的段子"), "bad", MARGIN - 1);
		AuditArticleActivity act = queue();
		assertEquals("不好笑的段子", shown(act));
		vote(act, bar(act, R.id.btnBad));
		assertEquals("该举报的段子", shown(act));
		// The report goes through a list dialog, and its second item is chosen. After the
		// animation, neither post may be in the text list.
		bar(act, R.id.btnReport).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitUntil(() -> act.findViewById(R.id.imgAnim).isShown());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(list(MyApp.CATEGORY_TEXT).isEmpty());
		// isAudit 2 selects the author's posts in the state that both a reported post and an
		// editor-refused post reach in these tests.
		assertTrue(post("get_my_posts", "userId", author, "isAudit", 2).contains("该举报的段子"));
	}

	@Test
	public void aVotedPostDoesNotComeUpAgainAndAnEmptyQueueSaysSo() throws Exception {
		// No votes are seeded here, so a single vote decides neither post. The test only checks
		// that a post this device has voted on is skipped.
		postText("先投的段子");
		postText("后投的段子");
		login("qq1", "审稿人");
		AuditArticleActivity act = queue();
		assertEquals("先投的段子", shown(act));
		vote(act, bar(act, R.id.btnGood));
		assertEquals("后投的段子", shown(act));
		// Finishing the activity and opening a new queue makes it load again from the backend. If
		// the first post came back, voted posts would not be filtered out.
		act.finish();

		act = queue();
		assertEquals("后投的段子", shown(act));
		vote(act, bar(act, R.id.btnBad));
		assertTrue(act.findViewById(R.id.pnlEmpty).isShown());
		assertEquals(app.getString(R.string.audit_article_empty), ((TextView) act.findViewById(R.id.labEmpty)).getText());
		// A third, fresh queue also shows nothing, this time from its first load rather than after
		// a vote.
		assertEquals("", shown(queue()));
	}

	/**
	 * Joins the text of every TextView under v, one per line, depth first. Views of other kinds
	 * add nothing.
	 */
	private static String texts(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText() + "\n";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			sb.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}

	@Test
	public void aReplyWrittenFromThePostsCommentsShowsWhenCommentActivityReturns() throws Exception {
		String id = postText("有评论的段子");
		post("post_comment", "articleId", id, "deviceId", "other", "comment", "第一条评论");
		final AuditArticleActivity act = queue();
		final ListView comments = (ListView) act.findViewById(R.id.pnlBody).findViewById(android.R.id.list);
		waitUntil(() -> texts(comments).contains("第一条评论"));
		// Takes the last laid-out row whose body panel is tagged with a Comment. This skips rows,
		// such as the post header, that carry no such tag.
		View row = null;
		for (int i = 0; i < comments.getChildCount(); i++) {
			View body = comments.getChildAt(i).findViewById(R.id.pnlBody);
			row = body != null && body.getTag() instanceof Comment ? body : row;
		}
		row.performClick();
		// Clicking a comment opens a popup window, and its reply button starts CommentActivity.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btnReply).performClick();
		Intent reply = shadowOf(act).getNextStartedActivity();
		assertEquals(CommentActivity.class.getName(), reply.getComponent().getClassName());
		// The reply is posted directly to the backend. Feeding RESULT_OK back then makes the
		// screen reload its comments, and the new text appearing shows that the reload happened.
		post("post_comment", "articleId", id, "deviceId", "other", "comment", "回复的评论");
		shadowOf(act).receiveResult(reply, Activity.RESULT_OK, null);
		waitUntil(() -> texts(comments).contains("回复的评论"));
	}

	// ------------------------------------------------------------------ editors

	private AuditArticleEditorActivity zone(int level) throws Exception {
		// The editor logs in to get an id and is raised to the given level in the backend state.
		// The editor then logs in again, so the ticket is fetched after the level change.
		int editor = login("qqE", "编辑").UserId;
		server.state().setLevel(editor, level);
		login("qqE", "编辑");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The audit button sits on the more tab, which must be selected and idled before the
		// button can be clicked.
		main.findViewById(R.id.rdoTabMore).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.btnAudit).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		final AuditArticleEditorActivity act = Robolectric.buildActivity(AuditArticleEditorActivity.class, intent).setup().get();
		waitUntil(() -> !act.findViewById(R.id.pnlWaiting).isShown());
		return act;
	}

	/**
	 * Lists the Content of each Article in the adapter, one per line, and skips other item types.
	 * Returns an empty string when the list is hidden.
	 */
	private static String rows(AuditArticleEditorActivity act) {
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = ((PullToRefreshListView) act.findViewById(R.id.main_refresh_list)).getRefreshableView();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; list.isShown() && i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof Article) {
				sb.append(((Article) list.getAdapter().getItem(i)).Content).append('\n');
			}
		}
		return sb.toString();
	}

	/** The button of the row that shows the post. */
	private static View button(AuditArticleEditorActivity act, String content, int id) {
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = ((PullToRefreshListView) act.findViewById(R.id.main_refresh_list)).getRefreshableView();
		for (int i = 0; i < list.getChildCount(); i++) {
			View b = list.getChildAt(i).findViewById(id);
			if (b != null && content.equals(((Article) b.getTag()).Content)) {
				return b;
			}
		}
		throw new AssertionError("no row for " + content);
	}

	private static void refresh(final AuditArticleEditorActivity act) throws Exception {
		act.findViewById(R.id.btnRefresh).performClick();
		waitUntil(() -> !act.findViewById(R.id.pnlWaiting).isShown());
	}

	@Test
	public void anEditorOpensTheAuditZoneFromTheMoreTabAndFiltersByKind() throws Exception {
		// The zone is expected to list the picture post before the text post that was posted
		// before it.
		postText("文字稿");
		postPic("图片稿");
		final AuditArticleEditorActivity act = zone(10);
		assertEquals("审稿专区", ((TextView) act.findViewById(R.id.tvTitle)).getText());
		assertEquals("图片稿\n文字稿\n", rows(act));
		// The kind filters reload in the background, so the rows are polled until only the
		// matching kind is left.
		act.findViewById(R.id.rdoPic).performClick();
		waitUntil(() -> rows(act).equals("图片稿\n"));
		act.findViewById(R.id.rdoText).performClick();
		waitUntil(() -> rows(act).equals("文字稿\n"));
	}

	@Test
	public void passAndRefuseMovePostsOutOfTheZone() throws Exception {
		// One post has no votes and the other is one bad vote short, so the editor's actions
		// decide both.
		postText("编辑通过的稿");
		votes(postText("编辑否掉的稿"), "bad", MARGIN - 1);
		AuditArticleEditorActivity act = zone(11);
		button(act, "编辑通过的稿", R.id.btnPublish).performClick();
		// Picks the first item of the publish dialog. At level 11 this is expected to put the post
		// into the text list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		button(act, "编辑否掉的稿", R.id.btnBad).performClick();
		// Both results are polled on the backend, because each click sends its request in the
		// background.
		waitUntil(() -> list(MyApp.CATEGORY_TEXT).contains("编辑通过的稿")
				&& post("get_my_posts", "userId", author, "isAudit", 2).contains("编辑否掉的稿"));
		refresh(act);
		// After a refresh, neither post is left and the empty panel shows.
		assertEquals("", rows(act));
		assertTrue(act.findViewById(R.id.pnlEmpty).isShown());
	}

	@Test
	public void tagAndTopPutPostsIntoTheEssenceList() throws Exception {
		postText("置顶的稿");
		postPic("打标签的图");
		// At level 20, the second publish item (tag) and the first (top) are each expected to put
		// a post into the essence list.
		AuditArticleEditorActivity act = zone(20);
		button(act, "打标签的图", R.id.btnPublish).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitUntil(() -> list(MyApp.CATEGORY_ESSENCE).contains("打标签的图"));
		// The tagged picture also stays in its own picture category list.
		assertTrue(list(MyApp.CATEGORY_PIC).contains("打标签的图"));
		refresh(act);
		// The refresh leaves only the text post, which has not been handled yet.
		assertEquals("置顶的稿\n", rows(act));
		button(act, "置顶的稿", R.id.btnPublish).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitUntil(() -> list(MyApp.CATEGORY_ESSENCE).contains("置顶的稿"));
	}

	@Test
	public void deleteRemovesThePost() throws Exception {
		postText("要删的稿");
		final AuditArticleEditorActivity act = zone(11);
		button(act, "要删的稿", R.id.btnDelete).performClick();
		// Delete asks for confirmation in a dialog, and its OK button sends the request.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		waitUntil(() -> rows(act).isEmpty());
		// A count of 0 among the author's isAudit 0 posts shows that the deleted post is no longer
		// held as pending.
		assertTrue(post("get_my_posts", "userId", author, "isAudit", 0).contains("\"count\":0"));
	}

	/**
	 * The margin is read from the backend state, so seeding MARGIN - 1 votes stays one vote short
	 * whatever that value is.
	 */
	private static final int MARGIN = backend.State.AUDIT_MARGIN;
}
