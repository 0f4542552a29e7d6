package com.dalrotia.xiaobao.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Downloads an advertised app through the system DownloadManager, titled with the app name (AdReceiver
 * opens the installer when it is done), and remembers which ad it came from, by app name and by
 * package name, so that the install and activation can be reported for that ad.
 */
public class AppDownloader {

	/**
	 * The prefixes let the lookups by name and by package share one preferences file without
	 * clashing.
	 */
	private static final String PREFS_NAME = "download_history";
	private static final String KEY_NAME = "name:";
	private static final String KEY_PACKAGE = "package:";

	private Context context;
	private String url;
	private String name;
	private String adId;
	private String packageName;

	/**
	 * icon is not used: the download shows in the DownloadManager's notification.
	 */
	public AppDownloader(Context context, String url, String name, String icon, String adId, String packageName) {
		this.context = context;
		this.url = url;
		this.name = name;
		this.adId = adId;
		this.packageName = packageName;
	}

	/**
	 * Records the history, then asks the DownloadManager to fetch the APK as &lt;name&gt;.apk into
	 * the public download folder.
	 */
	public void download() {
		Utility.println("AppDownloader.download:" + name + "," + url);
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		if (name != null && adId != null) {
			// A later download under the same name overwrites the earlier AdId.
			editor.putString(KEY_NAME + name, adId);
		}
		if (packageName != null && packageName.length() > 0 && adId != null) {
			// Stored as [AdId, name], the order getDownloadHistoryPlus reads back.
			JSONArray value = new JSONArray();
			value.put(adId);
			value.put(name);
			editor.putString(KEY_PACKAGE + packageName, value.toString());
		}
		// commit writes at once, so the history is saved before the download is queued.
		editor.commit();

		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setTitle(name);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name + ".apk");
		((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
	}

	/**
	 * The AdId of the app last downloaded under this name, or null.
	 */
	public static String getDownloadHistory(Context context, String name) {
		if (name == null) {
			return null;
		}
		// Null when nothing was downloaded under this name.
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_NAME + name, null);
	}

	/**
	 * {AdId, app name} of the app last downloaded with this package name, or null.
	 */
	public static String[] getDownloadHistoryPlus(Context context, String packageName) {
		if (packageName == null) {
			return null;
		}
		String value = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_PACKAGE + packageName, null);
		if (value == null) {
			return null;
		}
		try {
			JSONArray array = new JSONArray(value);
			// getString(0) throws when the AdId is missing, which gives null. The name uses
			// optString, so an entry without it still returns the AdId.
			return new String[] { array.getString(0), array.optString(1, null) };
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
