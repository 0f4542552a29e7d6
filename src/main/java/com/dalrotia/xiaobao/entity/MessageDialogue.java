/*
 * Holds one conversation summary and converts it to and from JSON. The summary has the other
 * party's id, nick and icon, plus the last content, time and sender. Parsing follows the same
 * pattern as Message: string overloads delegate to the object overloads, absent or null keys keep
 * the field defaults, and JSON errors are printed rather than thrown.
 */
package com.dalrotia.xiaobao.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageDialogue extends BaseEntity implements Serializable {

	/**
	 * Numeric fields start at 0 and IsReaded at false, so a parsed dialogue never holds null in
	 * them and toJson always writes them.
	 */
	public Integer DialogueId = 0;
	public Integer UserId = 0;
	public Integer OppositeId = 0;
	public String OppositeNick;
	public String OppositeIcon;
	public String Content;
	/**
	 * LastTime is the only field without a default; it is built from epoch milliseconds and left
	 * out of toJson when null.
	 */
	public Date LastTime;
	public Integer LastUserId = 0;
	public Integer UserLevel = 0;
	public Boolean IsReaded = false;

	/**
	 * Null text or malformed JSON yields null.
	 */
	public static MessageDialogue parseJson(String json) {
		MessageDialogue resu = null;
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

	public static MessageDialogue parseJson(JSONObject obj) {
		if (obj == null) {
			return null;
		}
		MessageDialogue resu = new MessageDialogue();
		// A key of the wrong type stops the remaining fields, and the object comes back with
		// whatever was read before it.
		try {
			if (!obj.isNull("DialogueId")) {
				resu.DialogueId = obj.getInt("DialogueId");
			}
			if (!obj.isNull("UserId")) {
				resu.UserId = obj.getInt("UserId");
			}
			if (!obj.isNull("OppositeId")) {
				resu.OppositeId = obj.getInt("OppositeId");
			}
			if (!obj.isNull("OppositeNick")) {
				resu.OppositeNick = obj.getString("OppositeNick");
			}
			if (!obj.isNull("OppositeIcon")) {
				resu.OppositeIcon = obj.getString("OppositeIcon");
			}
			if (!obj.isNull("Content")) {
				resu.Content = obj.getString("Content");
			}
			if (!obj.isNull("LastTime")) {
				resu.LastTime = new Date(obj.getLong("LastTime"));
			}
			if (!obj.isNull("LastUserId")) {
				resu.LastUserId = obj.getInt("LastUserId");
			}
			if (!obj.isNull("IsReaded")) {
				resu.IsReaded = obj.getBoolean("IsReaded");
			}
			if (!obj.isNull("UserLevel")) {
				resu.UserLevel = obj.getInt("UserLevel");
			}
		} catch (JSONException exp) {
			exp.printStackTrace();
		}
		return resu;
	}

	public static ArrayList<MessageDialogue> parseJsonArray(String json) {
		ArrayList<MessageDialogue> resu = null;
		JSONArray array;
		try {
			array = new JSONArray(json);
			resu = parseJsonArray(array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return resu;
	}

	/**
	 * Elements that aren't objects throw inside the loop and are dropped, and the remaining
	 * dialogues are kept.
	 */
	public static ArrayList<MessageDialogue> parseJsonArray(JSONArray array) {
		if (array == null) {
			return null;
		}
		ArrayList<MessageDialogue> resu = new ArrayList<MessageDialogue>();
		for (int i = 0; i < array.length(); ++i) {
			MessageDialogue item = null;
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
			map.put("DialogueId", DialogueId);
			map.put("UserId", UserId);
			map.put("OppositeId", OppositeId);
			map.put("OppositeNick", OppositeNick);
			map.put("OppositeIcon", OppositeIcon);
			map.put("Content", Content);
			if (LastTime != null) {
				map.put("LastTime", LastTime.getTime());
			}
			map.put("LastUserId", LastUserId);
			map.put("UserLevel", UserLevel);
			map.put("IsReaded", IsReaded);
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
