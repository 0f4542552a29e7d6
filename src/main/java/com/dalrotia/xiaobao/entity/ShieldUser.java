/*
 * Maps a shielded-user record between JSON text and public fields, in both directions. The string
 * overloads build a JSONObject or JSONArray and hand it to the object overloads, which copy each
 * present key into a new instance; the array path calls the single-object parser once per element.
 * Parse errors are printed and swallowed, so callers get null or a partly filled object instead of
 * an exception, and toString reuses toJson.
 */
package com.dalrotia.xiaobao.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 屏蔽用户
 * 
 */
public class ShieldUser extends BaseEntity implements Serializable {

	public Integer ShieldId;
	public Integer UserId;
	/**
	 * IsVip starts at 0, so an entity whose JSON lacks IsVip still reports 0 rather than null.
	 */
	public Integer IsVip = 0;
	public String UserNick;
	public String UserIcon;
	public Date ShieldTime;

	public static ShieldUser parseJson(String content) {
		ShieldUser entity = null;
		if (content != null) {
			try {
				JSONObject jsonobj = new JSONObject(content);
				entity = ShieldUser.parseJson(jsonobj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return entity;
	}

	public static ShieldUser parseJson(JSONObject jsonobj) {
		if (jsonobj == null) {
			return null;
		}
		ShieldUser entity = new ShieldUser();
		// A JSONException from any getter ends this block, so keys read before it stay set and
		// later ones keep their defaults; the order of the checks decides what survives.
		try {

			if (!jsonobj.isNull("ShieldId")) {
				entity.ShieldId = jsonobj.getInt("ShieldId");
			}

			if (!jsonobj.isNull("UserId")) {
				entity.UserId = jsonobj.getInt("UserId");
			}

			if (!jsonobj.isNull("IsVip")) {
				entity.IsVip = jsonobj.getInt("IsVip");
			}

			if (!jsonobj.isNull("UserNick")) {
				entity.UserNick = jsonobj.getString("UserNick");
			}

			if (!jsonobj.isNull("UserIcon")) {
				entity.UserIcon = jsonobj.getString("UserIcon");
			}

			if (!jsonobj.isNull("ShieldTime")) {
				// The value is turned into text first so the inherited parseLong receives a string
				// whatever JSON type the timestamp arrived as; new Date(long) reads it as epoch
				// milliseconds, matching getTime() in toJson.
				entity.ShieldTime = new Date(parseLong(jsonobj.get("ShieldTime").toString()));
			}

		} catch (JSONException exp) {
			exp.printStackTrace();
		}
		return entity;
	}

	public static ArrayList<ShieldUser> parseJsonArray(String content) {
		if (content == null) {
			return null;
		}
		ArrayList<ShieldUser> entities = null;
		try {
			JSONArray jsonarray = new JSONArray(content);
			entities = ShieldUser.parseJsonArray(jsonarray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return entities;
	}

	public static ArrayList<ShieldUser> parseJsonArray(JSONArray jsonarray) {
		if (jsonarray == null) {
			return null;
		}
		ArrayList<ShieldUser> entities = new ArrayList<ShieldUser>();
		for (int i = 0; i < jsonarray.length(); i++) {
			ShieldUser info = null;
			try {
				info = ShieldUser.parseJson(jsonarray.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (info != null) {
				entities.add(info);
			}
		}
		return entities;
	}

	public String toJson() {
		String result = null;

		JSONObject jsonobj = new JSONObject();
		try {

			jsonobj.put("UserId", UserId);
			jsonobj.put("IsVip", IsVip);
			jsonobj.put("UserNick", UserNick);
			jsonobj.put("UserIcon", UserIcon);
			if (ShieldTime != null) {
				jsonobj.put("ShieldTime", ShieldTime.getTime());
			}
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
