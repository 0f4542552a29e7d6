/*
 * Checks the start of the app. A user logs in, the app's ticket is set to null, the user's level
 * is raised, and the user publishes and passes a post. WelcomeActivity must then start
 * MainActivity within three seconds of looper time. MainActivity must eventually list the post's
 * content, found by Start.titles in its window.
 */
package com.dalrotia.xiaobao;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

	@Test
	public void welcomeLeadsToTheHomeTabWithThePostsTheServerHolds() throws Exception {
		int user = login("qq9", "阿九").UserId;
		MyApp.setTicket(null);
		server.state().setLevel(user, 10);
		String id = post("post_article", "userId", user, "content", "第一个好笑的段子");
		post("manager_article", "articleId", id, "userId", user, "action", "pass");
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Start.titles(main.getWindow().getDecorView()).contains("第一个好笑的段子");
			}
		});
	}
}
