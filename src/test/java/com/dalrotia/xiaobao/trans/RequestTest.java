/*
 * Tests the app's request path: call builds a RequestPacket for an api under /?json=gender/ from
 * alternating names and values, runs it through AsyncTaskRequestAPI and waits until OnPostExecute
 * has stored the ResponsePacket. The cases cover a normal body, a server error answer, a network
 * error when nothing listens on the configured host, and a file upload through TransServer whose
 * progress reports and stored result are checked against the backend.
 */
package com.dalrotia.xiaobao.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalrotia.xiaobao.AppTest;
import com.dalrotia.xiaobao.AsyncTaskRequestAPI;
import com.dalrotia.xiaobao.MyApp;
import com.dalrotia.xiaobao.OnAsyncTaskEventListener;
import com.dalrotia.xiaobao.R;
import com.dalrotia.xiaobao.entity.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The app's request path against the replacement backend.
 */
public class RequestTest extends AppTest {

	private ResponsePacket call(String api, Object... keyValues) throws Exception {
		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/" + api;
		// keyValues alternate name and value; an odd count throws ArrayIndexOutOfBoundsException,
		// and each name must be a String.
		for (int i = 0; i < keyValues.length; i += 2) {
			request.addArgument((String) keyValues[i], keyValues[i + 1]);
		}
		// A one-element array lets the anonymous listener hand back the result, which waitUntil
		// polls until it is set.
		final ResponsePacket[] result = new ResponsePacket[1];
		AsyncTaskRequestAPI task = new AsyncTaskRequestAPI(app);
		task.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				result[0] = response;
			}
		});
		task.executeExt(request);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return result[0] != null;
			}
		});
		return result[0];
	}

	@Test
	public void anAnswerComesBackAsItsBody() throws Exception {
		// A null argument value, homeUrl here, goes along without causing an error.
		ResponsePacket response = call("login", "userName", "qq1", "platform", "qq", "userNick", "阿宝", "homeUrl", null);
		assertNull(response.Error);
		assertEquals("阿宝", UserInfo.parseJson(response.ResponseHTML).UserNick);
	}

	@Test
	public void theErrorEnvelopeBecomesTheError() throws Exception {
		// The backend's error answer becomes Error with code 500 and a non-empty message instead
		// of a body.
		ResponsePacket response = call("get_article", "articleId", 424242);
		assertEquals(Integer.valueOf(500), response.Error.Code);
		assertTrue(response.Error.Message.length() > 0);
	}

	@Test
	public void aHostThatDoesNotAnswerIsANetworkError() throws Exception {
		// Port 0 gets a free port; after closing, nothing listens there, so the connection is
		// refused.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		// The host is read from the xiaobao preferences, so writing WebServerHost redirects the
		// requests that follow.
		app.getSharedPreferences("xiaobao", 0).edit().putString("WebServerHost", "localhost:" + port).commit();
		ResponsePacket response = call("get_article", "articleId", 1);
		// A network failure uses the alert string's resource id as its code and that string's text
		// as its message.
		assertEquals(Integer.valueOf(R.string.alert_NetWorkErr), response.Error.Code);
		assertEquals(app.getString(R.string.alert_NetWorkErr), response.Error.Message);
	}

	@Test
	public void anUploadSendsTheFileAndReportsProgress() throws Exception {
		UserInfo user = login("qq2", "阿图");
		File pic = tmp.newFile("p.jpg");
		FileOutputStream out = new FileOutputStream(pic);
		// The sliced total must exceed these 20000 bytes, since it also counts what the request
		// sends besides the file.
		out.write(new byte[20000]);
		out.close();

		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/post_article";
		request.addArgument("content", "一张图片的帖子");
		request.addArgument("userId", user.UserId);
		request.uploadFile = new UploadFile(pic.getPath(), "picFile", "image/jpeg");
		final long[] progress = new long[2];
		final String[] body = new String[1];
		// upload reports before it returns: the assertions right after it read the progress
		// without waiting.
		new TransServer(MyApp.getWebServerHost()).upload(request, new ResponseHandler() {
			@Override
			public void onError(Object source, RequestPacket request, Exception e) {
				// Any error fails the test at once.
				throw new AssertionError(e);
			}

			@Override
			public void onArriveSlice(Object source, int total, int index, int done) {
				// Only the latest slice is kept; at the end done must equal total.
				progress[0] = total;
				progress[1] = done;
			}

			@Override
			public void onReceive(Object source, RequestPacket request, String response) {
				// The body is the new article's id as text.
				body[0] = response;
			}
		});
		assertTrue(progress[0] > 20000);
		assertEquals(progress[0], progress[1]);

		// startId Integer.MAX_VALUE pages from the newest post, so the upload comes first.
		JSONObject mine = new JSONObject(post("get_my_posts", "userId", user.UserId, "isAudit", 0,
				"pageSize", 20, "startId", Integer.MAX_VALUE));
		JSONObject posted = mine.getJSONArray("result").getJSONObject(0);
		assertEquals(Integer.parseInt(body[0]), posted.getInt("ArticleId"));
		// Fetching the stored picture's URL shows all 20000 bytes were kept.
		assertEquals(20000, new java.net.URL(posted.getJSONObject("Pic").getString("Url")).openConnection()
				.getContentLength());
	}
}
