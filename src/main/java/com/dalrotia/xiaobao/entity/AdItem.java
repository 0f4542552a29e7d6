package com.dalrotia.xiaobao.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ad from the ad server. Platform is null for the server's own ads; only those report show
 * and hit actions.
 */
public class AdItem extends BaseEntity implements Serializable {

	public String AdId;
	public String Name;
	public String Icon;
	/**
	 * 横幅图片
	 */
	public String Banner;
	public String Intro;
	public String Url;
	/**
	 * 应用包名
	 */
	public String Package;
	public String Platform;
	/**
	 * true: Url is an APK to download; false: Url is opened.
	 */
	public boolean IsApp = false;
	/**
	 * 安装包大小(字节)
	 */
	public long Size = 0;
	/**
	 * 奖励金币; 0 or less shows the default reward.
	 */
	public Integer Score = 0;

	public static AdItem parseJson(String json) {
		AdItem resu = null;
		if (json != null) {
			try {
				resu = parseJson(new JSONObject(json));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return resu;
	}

	public static AdItem parseJson(JSONObject obj) {
		if (obj == null) {
			return null;
		}
		// A non-null object always gives an item, even if none of the keys are present.
		AdItem resu = new AdItem();
		try {
			// isNull is true for a missing key and for JSON null alike; such fields keep their
			// defaults.
			if (!obj.isNull("AdId")) {
				resu.AdId = obj.getString("AdId");
			}
			if (!obj.isNull("Name")) {
				resu.Name = obj.getString("Name");
			}
			if (!obj.isNull("Icon")) {
				resu.Icon = obj.getString("Icon");
			}
			if (!obj.isNull("Banner")) {
				resu.Banner = obj.getString("Banner");
			}
			if (!obj.isNull("Intro")) {
				resu.Intro = obj.getString("Intro");
			}
			if (!obj.isNull("Url")) {
				resu.Url = obj.getString("Url");
			}
			if (!obj.isNull("Package")) {
				resu.Package = obj.getString("Package");
			}
			if (!obj.isNull("Platform")) {
				resu.Platform = obj.getString("Platform");
			}
			if (!obj.isNull("IsApp")) {
				// Read as text so that a JSON string and a bare number or boolean go through the
				// same parse.
				resu.IsApp = parseBoolean(obj.get("IsApp").toString());
			}
			if (!obj.isNull("Size")) {
				resu.Size = parseLong(obj.get("Size").toString());
			}
			if (!obj.isNull("Score")) {
				resu.Score = parseInt(obj.get("Score").toString());
			}
		} catch (JSONException exp) {
			exp.printStackTrace();
		}
		return resu;
	}

	/**
	 * A null or malformed string gives null, not an empty list.
	 */
	public static ArrayList<AdItem> parseJsonArray(String json) {
		ArrayList<AdItem> resu = null;
		if (json != null) {
			try {
				resu = parseJsonArray(new JSONArray(json));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return resu;
	}

	/**
	 * Elements that are not JSON objects are dropped.
	 */
	public static ArrayList<AdItem> parseJsonArray(JSONArray array) {
		if (array == null) {
			return null;
		}
		ArrayList<AdItem> resu = new ArrayList<AdItem>();
		for (int i = 0; i < array.length(); ++i) {
			AdItem item = null;
			try {
				// getJSONObject throws for a JSON null or non-object element, leaving item null.
				item = parseJson(array.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (item != null) {
				resu.add(item);
			}
		}
		return resu;
	}
}
