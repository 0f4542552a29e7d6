/*
 * Starts the backend Server on the port given by the backend.port system property, or 8080, with a
 * fresh temporary directory, and points the app's stored hosts at it. It then runs WelcomeActivity
 * and the MainActivity it starts in Robolectric, printing the texts each screen shows. texts and
 * titles walk a view tree recursively to collect the visible text and the listed post contents.
 */
package com.dalrotia.xiaobao;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrotia.xiaobao.entity.Article;

import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Server;

/**
 * The start (README): the replacement backend on this machine, then the app from WelcomeActivity on to
 * MainActivity in Robolectric, printing what the screens show.
 *
 * mvn -q test -Dtest=Start [-Dbackend.port=8080]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		int port = Integer.getInteger("backend.port", 8080);
		Server server = Server.start(port, Files.createTempDirectory("backend").toFile());
		// The hosts are committed before any activity is built, so the app already finds them in
		// the "xiaobao" preferences when it starts.
		RuntimeEnvironment.getApplication().getSharedPreferences("xiaobao", 0).edit()
				.putString("WebServerHost", "localhost:" + port).putString("AdServerHost", "localhost:" + port).commit();

		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		System.out.println("== " + welcome.getClass().getSimpleName() + texts(welcome.getWindow().getDecorView()));
		// The next activity's intent is read only after the main looper has advanced three
		// seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(welcome).getNextStartedActivity();

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// This polls up to 100 times. Each time it advances the looper 50 ms and also sleeps 50 ms
		// of real time, giving work on other threads real time to finish, for about five seconds
		// in all.
		for (int i = 0; i < 100 && titles(main.getWindow().getDecorView()).isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		System.out.println("== " + main.getClass().getSimpleName() + texts(main.findViewById(R.id.rdoGroup)));
		String titles = titles(main.getWindow().getDecorView());
		System.out.println(titles.isEmpty() ? "(no posts yet)" : titles);
		server.stop();
	}

	/** The texts a view shows, in order. */
	static String texts(View v) {
		// A RadioButton is a TextView, so each shown radio adds one " | label". Hidden views and
		// all their children add nothing.
		if (v instanceof TextView && v.isShown()) {
			return " | " + ((TextView) v).getText();
		}
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup && v.isShown()) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	/** The posts the shown lists hold, a line each. */
	static String titles(View v) {
		StringBuilder sb = new StringBuilder();
		// Only shown ListViews are read, through their adapters, skipping items with null Content.
		// Other view groups, including hidden ListViews, are walked child by child even when
		// hidden.
		if (v instanceof ListView && v.isShown()) {
			ListView list = (ListView) v;
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				Object item = list.getAdapter().getItem(i);
				if (item instanceof Article && ((Article) item).Content != null) {
					sb.append(((Article) item).Content).append('\n');
				}
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(titles(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}
}
