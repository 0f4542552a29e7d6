/*
 * Describes one picture by width, height, URL, a Gif field and an id, and converts it to and from
 * JSON. It uses the same parse-and-delegate pattern as the other entities and prints JSON errors
 * instead of throwing them.
 */
package com.dalrotia.xiaobao.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pic extends BaseEntity implements Serializable {

	/**
	 * Width and Height are boxed and stay null when absent, whereas Id is a primitive int and
	 * falls back to 0.
	 */
	public Integer Width;
	public Integer Height;
	public String Url;
	public String Gif;
	public int Id;

	public static Pic parseJson(String json) {
		Pic resu = null;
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

	public static Pic parseJson(JSONObject obj) {
		if (obj == null) {
			return null;
		}
		Pic resu = new Pic();
		// A key of the wrong type, for example a non-numeric Width, ends parsing at that key, but
		// the Pic is still returned.
		try {
			if (!obj.isNull("Width")) {
				resu.Width = obj.getInt("Width");
			}
			if (!obj.isNull("Height")) {
				resu.Height = obj.getInt("Height");
			}
			if (!obj.isNull("Url")) {
				resu.Url = obj.getString("Url");
			}
			if (!obj.isNull("Gif")) {
				resu.Gif = obj.getString("Gif");
			}
			if (!obj.isNull("Id")) {
				resu.Id = obj.getInt("Id");
			}
		} catch (JSONException exp) {
			exp.printStackTrace();
		}
		return resu;
	}

	public static ArrayList<Pic> parseJsonArray(String json) {
		ArrayList<Pic> resu = null;
		JSONArray array;
		try {
			array = new JSONArray(json);
			resu = parseJsonArray(array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return resu;
	}

	public static ArrayList<Pic> parseJsonArray(JSONArray array) {
		if (array == null) {
			return null;
		}
		ArrayList<Pic> resu = new ArrayList<Pic>();
		for (int i = 0; i < array.length(); ++i) {
			Pic item = null;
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

	/**
	 * Only Width, Height, Url and Gif are written, and null ones are left out of the output.
	 */
	public String toJson() {
		JSONObject map = new JSONObject();
		try {
			map.put("Width", Width);
			map.put("Height", Height);
			map.put("Url", Url);
			map.put("Gif", Gif);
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
