package com.dalrotia.xiaobao;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalrotia.xiaobao.entity.UserInfo;
import com.dalrotia.xiaobao.sqlite.DBHelper;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponseHandler;
import com.dalrotia.xiaobao.trans.TransServer;
import com.dalrotia.xiaobao.util.FavoriteUtils;
import com.dalrotia.xiaobao.util.GoodUtils;
import com.dalrotia.xiaobao.util.GrabGoldUtility;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Server;

/**
 * Base of the tests: the app in Robolectric, pointed at the replacement backend on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected Server server;
	protected MyApp app;

	@Before
	public void startBackend() throws Exception {
		// the app's static caches outlive one test's application, as they would not outlive a process
		reset(MyApp.class, "ticket");
		reset(MyApp.class, "userSettings");
		reset(MyApp.class, "smilies");
		reset(DBHelper.class, "helper");
		reset(FavoriteUtils.class, "favorites");
		reset(GoodUtils.class, "goods");
		reset(GrabGoldUtility.class, "instance");
		// Port 0 takes any free port. Each test gets its own files folder, removed by the
		// TemporaryFolder rule.
		server = Server.start(0, tmp.newFolder("files"));
		app = (MyApp) RuntimeEnvironment.getApplication();
		String host = "localhost:" + server.getPort();
		// Web and ad servers both point at the one backend.
		app.getSharedPreferences("xiaobao", 0).edit().putString("WebServerHost", host)
				.putString("AdServerHost", host).commit();
	}

	@After
	public void stopBackend() {
		server.stop();
	}

	private static void reset(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Posts to the backend as the app does and returns the body. */
	protected String post(String api, Object... keyValues) {
		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/" + api;
		for (int i = 0; i < keyValues.length; i += 2) {
			// Arguments come in name, value pairs. An odd count throws on the missing value.
			request.addArgument((String) keyValues[i], keyValues[i + 1]);
		}
		return send(request, false);
	}

	/** Sends the request to the backend (as a multipart upload when upload is true) and returns the body. */
	protected static String send(RequestPacket request, boolean upload) {
		final String[] body = new String[1];
		ResponseHandler handler = new ResponseHandler() {
			@Override
			public void onError(Object source, RequestPacket request, Exception e) {
				// A failed request fails the test instead of returning null.
				throw new AssertionError(e);
			}

			@Override
			public void onReceive(Object source, RequestPacket request, String response) {
				body[0] = response;
			}
		};
		TransServer trans = new TransServer(MyApp.getWebServerHost());
		if (upload) {
			trans.upload(request, handler);
		} else {
			trans.request(request, handler);
		}
		// The body is read as soon as the call returns, so it is null unless the handler ran by
		// then.
		return body[0];
	}

	/** A user of the backend, logged in on this device. */
	protected UserInfo login(String userName, String nick) {
		UserInfo user = UserInfo.parseJson(post("login", "userName", userName, "platform", "qq", "userNick", nick));
		MyApp.setTicket(user);
		return user;
	}

	/** Runs the main looper until the condition holds (background work runs on real threads). */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		// Gives up after 10 seconds. The 20 ms sleeps let the background threads make progress
		// between looper runs.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
