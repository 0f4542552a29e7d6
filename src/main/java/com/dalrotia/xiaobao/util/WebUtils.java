/*
 * Static HTTP helpers built on URLConnection, covering a HEAD request for response headers, a
 * content length taken from those headers, and downloads into memory or into a file. Failures are
 * not thrown. Each method prints the stack trace through Utility and returns a sentinel instead:
 * null, -1 or false. requestContentLength depends on requestHeaders lower-casing header names, so
 * it can look up "content-length" whatever case the server used.
 */
package com.dalrotia.xiaobao.util;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebUtils {

	/**
	 * Sends a HEAD request and returns one value per header, or null if the response is not 200 or
	 * any error occurs. Only the connect phase has the 3-second limit.
	 */
	public static Map<String, String> requestHeaders(String urlpath) {
		HttpURLConnection connection;
		try {
			connection = (HttpURLConnection) new URL(urlpath).openConnection();
			connection.setRequestMethod("HEAD");
			connection.setConnectTimeout(3000);
			// Asking for the header fields is what actually sends the request. getResponseCode
			// then reads the status from the same response.
			Map<String, List<String>> tmp = connection.getHeaderFields();
			Map<String, String> headers = null;
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				if (tmp != null && tmp.size() > 0) {
					headers = new HashMap<String, String>();
					for (String key : tmp.keySet()) {
						List<String> vals = tmp.get(key);
						// The null key is the status line. Only the first value of a repeated
						// header is kept.
						if (vals.size() > 0 && key != null) {
							headers.put(key.toLowerCase(), vals.get(0));
						}
					}
				}
			}
			return headers;
		} catch (MalformedURLException e) {
			Utility.printStackTrace(e);
		} catch (SocketTimeoutException e){
			Utility.printStackTrace(e);
		} catch (IOException e) {
			Utility.printStackTrace(e);
		}
		return null;
	}

	/**
	 * Downloads the content of the url into memory.
	 * 
	 * @param imgurl
	 * @return the downloaded bytes, or null on error
	 */
	public static byte[] Download(String imgurl) {
		byte[] content = null;
		InputStream instream = null;
		
		// Stores the whole body in memory, so a large resource needs a matching amount of heap.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		boolean isError = false;
		try {
			URLConnection connection = new URL(imgurl).openConnection();
			connection.setConnectTimeout(3000);
			connection.connect();
			instream = connection.getInputStream();
			connection.getContentLength();
			int readcount = 0;
			byte[] data = new byte[5120];
			// Reads 5120-byte chunks until read returns -1. A 12000-byte body takes reads of 5120,
			// 5120 and 1760 bytes.
			while ((readcount = instream.read(data)) >= 0) {
				if (readcount != 0)
					baos.write(data, 0, readcount);
			}
			instream.close();
		} catch (Exception ex) {
			Utility.printStackTrace(ex);
			// The flag makes the method return null, so partial content read before a failure is
			// discarded.
			isError = true;
		} finally {
			try {
				baos.close();
			} catch (IOException e) {
				Utility.printStackTrace(e);
			}
		}

		if (baos != null && !isError)
			content = baos.toByteArray();
		return content;
	}

	public static long requestContentLength(String urlpath) {
		long leng = -1;
		Map<String, String> headers = requestHeaders(urlpath);
		if (headers != null && headers.containsKey("content-length")) {
			// Yields -1 when the request fails or the header is absent. A value that is not a
			// number throws NumberFormatException to the caller.
			leng = Long.parseLong(headers.get("content-length"));
		}
		return leng;
	}

	/**
	 * Downloads the content of the url into a file.
	 * 
	 * @param url
	 * @param file
	 *            destination path
	 * @return true on success
	 */
	public static boolean Download(String url, String file) {
		InputStream instream = null;
		OutputStream outstream = null;
		try {
			URLConnection connection = new URL(url).openConnection();
			// A larger file gets a longer connect timeout than the in-memory download: 10 s
			// instead of 3 s.
			connection.setConnectTimeout(10000);
			connection.connect();
			instream = connection.getInputStream();
			int readcount = 0;
			byte[] data = new byte[5120];
			File imgfile = new File(file);
			imgfile.createNewFile();
			// FileOutputStream truncates an existing file, so a previous download at the same path
			// is overwritten. If an error comes later, the partly written file stays on disk.
			outstream = new FileOutputStream(imgfile);
			while ((readcount = instream.read(data)) >= 0) {
				if (readcount != 0)
					outstream.write(data, 0, readcount);
			}
			outstream.close();
			instream.close();

		} catch (MalformedURLException e) {
			Utility.printStackTrace(e);
			return false;
		} catch (IOException e) {
			Utility.printStackTrace(e);
			return false;
		} finally {

			if (outstream != null)
				try {
					outstream.close();
				} catch (Exception e) {
					Utility.printStackTrace(e);
				}

		}
		return true;
	}

}
