/*
 * Carries a single text colour value and round-trips it through JSON; the string overloads parse
 * text and defer to the JSONObject and JSONArray overloads, and toString returns the output of
 * toJson. Errors are printed and swallowed rather than thrown.
 */
package com.dalrotia.xiaobao.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文字样式
 */
public class TextStyle implements Serializable {

	public String TextColor; // 文字颜色

	public static TextStyle parseJson(String content) {
		TextStyle entity = null;
		if (content != null) {
			try {
				JSONObject jsonobj = new JSONObject(content);
				entity = TextStyle.parseJson(jsonobj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return entity;
	}

	public static TextStyle parseJson(JSONObject jsonobj) {
		if (jsonobj == null) {
			return null;
		}
		TextStyle entity = new TextStyle();
		try {

			if (!jsonobj.isNull("TextColor")) {
				// The colour string is stored exactly as received; no format check happens here.
				entity.TextColor = jsonobj.getString("TextColor");
			}

		} catch (JSONException exp) {
			exp.printStackTrace();
		}
		return entity;
	}

	public static ArrayList<TextStyle> parseJsonArray(String content) {
		ArrayList<TextStyle> entities = null;
		if (content == null) {
			return entities;
		}
		try {
			JSONArray jsonarray = new JSONArray(content);
			entities = TextStyle.parseJsonArray(jsonarray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return entities;
	}

	public static ArrayList<TextStyle> parseJsonArray(JSONArray jsonarray) {
		if (jsonarray == null) {
			return null;
		}
		ArrayList<TextStyle> entities = new ArrayList<TextStyle>();
		// Each array element is parsed on its own; an element that is not an object is skipped, so
		// an array of three items with one bare string yields two styles.
		for (int i = 0; i < jsonarray.length(); i++) {
			TextStyle entity = null;
			try {
				entity = TextStyle.parseJson(jsonarray.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (entity != null) {
				entities.add(entity);
			}
		}
		return entities;
	}

	public String toJson() {
		String result = null;

		JSONObject jsonobj = new JSONObject();
		try {
			// A null TextColor leaves the object empty, so toJson returns "{}".
			jsonobj.put("TextColor", TextColor);
			result = jsonobj.toString();
		} catch (JSONException exp) {
			exp.printStackTrace();
		}
		return result;
	}

	@Override
	public String toString() {
		return this.toJson();
	}
}
