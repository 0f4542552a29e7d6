// Stand-in for the norvatra native-ad SDK: no ad server, so online parameters come from the local store and downloads start nothing.
package com.norvatra;

import android.content.Context;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PhoneUtil {

	/** Download urls by ad name. */
	static Map<String, String> adUrls = new HashMap<String, String>();

	private final Context context;

	private PhoneUtil(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/** Holds no state but the context, so each call gets its own. */
	public static PhoneUtil getInstance(Context context) {
		return new PhoneUtil(context);
	}

	public String buildDeviceParams() {
		return "os=android&os_version=" + Build.VERSION.SDK_INT + "&model=" + encode(Build.MODEL)
				+ "&brand=" + encode(Build.BRAND);
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/** Parses a JSON array of objects into maps of their fields (values as strings). */
	public static ArrayList<HashMap> parseJson(String json) throws JSONException {
		JSONArray array = new JSONArray(json);
		ArrayList<HashMap> list = new ArrayList<HashMap>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			HashMap<String, String> item = new HashMap<String, String>();
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				item.put(key, obj.isNull(key) ? null : obj.get(key).toString());
			}
			list.add(item);
		}
		return list;
	}

	/** Nothing to download from: the stand-in starts no download. */
	public void download(String adName, AdType type) {
	}

	public String getOnlineParam(String key, String def) {
		return NetworkUtil2.getLocalParams(context, key, def);
	}

	public void getOnlineParam(String key, GetOnlineParamsListener listener, String def) {
		listener.onParamsReturn(NetworkUtil2.getLocalParams(context, key, def));
	}

	public void init(InitStatusListener listener) {
	}

	public void init() {
	}
}
