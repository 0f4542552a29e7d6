/*
 * Holds one music entry with its id, name, icon and audio, and converts it to and from JSON.
 * String overloads parse the text and delegate to the object overloads, and JSON errors are
 * printed and yield null or a skipped element.
 */
package com.dalrotia.xiaobao.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Music implements Serializable {

	public Integer MusicId  = 0;
	public String Name;
	public String Icon;
	public String Audio;
	/**
	 * Checked and Progress are neither read by parseJson nor written by toJson, so after any JSON
	 * round trip they keep their initial values of false and -1.
	 */
	public boolean Checked = false;
	
	public Integer Progress = -1;

	public static Music parseJson(String json) {
		Music resu = null;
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

	public static Music parseJson(JSONObject obj) {
		if (obj == null) {
			return null;
		}
		Music resu = new Music();
		// MusicId defaults to 0 and stays 0 when the key is absent or null; the text fields stay
		// null.
		try {
			if (!obj.isNull("MusicId")) {
				resu.MusicId = obj.getInt("MusicId");
			}
			if (!obj.isNull("Name")) {
				resu.Name = obj.getString("Name");
			}
			if (!obj.isNull("Icon")) {
				resu.Icon = obj.getString("Icon");
			}
			if (!obj.isNull("Audio")) {
				resu.Audio = obj.getString("Audio");
			}
		} catch (JSONException exp) {
			exp.printStackTrace();
		}
		return resu;
	}

	public static ArrayList<Music> parseJsonArray(String json) {
		ArrayList<Music> resu = null;
		JSONArray array;
		try {
			array = new JSONArray(json);
			resu = parseJsonArray(array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return resu;
	}

	public static ArrayList<Music> parseJsonArray(JSONArray array) {
		if (array == null) {
			return null;
		}
		ArrayList<Music> resu = new ArrayList<Music>();
		// Elements that aren't objects are logged and left out of the list; an empty array gives
		// an empty list.
		for (int i = 0; i < array.length(); ++i) {
			Music item = null;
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
			map.put("MusicId", MusicId);
			map.put("Name", Name);
			map.put("Icon", Icon);
			map.put("Audio", Audio);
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
