/*
 * Holds one named setting with its owner id, value and intro text, and converts it to and from
 * JSON. The string overloads parse the text and delegate to the object overloads. Absent or null
 * keys leave fields null, and JSON errors are printed rather than thrown.
 */
package com.dalrotia.xiaobao.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Setting extends BaseEntity implements Serializable {

	/**
	 * All fields are boxed and have no defaults, so a parsed Setting can hold null in any of them.
	 */
	public Integer SettingId;
	public Integer UserId ;
	public String SettingName;
	public String SettingValue;
	public String SettingIntro;

	public static Setting parseJson(String json) {
		Setting resu = null;
		if (json != null) {
			JSONObject obj;
			try {
				obj = new JSONObject(json);
				resu = parseJson(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return resu;
	}

	public static Setting parseJson(JSONObject obj) {
		if (obj == null) {
			return null;
		}
		Setting resu = new Setting();
		// A key of the wrong type, such as text in SettingId, stops parsing there and returns the
		// Setting with only the earlier fields set.
		try {
			if (!obj.isNull("SettingId")) {
				resu.SettingId = obj.getInt("SettingId");
			}
			if (!obj.isNull("UserId")) {
				resu.UserId = obj.getInt("UserId");
			}
			if (!obj.isNull("SettingName")) {
				resu.SettingName = obj.getString("SettingName");
			}
			if (!obj.isNull("SettingValue")) {
				resu.SettingValue = obj.getString("SettingValue");
			}
			if (!obj.isNull("SettingIntro")) {
				resu.SettingIntro = obj.getString("SettingIntro");
			}
		} catch (JSONException exp) {
			exp.printStackTrace();
		}
		return resu;
	}

	/**
	 * Text that isn't a JSON array gives null rather than an empty list.
	 */
	public static ArrayList<Setting> parseJsonArray(String json) {
		ArrayList<Setting> resu = null;
		JSONArray array;
		try {
			array = new JSONArray(json);
			resu = parseJsonArray(array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return resu;
	}

	public static ArrayList<Setting> parseJsonArray(JSONArray array) {
		if (array == null) {
			return null;
		}
		ArrayList<Setting> resu = new ArrayList<Setting>();
		// Elements that aren't objects are logged and skipped.
		for (int i = 0; i < array.length(); ++i) {
			Setting item = null;
			try {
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

	public String toJson() {
		JSONObject map = new JSONObject();
		try {
			map.put("SettingId", SettingId);
			map.put("UserId", UserId);
			map.put("SettingName", SettingName);
			map.put("SettingValue", SettingValue);
			map.put("SettingIntro", SettingIntro);
			return map.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;

	}

	@Override
	public String toString() {
		return toJson();
	}
}
