package com.dalrotia.xiaobao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioButton;

import com.dalrotia.xiaobao.entity.Article;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

	static String titles(android.view.View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof ListView && v.isShown()) {
			ListView list = (ListView) v;
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				Object item = list.getAdapter().getItem(i);
				if (item instanceof Article) {
					sb.append(((Article) item).Content).append('\n');
				}
			}
		} else if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				sb.append(titles(g.getChildAt(i)));
			}
		}
		return sb.toString();
	}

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
		System.out.println("tab: " + ((RadioButton) main.findViewById(R.id.rdoHot)).getText());
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return titles(main.getWindow().getDecorView()).contains("第一个好笑的段子");
			}
		});
	}
}
