/*
 * Holds a post's audio and converts it to and from JSON. parseJson(String) builds a JSONObject and
 * passes it to parseJson(JSONObject), which fills the fields key by key. toJson writes the same
 * two keys back, so parseJson(toJson()) restores both fields.
 */
package com.dalrotia.xiaobao.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Audio of a post: the mp3 address and its length in seconds.
 */
public class Audio extends BaseEntity implements Serializable {

	/**
	 * mp3 地址
	 */
	public String Audio;
	/**
	 * 时长(秒); stays 0 when absent.
	 */
	public Integer Duration = 0;

	/**
	 * A null or malformed string gives null.
	 */
	public static Audio parseJson(String json) {
		Audio resu = null;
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

	public static Audio parseJson(JSONObject obj) {
		if (obj == null) {
			return null;
		}
		Audio resu = new Audio();
		// A missing or null key leaves the field at its default. If a get throws, the exception is
		// printed and the partly filled entity is returned.
		try {
			if (!obj.isNull("Audio")) {
				resu.Audio = obj.getString("Audio");
			}
			if (!obj.isNull("Duration")) {
				// Read through its string form, so 30, "30" and 30.0 all give 30. Text that is not
				// a number gives 0.
				resu.Duration = parseInt(obj.get("Duration").toString());
			}
		} catch (JSONException exp) {
			exp.printStackTrace();
		}
		return resu;
	}

	public String toJson() {
		JSONObject map = new JSONObject();
		try {
			// JSONObject.put drops a null value, so a null Audio leaves the key out.
			map.put("Audio", Audio);
			map.put("Duration", Duration);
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
