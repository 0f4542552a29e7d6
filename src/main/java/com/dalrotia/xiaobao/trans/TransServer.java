package com.dalrotia.xiaobao.trans;

import com.dalrotia.xiaobao.MyApp;
import com.dalrotia.xiaobao.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * 通信服务器客户端
 */
public class TransServer {
	/**
	 * Both values are in milliseconds (15 * 1000 = 15 seconds) and are applied only in request();
	 * the download methods set a 10-second connect timeout, requestHeaders uses 5 seconds, and
	 * upload() keeps the client defaults.
	 */
	public static final int CONNECTION_TIMEOUT = 15 * 1000;// 连接超时时间
	public static final int SO_TIMEOUT = 15 * 1000; // 读取数据超时时间
	/**
	 * Used to encode the form body and to decode response text in request() and upload().
	 */
	public static final String CHARSET = "UTF-8";
	/**
	 * Set only by the one-argument constructor; request() and upload() build their URL from it,
	 * and the download and header methods ignore it.
	 */
	private String serverAddress;
	private static final int WRITE_BUFFER_SIZE = 4096;
	private static final int READ_BUFFER_SIZE = 4096;

	/**
	 * 设置服务器地址(host:port)
	 * 
	 * @param serverAddr
	 */
	public TransServer(String serverAddr) {
		serverAddress = serverAddr;
	}

	public TransServer() {

	}

	/**
	 * 使用接口
	 * 
	 * @param request
	 *            请求包
	 * @param listener
	 *            事件侦听器
	 */
	public void request(final RequestPacket request, final ResponseHandler listener) {

		String url = "http://" + serverAddress + request.api;
		
		HttpPost httpPost = new HttpPost(url);
		// Packs the OS version, app version and several device identifiers, separated by "/", into
		// the User-Agent of every request; upload() builds the same header.
		httpPost.setHeader("User-Agent", "Android/" + Utility.getSystemVersionName() + "/" + Utility.getVersionName()
				+ "/" + MyApp.getIMEI() + "/" + MyApp.getDeviceId_2() + "/" + MyApp.getWifiMacAddress() + "/"
				+ MyApp.getAndroidId());

		Utility.println("Request(" + Thread.currentThread().getId() + "):" + url);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// 直接使用post表单传递参数
		Iterator<String> iteKeys = request.arguments.keySet().iterator();
		// Each argument becomes a form field through toString(), so every value returned by
		// getArgument must be non-null; this loop runs before the try block, so an exception here
		// goes to the caller rather than to listener.onError.
		while (iteKeys.hasNext()) {
			String key = iteKeys.next();
			params.add(new BasicNameValuePair(key, request.getArgument(key).toString()));
			 Utility.println(key + "=" + request.getArgument(key).toString());
		}
		// A fresh client is configured per call, so these timeouts hold only for this request.
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
		HttpClient httpClient = new DefaultHttpClient(httpParams);
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, CHARSET);
			httpPost.setEntity(entity);
			// Blocks the calling thread until the response arrives or a timeout fires.
			HttpResponse response = httpClient.execute(httpPost);
			// Only status 200 counts as success; any other code, including other 2xx codes,
			// reaches the listener as a ServerException carrying the code.
			if (response.getStatusLine().getStatusCode() == 200) {
				// Reads the whole body into one string decoded as UTF-8 before handing it to the
				// listener.
				String responseHTML = EntityUtils.toString(response.getEntity(), CHARSET);

				Utility.println("Response(" + Thread.currentThread().getId() + "):" + responseHTML);

				if (listener != null)
					listener.onReceive(this, request, responseHTML);

			} else {
				Utility.println("Response(" + Thread.currentThread().getId() + "):Server error code:"
						+ response.getStatusLine().getStatusCode());
				if (listener != null)
					listener.onError(this, request, new ServerException("Server error code:"
							+ response.getStatusLine().getStatusCode()));
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			if (listener != null)
				listener.onError(this, request, e);
		} catch (Exception e) {
			// Any other failure, such as an unknown host, an I/O error or an encoding failure
			// while building the form entity, reaches the listener as the raw exception.
			e.printStackTrace();
			if (listener != null)
				listener.onError(this, request, e);
		}
	}

	/**
	 * 直接下载文件
	 * 
	 * @param url
	 * @param saveAs
	 * @param listener
	 */
	public void Download(String url, String saveAs, final ResponseHandler listener) {
		InputStream is = null;
		FileOutputStream output = null;
		try {
			// Unlike request(), this method calls listener with no null check, so callers must
			// pass a handler.
			URL connectURL = new URL(url);
			URLConnection urlConn = connectURL.openConnection();
			urlConn.setConnectTimeout(10 * 1000);
			urlConn.connect();
			is = urlConn.getInputStream();
			// Returns -1 when the server sends no Content-Length.
			int totalSize = urlConn.getContentLength();

			// The handler can veto the download once headers arrive; because the output file is
			// opened only afterwards, returning false calls onStop and leaves any existing file at
			// saveAs untouched.
			if (!listener.onContented(this, urlConn.getContentType(), totalSize, urlConn.getLastModified())) {
				listener.onStop(this, null);
				return;
			}

			int downloadedSize = 0;
			// Opened without append, so an existing file at saveAs is truncated.
			output = new FileOutputStream(new File(saveAs));

			byte data[] = new byte[1024 * 10];
			int count = 0;
			while (true) {
				int size = is.read(data);
				if (size < 0) {
					break;
				}
				// Cancellation is checked after each read and before writing, so on stop the chunk
				// just read is discarded and onStop fires instead of onReceive.
				if (listener.isStop()) {
					listener.onStop(this, null);
					return;
				}
				if (size == 0)
					continue;
				
				output.write(data, 0, size);
				downloadedSize += size;
				count++;
				// Counts are cumulative: reads of 10240, 10240 and 4520 bytes give count 1, 2, 3
				// and downloadedSize 10240, 20480, 25000.
				listener.onArriveSlice(this, totalSize, count, downloadedSize, data, size);
			}

			// With an unknown length totalSize is -1, so any fully read stream passes; onReceive
			// gets the total size as a string, not the data.
			if (!listener.isStop() && downloadedSize >= totalSize) {
				listener.onReceive(this, null, String.valueOf(totalSize));
			}

		} catch (MalformedURLException mue) {
			mue.printStackTrace();
			listener.onError(this, null, mue);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			listener.onError(this, null, ioe);
		} finally {
			// Both streams are closed whichever way the method exits; close failures are only
			// logged.
			try {
				if (is != null)
					is.close();
				if (output != null)
					output.close();
			} catch (IOException e) {

				e.printStackTrace();
			}
		}
	}

	/**
	 * 使用断点续传下载文件
	 * 
	 * @param url
	 * @param saveAs
	 * @param supperBreakpoint
	 *            是否支持断点续传
	 * @param listener
	 */
	public void Download(String url, String saveAs, boolean supperBreakpoint, final ResponseHandler listener) {
		InputStream is = null;
		FileOutputStream output = null;
		try {
			URL connectURL = new URL(url);
			URLConnection urlConn = connectURL.openConnection();
			urlConn.setConnectTimeout(10 * 1000);
			int downloadedSize = 0;
			// 判断本地是否已存在文件，支持断点续传
			File localFile = new File(saveAs);
			// Resumes only when allowed and a non-empty local file exists; its length, cast to
			// int, becomes the start offset, so offsets are meaningful only below 2^31 bytes.
			if (supperBreakpoint && localFile.exists() && localFile.length() > 0) {
				downloadedSize = (int) localFile.length();
				Utility.println("Breakpoint start index:" + downloadedSize);
				// 如果文件已存在接着下载
				urlConn.setRequestProperty("RANGE", "bytes=" + downloadedSize + "-");
			}

			urlConn.connect();
			// A server that ignores the range answers with a full body instead of 206 Partial
			// Content, so the offset resets to 0 and the file below is overwritten rather than
			// appended; non-HTTP connections keep the offset.
			if (downloadedSize > 0 && urlConn instanceof HttpURLConnection
					&& ((HttpURLConnection) urlConn).getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
				downloadedSize = 0;
			}
			is = urlConn.getInputStream();
			// A 206 response reports only the remaining length, so the offset is added back:
			// 600,000 remaining plus 400,000 on disk gives 1,000,000. An unknown length (-1)
			// yields the offset minus one.
			int totalSize = urlConn.getContentLength() + downloadedSize;

			if (!listener.onContented(this, urlConn.getContentType(), totalSize, urlConn.getLastModified())) {
				listener.onStop(this, null);
				return;
			}

			// 如果本地文件不存在创建，已存在的支持追加模式
			output = new FileOutputStream(localFile, downloadedSize > 0 ? true : false);

			byte data[] = new byte[1024 * 10];
			int count = 0;
			Utility.println("file totalSize:" + totalSize);
			while (true) {
				int size = is.read(data);
				if (size < 0) {
					break;
				}
				// Stopping keeps the partial file on disk, which lets a later call with
				// supperBreakpoint true resume from downloadedSize.
				if (listener.isStop()) {
					listener.onStop(this, null);
					Utility.println("Breakpoint at completedSize=" + downloadedSize);
					return;
				}

				if (size == 0)
					continue;
				

				output.write(data, 0, size);
				downloadedSize += size;
				count++;
				listener.onArriveSlice(this, totalSize, count, downloadedSize, data, size);
			}

			if (!listener.isStop() && downloadedSize >= totalSize) {
				listener.onReceive(this, null, String.valueOf(totalSize));
			}

		} catch (MalformedURLException mue) {
			mue.printStackTrace();
			listener.onError(this, null, mue);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			listener.onError(this, null, ioe);
		} finally {
			try {
				if (is != null)
					is.close();
				if (output != null)
					output.close();
			} catch (IOException e) {

				e.printStackTrace();
			}
		}
	}

	/**
	 * Buffers the whole response in memory with no listener or cancellation, and returns null if
	 * the URL is malformed or any I/O step fails.
	 */
	public static byte[] Download(String url) {
		InputStream is = null;
		ByteArrayOutputStream output = null;
		byte[] result = null;
		try {
			URL connectURL = new URL(url);
			URLConnection urlConn = connectURL.openConnection();
			urlConn.setConnectTimeout(10 * 1000);
			urlConn.connect();
			is = urlConn.getInputStream();
			urlConn.getContentLength();

			output = new ByteArrayOutputStream();

			byte data[] = new byte[1024 * 2];

			while (true) {
				int size = is.read(data);
				if (size < 0) {
					break;
				}
				if (size == 0)
					continue;

				output.write(data, 0, size);
			}
			result = output.toByteArray();

			output.close();
			is.close();

		} catch (MalformedURLException mue) {
			mue.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return result;
	}

	/**
	 * 下载文件的
	 * 
	 * @param url
	 * @param cacheFile
	 * @return
	 */
	public static boolean Download(String url, String cacheFile) {
		InputStream is = null;
		OutputStream output = null;
		// Becomes true only after the whole stream is written and both streams closed; any I/O
		// failure, such as a missing parent directory, leaves it false.
		boolean result = false;
		try {
			URL connectURL = new URL(url);
			URLConnection urlConn = connectURL.openConnection();
			urlConn.setConnectTimeout(10 * 1000);
			urlConn.connect();
			is = urlConn.getInputStream();
			urlConn.getContentLength();

			byte data[] = new byte[1024 * 2];
			File outputFile = new File(cacheFile);

			outputFile.createNewFile();
			// createNewFile does nothing when the file already exists, and this stream then
			// truncates it, so the old cache content is replaced.
			output = new FileOutputStream(outputFile);
			while (true) {
				int size = is.read(data);
				if (size < 0) {
					break;
				}
				if (size == 0)
					continue;

				output.write(data, 0, size);
			}

			output.close();
			is.close();
			result = true;

		} catch (MalformedURLException mue) {
			mue.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return result;
	}

	/**
	 * 通过HEAD方式请求url，返回响应头，其中包括文件大小、文件类型等
	 * 
	 * @param url
	 */
	public static Map<String, String> requestHeaders(String url) {
		URL aURL;
		HttpURLConnection con = null;
		try {
			aURL = new URL(url);
			con = (HttpURLConnection) aURL.openConnection();
			// HEAD asks for headers only, so sizes and types can be checked without fetching the
			// body.
			con.setRequestMethod("HEAD");
			con.setConnectTimeout(5 * 1000);
			// getHeaderFields opens the connection itself; no explicit connect() is needed.
			Map<String, List<String>> resHeader = con.getHeaderFields();
			if (resHeader != null && resHeader.size() > 0 ) {
				Map<String, String> map = new HashMap<String, String>();
				for (String key : resHeader.keySet()) {
					List<String> list = resHeader.get(key);
					System.out.println(key + ":" + list.toString());
					// HttpURLConnection stores the status line under a null key, which this check
					// drops; other names are lower-cased and only their first value kept, so
					// "Content-Length: [1024]" becomes content-length -> "1024".
					if (list != null && list.size() > 0 && key != null && key.length() > 0) {
						map.put(key.toLowerCase(), list.get(0));
					}
				}
				return map;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached on a malformed URL, an I/O error or an empty header map.
		return null;
	}

	/**
	 * 检测头信息中的文件长度content-length
	 * 
	 * @param url
	 * @return -1未知
	 */
	public static long requestContentLength(String url) {
		// Stays -1 when the headers are unavailable or have no content-length; a non-numeric value
		// makes parseLong throw NumberFormatException to the caller.
		long leng = -1;
		Map<String, String> map = requestHeaders(url);
		if(map!=null){
			if(map.containsKey("content-length"))
			leng = Long.parseLong(map.get("content-length"));
		}
		return leng;
	}

	/**
	 * 上传文件
	 * 
	 * @param request
	 * @param listener
	 */
	public void upload(final RequestPacket request, final ResponseHandler listener) {
		String requestUrl = "http://" + serverAddress + request.api;
		Utility.println("Request(" + Thread.currentThread().getId() + "):" + requestUrl);

		HttpClient httpClient = new DefaultHttpClient();
		HttpContext httpContext = new BasicHttpContext();
		final HttpPost httpPost = new HttpPost(requestUrl);
		httpPost.setHeader("User-Agent", "Android/" + Utility.getSystemVersionName() + "/" + Utility.getVersionName()
				+ "/" + MyApp.getIMEI() + "/" + MyApp.getDeviceId_2() + "/" + MyApp.getWifiMacAddress() + "/"
				+ MyApp.getAndroidId());

		try {
			// FileMultipartEntity calls this as the body is written; num is bytes sent so far
			// against totalSize, and the slice count is always reported as 0.
			FileMultipartEntity multipartContent = new FileMultipartEntity(new FileMultipartEntity.ProgressListener() {
				@Override
				public void transferred(long num, long totalSize) {
					if (listener != null) {
						listener.onArriveSlice(this, (int) totalSize, 0, (int) num);
						// 用户停止时中断上传
						if (listener.isStop()) {
							// Aborting makes execute throw; the isStop check in the last catch
							// then keeps a user stop from being reported as an error.
							httpPost.abort();
						}
					}
				}
			});
			Iterator<String> iteKeys = request.arguments.keySet().iterator();
			while (iteKeys.hasNext()) {
				String key = iteKeys.next();
				multipartContent.addPart(key, new StringBody(request.getArgument(key).toString(), Charset
						.forName("UTF-8".toUpperCase())));
				Utility.println(key + "=" + request.getArgument(key).toString());
			}
			// A single uploadFile takes precedence and multipleFiles is used only when it is null;
			// within each file a disk path is preferred over in-memory data.
			if (request.uploadFile != null) {
				if (request.uploadFile.getFilePath() != null) {
					Utility.println(request.uploadFile.getFormName() + "=" + request.uploadFile.getFilePath());
					multipartContent.addPart(request.uploadFile.getFormName(), new FileBody(new File(
							request.uploadFile.getFilePath()), request.uploadFile.getContentType()));
				} else if (request.uploadFile.getData() != null) {
					multipartContent.addPart(request.uploadFile.getFormName(), new ByteArrayBody(request.uploadFile.getData(),
							request.uploadFile.getContentType(), request.uploadFile.getFileName()));
				}
			} else if (request.multipleFiles != null && request.multipleFiles.size() > 0) {
				for (UploadFile file : request.multipleFiles) {
					if (file.getFilePath() != null) {
						Utility.println(file.getFormName() + "=" + file.getFilePath());
						multipartContent.addPart(file.getFormName(), new FileBody(new File(file.getFilePath()), file
								.getContentType()));
					} else if (file.getData() != null) {
						multipartContent.addPart(file.getFormName(), new ByteArrayBody(file.getData(), file.getContentType(),
								file.getFileName()));
						Utility.println(file.getFormName() + "=getData:" + file.getData().length);
					}

				}
			}

			// Must run after every part is added so the progress callback has the full body length
			// as its total.
			multipartContent.setTotalSize(multipartContent.getContentLength());
			httpPost.setEntity(multipartContent);
			HttpResponse response = httpClient.execute(httpPost, httpContext);
			if (response.getStatusLine().getStatusCode() == 200) {
				String html = EntityUtils.toString(response.getEntity(), CHARSET);
				Utility.println("Response(" + Thread.currentThread().getId() + "):" + html);

				listener.onReceive(this, request, html);

			} else {
				Utility.println("Response(" + Thread.currentThread().getId() + "):Server error code:"
						+ response.getStatusLine().getStatusCode());
				if (listener != null)
					listener.onError(this, request, new ServerException("Server error code:"
							+ response.getStatusLine().getStatusCode()));
			}

		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			if (listener != null)
				listener.onError(this, request, e);
		} catch (Exception e) {
			e.printStackTrace();
			if (listener != null && !listener.isStop())
				listener.onError(this, request, e);
		}
	}
}
