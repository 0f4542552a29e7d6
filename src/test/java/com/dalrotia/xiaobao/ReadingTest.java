/*
 * Tests MainActivity's home feed, run in Robolectric against the backend that AppTest provides.
 * Each test first publishes posts as an editor account and passes them at once, so they are
 * already on the server when the activity loads. The test then builds MainActivity and reads each
 * channel page of the view pager through its list adapter. The helpers find a page by its pager
 * tag, pick a channel by clicking its radio button and waiting for an exact count, scroll or pull
 * the list with synthetic layout passes and touches, and treat a hidden refresh button as the sign
 * that more posts are loading.
 */
package com.dalrotia.xiaobao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalrotia.xiaobao.Fragment.ArticlePageFragment;
import com.dalrotia.xiaobao.entity.Article;
import com.dalrotia.xiaobao.entity.Subject;
import com.dalrotia.xiaobao.entity.UserInfo;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.UploadFile;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Reading posts: the home feed by channel.
 */
public class ReadingTest extends AppTest {

	/** The editor who publishes the posts. */
	static int editor(AppTest test) {
		// The level is set on the server's state directly rather than through the app; publish
		// calls this for each post and uses the returned id both to post and to pass.
		int editor = UserInfo.parseJson(test.post("login", "userName", "editor", "platform", "qq", "userNick", "编辑")).UserId;
		test.server.state().setLevel(editor, 10);
		return editor;
	}

	/** A post by the editor, passed at once: argument and value pairs, a byte[] value being a file. */
	static String publish(AppTest test, String content, Object... args) throws Exception {
		int editor = editor(test);
		RequestPacket request = new RequestPacket();
		// The endpoint depends only on whether the string "audioFile" appears anywhere in args. So
		// publish(x, "audioFile", bytes) goes to post_audio, while a picFile post goes to
		// post_article.
		request.api = "/?json=gender/" + (Arrays.asList(args).contains("audioFile") ? "post_audio" : "post_article");
		request.addArgument("userId", editor);
		request.addArgument("content", content);
		request.multipleFiles = new ArrayList<UploadFile>();
		// The args are read as key and value pairs, so their count must be even, or args[i + 1]
		// runs past the end.
		for (int i = 0; i < args.length; i += 2) {
			if (args[i + 1] instanceof byte[]) {
				byte[] data = (byte[]) args[i + 1];
				// The extension comes from the first byte only. A 'G' gives .gif and 0x89, the
				// first byte of a PNG signature, gives .png. Anything else gives .mp3; for
				// example, "ID3 voice" starts with 'I' and is named audioFile.mp3. An empty array
				// fails at data[0].
				String name = args[i] + (data[0] == 'G' ? ".gif" : data[0] == (byte) 0x89 ? ".png" : ".mp3");
				// The part name is the argument key, and the file name is that key plus the
				// guessed extension.
				request.multipleFiles.add(new UploadFile(data, name, (String) args[i], "application/octet-stream"));
			} else {
				request.addArgument((String) args[i], args[i + 1]);
			}
		}
		String id = send(request, true);
		// Passing the post right after sending it is what lets the channel lists in the tests show
		// it.
		test.post("manager_article", "articleId", id, "userId", editor, "action", "pass");
		return id;
	}

	private String publish(String content, Object... args) throws Exception {
		return publish(this, content, args);
	}

	static byte[] image(String format) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank 40 by 30 RGB image is encoded by ImageIO. With "png", the bytes start with 0x89,
		// so publish names the file picFile.png.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), format, out);
		return out.toByteArray();
	}

	static MainActivity home() throws Exception {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// setup() returns before the feed arrives, so this waits until page 0 exists and its list
		// has an adapter.
		waitUntil(() -> page(main, 0) != null && page(main, 0).listView.getAdapter() != null);
		return main;
	}

	static ArticlePageFragment page(MainActivity main, int index) {
		// Pages are found by the tag format that FragmentPagerAdapter uses, "android:switcher:"
		// plus the pager id and the position. The result is null until the pager has created that
		// page.
		Fragment home = main.getSupportFragmentManager().findFragmentByTag("tab0");
		return (ArticlePageFragment) home.getChildFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.viewPager1 + ":" + index);
	}

	/** The contents of the posts the page lists. */
	static List<String> shown(ArticlePageFragment page) {
		List<String> out = new ArrayList<String>();
		ListView list = page.listView;
		// A list with no adapter yields an empty result. Items flagged IsAd or IsWX are skipped,
		// so the result holds only the content of posts.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Article && !((Article) item).IsAd && !((Article) item).IsWX) {
				out.add(((Article) item).Content);
			}
		}
		return out;
	}

	/** Picks a channel and waits until its page lists n posts. */
	static List<String> channel(MainActivity main, int radio, final int index, final int n) throws Exception {
		main.findViewById(radio).performClick();
		// The wait is for exactly n posts, not at least n, so the assertions see a finished page.
		waitUntil(() -> page(main, index) != null && shown(page(main, index)).size() == n);
		return shown(page(main, index));
	}

	/** Scrolls the row to the top of the list and lays the list out at once. */
	static void scrollTo(ListView list, int row) {
		list.setSelection(row);
		// setSelection alone waits for the next layout pass. Measuring and laying the list out at
		// its current size makes the selected row the first visible one before the caller checks
		// the refresh button.
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
	}

	/** Scrolls the list down row by row; true when that started loading the next page. */
	private static boolean scrollLoadsMore(MainActivity main, ListView list) {
		for (int i = 0; i < list.getCount(); i++) {
			scrollTo(list, i);
			// The first row whose scroll hides btnRefresh ends the walk with true. If no row hides
			// it, the result is false.
			if (main.findViewById(R.id.btnRefresh).getVisibility() != View.VISIBLE) {
				return true;
			}
		}
		return false;
	}

	/** Pulls the list down past its header and lets go. */
	private static void pull(View list) {
		long t = SystemClock.uptimeMillis();
		// Every event shares the time t. The finger goes down at y 10, then moves in twenty steps
		// of 30 pixels, and is lifted at y 600.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int y = 30; y <= 600; y += 30) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 600, 0));
	}

	@Test
	public void eachChannelListsItsPostsInTheOrderOfItsEndpoint() throws Exception {
		// Five posts, published oldest first. Only 被赞的段子 is liked by device d1, and only 精选段子 is
		// tagged 精选.
		publish("老段子");
		String liked = publish("被赞的段子");
		String tagged = publish("精选段子");
		publish("图片帖", "picFile", image("png"));
		publish("声音帖", "audioFile", "ID3 voice".getBytes());
		post("article_action_v2", "articleId", liked, "deviceId", "d1", "action", "good");
		post("set_article_tag", "articleId", tagged, "userId", editor(this), "tag", "精选");

		MainActivity main = home();
		// The hot page puts the liked post first, then the rest newest first. The essence page
		// shows only the tagged post. The text page shows the three text posts newest first,
		// without the picture or audio post.
		assertEquals(Arrays.asList("被赞的段子", "声音帖", "图片帖", "精选段子", "老段子"), shown(page(main, 0)));
		assertEquals(Arrays.asList("精选段子"), channel(main, R.id.rdoEssence, 1, 1));
		assertEquals(Arrays.asList("图片帖"), channel(main, R.id.rdoPic, 2, 1));
		assertEquals(Arrays.asList("精选段子", "被赞的段子", "老段子"), channel(main, R.id.rdoText, 3, 3));
		assertEquals(Arrays.asList("声音帖"), channel(main, R.id.rdoAudio, 4, 1));
	}

	@Test
	public void refreshAddsOnlyTheNewPostsOrSaysThereAreNone() throws Exception {
		String liked = publish("热门");
		publish("第二条");
		post("article_action_v2", "articleId", liked, "deviceId", "d1", "action", "good");
		MainActivity main = home();
		// This post is published after the feed has loaded, so the page holds only the two earlier
		// posts.
		publish("刚发的");
		// the hot list is not in time order: what is newer than its newest post is new
		pull(page(main, 0).getView().findViewById(R.id.main_refresh_list));
		// Two posts were listed before the pull, so a third means the refresh has arrived.
		waitUntil(() -> shown(page(main, 0)).size() > 2);
		assertEquals(Arrays.asList("刚发的", "热门", "第二条"), shown(page(main, 0)));
		TextView tip = (TextView) page(main, 0).getView().findViewById(R.id.labRefreshOk);
		assertEquals("为你更新了1条内容", tip.getText().toString());

		// The text channel already lists all three posts, so its refresh finds none, and the count
		// stays at 3.
		channel(main, R.id.rdoText, 3, 3);
		main.findViewById(R.id.btnRefresh).performClick();
		TextView none = (TextView) page(main, 3).getView().findViewById(R.id.labRefreshOk);
		waitUntil(() -> "暂无新内容".equals(none.getText().toString()));
		assertEquals(3, shown(page(main, 3)).size());
	}

	@Test
	public void pagingLoadsTheNextPageAndStopsAtTheLast() throws Exception {
		for (int i = 0; i < 25; i++) {
			publish("段子" + i);
		}
		MainActivity main = home();
		// The first page holds 20 of the 25 posts.
		channel(main, R.id.rdoText, 3, 20);
		ListView list = page(main, 3).listView;
		assertTrue(scrollLoadsMore(main, list));
		waitUntil(() -> shown(page(main, 3)).size() == 25);
		// Newest first, so 段子0, published first, ends the second page at index 24.
		assertEquals("段子0", shown(page(main, 3)).get(24));
		// This scroll asks for a third page that the server has no posts for. Once btnRefresh is
		// visible again, scrolling no longer starts a load.
		assertTrue(scrollLoadsMore(main, list));
		waitUntil(() -> main.findViewById(R.id.btnRefresh).getVisibility() == View.VISIBLE);
		assertFalse(scrollLoadsMore(main, list));
		assertEquals(25, shown(page(main, 3)).size());
	}

	@Test
	public void tenNewPostsShowATipThatRefreshesTheChannel() throws Exception {
		publish("旧的");
		MainActivity main = home();
		for (int i = 0; i < 10; i++) {
			publish("新的" + i);
		}
		// The tip is the view next to the pager in its parent, at child index 1.
		TextView tip = (TextView) ((ViewGroup) main.findViewById(R.id.viewPager1).getParent()).getChildAt(1);
		// Advancing the main looper by eight seconds runs the work the activity has scheduled in
		// that time, such as a check for new posts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		waitUntil(() -> tip.getVisibility() == View.VISIBLE);
		assertEquals("有新内容，点击刷新", tip.getText().toString());
		tip.performClick();
		waitUntil(() -> shown(page(main, 0)).size() == 10);
		// 新的9, the last post published, comes first after the tip is tapped.
		assertEquals("新的9", shown(page(main, 0)).get(0));
		assertEquals(View.GONE, tip.getVisibility());
	}

	@Test
	public void theChannelAndReadingPositionAreKeptForTheNextVisit() throws Exception {
		for (int i = 0; i < 8; i++) {
			publish("段子" + i);
		}
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		channel(first.get(), R.id.rdoText, 3, 8);
		ListView list = page(first.get(), 3).listView;
		// The posts are listed newest first, so the row at headers plus 3 is 段子4, after 段子7, 段子6
		// and 段子5.
		list.setSelection(list.getHeaderViewsCount() + 3);
		shadowOf(Looper.getMainLooper()).idle();
		// The first activity is taken through pause, stop and destroy before a new one is built.
		// The new one can only restore what the app stored.
		first.pause().stop().destroy();

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(() -> page(main, 3) != null && shown(page(main, 3)).size() > 0);
		assertEquals("段子4", shown(page(main, 3)).get(0));
		assertTrue(((RadioButton) main.findViewById(R.id.rdoText)).isChecked());
	}

	/** The list of the home page at index, once it lists subjects. */
	private static ListView subjectList(MainActivity main, int index) throws Exception {
		Fragment home = main.getSupportFragmentManager().findFragmentByTag("tab0");
		// The one-element array lets the lambda hand the found list out to the method.
		ListView[] list = new ListView[1];
		waitUntil(() -> {
			Fragment page = home.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager1 + ":" + index);
			// Subject pages are found by the same pager tag as post pages, but their list is
			// android.R.id.list and is null until the page has a view.
			list[0] = page == null || page.getView() == null ? null : (ListView) page.getView().findViewById(android.R.id.list);
			return list[0] != null && list[0].getAdapter() != null && !names(list[0]).isEmpty();
		});
		return list[0];
	}

	private static List<String> names(ListView list) {
		List<String> out = new ArrayList<String>();
		// getItemAtPosition counts header rows too. Only Subject items are named, so headers and
		// other rows are skipped.
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof Subject) {
				out.add(((Subject) list.getItemAtPosition(i)).Name);
			}
		}
		return out;
	}

	@Test
	public void theStripEndsWithTheSubjectPagesAndTheChannelsStillLoadAfterThem() throws Exception {
		publish("段子");
		MainActivity main = home();
		// Start.texts writes " | " before the text of each shown TextView. So the empty first
		// segment comes from a shown TextView with no text, followed by the radio labels in strip
		// order.
		assertEquals(" | 最热 | 精华 | 图片 | 段子 | 声音 | 霸友秀 | 专题活动", Start.texts(main.findViewById(R.id.rdoGroup)));
		main.findViewById(R.id.rdoBayouShow).performClick();
		// The 霸友秀 page is pager position 5, and the 专题活动 page is position 6.
		assertEquals(Arrays.asList("每日一笑", "霸友秀", "往期精选"), names(subjectList(main, 5)));
		main.findViewById(R.id.rdoSubjectRecommend).performClick();
		ListView open = subjectList(main, 6);
		assertEquals(Arrays.asList("段子手大赛", "每日一笑", "霸友秀"), names(open));

		// Position getHeaderViewsCount() is the first subject row, 段子手大赛.
		open.performItemClick(null, open.getHeaderViewsCount(), 0);
		Intent subject = shadowOf(main).getNextStartedActivity();
		assertEquals(SubjectArticleActivity.class.getName(), subject.getComponent().getClassName());
		assertEquals("段子手大赛", subject.getStringExtra("Subject"));

		// Visiting the subject pages leaves the text channel, at position 3, still loading its one
		// post.
		assertEquals(Arrays.asList("段子"), channel(main, R.id.rdoText, 3, 1));
	}
}
