/*
 * Converts emoticon entries between JSON text and objects: the string overloads parse the text and
 * hand off to the JSONObject and JSONArray overloads, the array overload runs the object parser
 * per element, and toJson writes the fields back. Failures are printed and absorbed, yielding
 * null, a partial entity or a shorter list.
 */
package com.dalrotia.xiaobao.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 表情信息
 */
public class Smilies implements Serializable {

	public Integer SmiliesId = 0; // 表情ID
	public String Icon; // 表情图标
	public String Name; // 表情名称
	/**
	 * Width and Height are primitives, so an absent key leaves 0 and toJson always writes both.
	 */
	public int Width; // 表情宽度
	public int Height; // 表情高度

	public static Smilies parseJson(String content) {
		Smilies entity = null;
		if (content != null) {
			try {
				JSONObject jsonobj = new JSONObject(content);
				entity = Smilies.parseJson(jsonobj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return entity;
	}

	public static Smilies parseJson(JSONObject jsonobj) {
		if (jsonobj == null) {
			return null;
		}
		Smilies entity = new Smilies();
		try {

			if (!jsonobj.isNull("SmiliesId")) {
				entity.SmiliesId = jsonobj.getInt("SmiliesId");
			}

			if (!jsonobj.isNull("Width")) {
				entity.Width = jsonobj.getInt("Width");
			}

			if (!jsonobj.isNull("Height")) {
				entity.Height = jsonobj.getInt("Height");
			}

			if (!jsonobj.isNull("Name")) {
				entity.Name = jsonobj.getString("Name");
			}
			
			if (!jsonobj.isNull("Icon")) {
				entity.Icon = jsonobj.getString("Icon");
			}
		} catch (JSONException exp) {
			exp.printStackTrace();
		}
		return entity;
	}

	/**
	 * Returns null for null or malformed text but an empty list for "[]", so callers can tell a
	 * bad payload from an empty one.
	 */
	public static ArrayList<Smilies> parseJsonArray(String content) {
		ArrayList<Smilies> entities = null;
		if (content == null) {
			return entities;
		}
		try {
			JSONArray jsonarray = new JSONArray(content);
			entities = Smilies.parseJsonArray(jsonarray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return entities;
	}

	public static ArrayList<Smilies> parseJsonArray(JSONArray jsonarray) {
		if (jsonarray == null) {
			return null;
		}
		ArrayList<Smilies> entities = new ArrayList<Smilies>();
		for (int i = 0; i < jsonarray.length(); i++) {
			Smilies entity = null;
			try {
				// getJSONObject throws when element i is not an object; the catch skips that slot,
				// so the list can be shorter than the array and its indexes need not line up with
				// the array's.
				entity = Smilies.parseJson(jsonarray.getJSONObject(i));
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
			jsonobj.put("SmiliesId", SmiliesId);
			jsonobj.put("Name", Name);
			jsonobj.put("Icon", Icon);
			jsonobj.put("Height", Height);
			jsonobj.put("Width", Width);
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
