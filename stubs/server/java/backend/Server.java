// Stand-in for the app's backend server: plain HTTP routing of the app's API calls, form and multipart parsing, and the file store.
package backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The app's backend. Requests are POST (or GET) to "/?json=gender/&lt;name&gt;" or "/?json=&lt;adname&gt;", the plain
 * paths "/sms_charge/*.php" and "/alipay_wap/prepare_charge.php"; uploads are served back by GET /files/&lt;name&gt;
 * (and a picture scaled into a box by GET /files/&lt;base&gt;_&lt;w&gt;x&lt;h&gt;.&lt;ext&gt;).
 * Every call runs under the lock of the one {@link State}.
 */
public class Server {

	/** One API path: answers a body (String, JSONObject, JSONArray or Html) or throws Fail for the error envelope. */
	interface Api {
		Object call(Req r) throws Fail;
	}

	/** An answer the client shows as an error: {"Code":code,"Message":message}. */
	static class Fail extends Exception {
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** An HTML page answer (the payment web page). */
	static class Html {
		final String text;

		Html(String text) {
			this.text = text;
		}
	}

	/** A file part of a multipart body. */
	static class Part {
		String fileName;
		String contentType;
		byte[] data;
	}

	/** One request: its form fields (query and body), its file parts and the Host it was sent to. */
	static class Req {
		String api;
		String host;
		final Map<String, String> args = new LinkedHashMap<String, String>();
		final Map<String, Part> files = new LinkedHashMap<String, Part>();

		String str(String key) {
			return args.get(key);
		}

		/** The trimmed value, or null when absent or blank. */
		String text(String key) {
			String v = args.get(key);
			if (v == null || v.trim().length() == 0) {
				return null;
			}
			return v.trim();
		}

		long lng(String key, long def) {
			String v = text(key);
			if (v == null) {
				return def;
			}
			try {
				return Long.parseLong(v);
			} catch (NumberFormatException e) {
				try {
					return (long) Double.parseDouble(v);
				} catch (NumberFormatException e2) {
					return def;
				}
			}
		}

		int num(String key, int def) {
			long v = lng(key, def);
			if (v > Integer.MAX_VALUE) {
				return Integer.MAX_VALUE;
			}
			if (v < Integer.MIN_VALUE) {
				return Integer.MIN_VALUE;
			}
			return (int) v;
		}

		int pageSize() {
			int size = num("pageSize", State.PAGE);
			return size <= 0 ? State.PAGE : size;
		}

		Part file(String name) {
			Part p = files.get(name);
			return p == null || p.data == null || p.data.length == 0 ? null : p;
		}

		/** Absolute URL of a stored file name; values that already are URLs pass unchanged. */
		String url(String stored) {
			if (stored == null || stored.length() == 0) {
				return stored;
			}
			if (stored.startsWith("http://") || stored.startsWith("https://")) {
				return stored;
			}
			return "http://" + host + "/files/" + stored;
		}
	}

	private final HttpServer http;
	private final ExecutorService executor;
	private final State state;
	private final Map<String, Api> routes = new HashMap<String, Api>();

	private Server(HttpServer http, State state) {
		this.http = http;
		this.state = state;
		new Users(state).register(routes);
		new Articles(state).register(routes);
		new Comments(state).register(routes);
		new Messages(state).register(routes);
		new Gold(state).register(routes);
		new Media(state).register(routes);
		new Billing(state).register(routes);
		new Ads(state).register(routes);
		executor = Executors.newCachedThreadPool(task -> {
			Thread t = new Thread(task, "backend");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(executor);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts the server on the port (0 = a free port), keeping uploads and generated media in filesDir. */
	public static Server start(int port, File filesDir) {
		try {
			filesDir.mkdirs();
			State state = State.load(filesDir);
			HttpServer http = HttpServer.create(new InetSocketAddress(port), 50);
			return new Server(http, state);
		} catch (IOException e) {
			throw new IllegalStateException("cannot start the backend on port " + port, e);
		}
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public State state() {
		return state;
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	/** Arguments: port (default 8080), files dir (default a new temp dir). Prints the address and blocks. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File dir = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("backend-files").toFile();
		Server server = start(port, dir);
		System.out.println("Backend listening on http://localhost:" + server.getPort() + "/ (files in " + dir.getAbsolutePath() + ")");
		Thread.currentThread().join();
	}

	// ------------------------------------------------------------------ HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/files/")) {
				serveFile(ex, path.substring("/files/".length()));
				return;
			}
			Req r = new Req();
			r.host = ex.getRequestHeaders().getFirst("Host");
			if (r.host == null || r.host.length() == 0) {
				r.host = "localhost:" + getPort();
			}
			parseForm(ex.getRequestURI().getRawQuery(), r.args);
			if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
				byte[] body = readAll(ex.getRequestBody());
				String type = ex.getRequestHeaders().getFirst("Content-Type");
				if (type != null && type.toLowerCase().startsWith("multipart/")) {
					parseMultipart(body, type, r);
				} else {
					parseForm(new String(body, StandardCharsets.UTF_8), r.args);
				}
			}
			if (path.equals("/") || path.length() == 0) {
				r.api = r.args.get("json");
			} else {
				r.api = path;
			}
			Api api = r.api == null ? null : routes.get(r.api);
			if (api == null) {
				send(ex, 404, "text/plain; charset=UTF-8", ("no such api: " + r.api).getBytes(StandardCharsets.UTF_8));
				return;
			}
			Object out;
			try {
				synchronized (state) {
					out = api.call(r);
				}
			} catch (Fail f) {
				out = error(f.code, f.getMessage());
			} catch (RuntimeException e) {
				e.printStackTrace();
				out = error(500, "服务器内部错误");
			}
			if (out instanceof Html) {
				send(ex, 200, "text/html; charset=UTF-8", ((Html) out).text.getBytes(StandardCharsets.UTF_8));
			} else {
				String text = out == null ? "" : out.toString();
				String type = text.startsWith("{") || text.startsWith("[") ? "application/json; charset=UTF-8" : "text/plain; charset=UTF-8";
				send(ex, 200, type, text.getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			ex.close();
		}
	}

	static String error(int code, String message) {
		JSONObject o = new JSONObject();
		try {
			o.put("Code", code);
			o.put("Message", message);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return o.toString();
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if ("HEAD".equalsIgnoreCase(ex.getRequestMethod())) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/** Reads "a=1&b=2" (URL-encoded UTF-8) into args; later values replace earlier ones. */
	static void parseForm(String raw, Map<String, String> args) {
		if (raw == null || raw.length() == 0) {
			return;
		}
		for (String pair : raw.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				args.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			} catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
				args.put(key, value);
			}
		}
	}

	private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=(\"([^\"]+)\"|[^;\\s]+)");
	private static final Pattern NAME = Pattern.compile("(?i)(?:^|;)\\s*name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("(?i)(?:^|;)\\s*filename=\"([^\"]*)\"");
	private static final Pattern CHARSET = Pattern.compile("(?i)charset=\"?([^;\"\\s]+)");

	/** Splits a multipart/form-data body into string fields (args) and file parts (files). */
	static void parseMultipart(byte[] body, String contentType, Req r) {
		Matcher m = BOUNDARY.matcher(contentType);
		if (!m.find()) {
			return;
		}
		String boundary = m.group(2) != null ? m.group(2) : m.group(1);
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] crlf = { '\r', '\n' };
		byte[] headerEnd = { '\r', '\n', '\r', '\n' };
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			int lineEnd = indexOf(body, crlf, start);
			if (lineEnd < 0) {
				break;
			}
			int headersStart = lineEnd + 2;
			int headersEnd = indexOf(body, headerEnd, headersStart);
			if (headersEnd < 0) {
				break;
			}
			String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
			int dataStart = headersEnd + 4;
			int dataEnd = indexOf(body, next, dataStart);
			if (dataEnd < 0) {
				break;
			}
			String disposition = null;
			String partType = null;
			for (String line : headers.split("\r\n")) {
				int colon = line.indexOf(':');
				if (colon < 0) {
					continue;
				}
				String name = line.substring(0, colon).trim();
				if (name.equalsIgnoreCase("Content-Disposition")) {
					disposition = line.substring(colon + 1).trim();
				} else if (name.equalsIgnoreCase("Content-Type")) {
					partType = line.substring(colon + 1).trim();
				}
			}
			if (disposition != null) {
				Matcher nm = NAME.matcher(disposition);
				if (nm.find()) {
					String name = nm.group(1);
					Matcher fm = FILENAME.matcher(disposition);
					byte[] data = java.util.Arrays.copyOfRange(body, dataStart, dataEnd);
					if (fm.find()) {
						Part part = new Part();
						part.fileName = fm.group(1);
						part.contentType = partType;
						part.data = data;
						r.files.put(name, part);
					} else {
						Charset charset = StandardCharsets.UTF_8;
						if (partType != null) {
							Matcher cm = CHARSET.matcher(partType);
							if (cm.find()) {
								try {
									charset = Charset.forName(cm.group(1));
								} catch (IllegalArgumentException e) {
									charset = StandardCharsets.UTF_8;
								}
							}
						}
						r.args.put(name, new String(data, charset));
					}
				}
			}
			pos = dataEnd + 2;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	// ------------------------------------------------------------------ files

	private static final Pattern SAFE_NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]*");
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

	/** GET/HEAD /files/&lt;name&gt; with Content-Length and single-range support (206). */
	private void serveFile(HttpExchange ex, String name) throws IOException {
		File file = SAFE_NAME.matcher(name).matches() ? new File(state.filesDir, name) : null;
		if (file != null && !file.isFile()) {
			Media.thumbnail(state.filesDir, name);
		}
		if (file == null || !file.isFile()) {
			send(ex, 404, "text/plain; charset=UTF-8", "no such file".getBytes(StandardCharsets.UTF_8));
			return;
		}
		long length = file.length();
		long from = 0;
		long to = length - 1;
		int code = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null) {
			Matcher m = RANGE.matcher(range.trim());
			if (m.matches() && (m.group(1).length() > 0 || m.group(2).length() > 0)) {
				if (m.group(1).length() == 0) {
					from = Math.max(0, length - Long.parseLong(m.group(2)));
				} else {
					from = Long.parseLong(m.group(1));
					if (m.group(2).length() > 0) {
						to = Math.min(to, Long.parseLong(m.group(2)));
					}
				}
				if (from >= length || from > to) {
					ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
					ex.sendResponseHeaders(416, -1);
					return;
				}
				code = 206;
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
			}
		}
		long count = to - from + 1;
		ex.getResponseHeaders().set("Content-Type", Media.contentType(name));
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if ("HEAD".equalsIgnoreCase(ex.getRequestMethod())) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(count));
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, count == 0 ? -1 : count);
		if (count > 0) {
			try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
				in.seek(from);
				byte[] buf = new byte[8192];
				long left = count;
				while (left > 0) {
					int n = in.read(buf, 0, (int) Math.min(buf.length, left));
					if (n < 0) {
						break;
					}
					out.write(buf, 0, n);
					left -= n;
				}
			}
		}
	}
}
