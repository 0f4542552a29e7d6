/*
 * Holds one message record and converts it to and from JSON with the org.json library. The string
 * overloads of parseJson and parseJsonArray build a JSONObject or JSONArray and delegate to the
 * object overloads. Those copy each non-null key into the same-named field. Parse errors are
 * printed and turned into a null result or a skipped element rather than thrown. toJson writes the
 * fields back under the same keys, and toString returns that text.
 */
package com.dalrotia.xiaobao.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message extends BaseEntity implements Serializable {

	// 普通消息
	public final static int TYPE_MESSAGE = 0;
	// 系统消息
	public final static int TYPE_SYSTEM = 1;
	// 回复消息
	public final static int TYPE_REPLY = 2;
	// 审核消息
	public final static int TYPE_AUDIT = 3;
	// 礼物消息
	public final static int TYPE_GIFT = 4;
	// 评论消息
	public final static int TYPE_COMMENT = 5;
	// 相关软件的推荐
	public final static int TYPE_DLAPP = 6;
	// 应用上线推荐
	public final static int TYPE_ZUOBAOAPP = 7;
	// 新鲜事
	public final static int TYPE_NEW_ARTICLE = 8;
	// 版本更新消息
	public final static int TYPE_UPDATE = 99;

	public Integer MessageId;
	public Integer FromUserId;
	public String FromUserNick;
	public String FromUserIcon;
	/**
	 * Type holds one of the TYPE_ constants above when the server sends a known kind; parseJson
	 * stores any integer as it is.
	 */
	public Integer Type;
	public String Content;
	/**
	 * Extend is read as text and parsed again into its own JSONObject; ExtendV2_2 is filled from
	 * the ExtendV2 key.
	 */
	public JSONObject Extend;
	/** v2接口返回的扩展数据 */
	public ExtendV2 ExtendV2_2;
	/**
	 * Pubtime is a Date built from epoch milliseconds, and toJson writes it back as the same
	 * millisecond count.
	 */
	public Date Pubtime;
	public String Subject;
	public String UserNick;
	public String UserIcon;
	public Integer DialogueId;
	public Integer ToUserId;
	public Boolean IsPublish;
	public Boolean IsReaded;
	/**
	 * These three default to 0, so a missing or null key leaves 0 instead of null, and toJson
	 * always writes them.
	 */
	public Integer UserLevel = 0;
	public Integer IsVip = 0;
	public Integer VipPoint = 0;

	/**
	 * Null text or text that isn't a JSON object returns null.
	 */
	public static Message parseJson(String json) {
		Message resu = null;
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

	public static Message parseJson(JSONObject obj) {
		if (obj == null) {
			return null;
		}
		Message resu = new Message();
		// One try block covers every field, so a key with the wrong type ends parsing there.
		// Fields read before it are kept, later ones keep their defaults, and the partly filled
		// Message is still returned.
		try {
			if (!obj.isNull("MessageId")) {
				resu.MessageId = obj.getInt("MessageId");
			}
			if (!obj.isNull("FromUserId")) {
				resu.FromUserId = obj.getInt("FromUserId");
			}
			if (!obj.isNull("FromUserNick")) {
				resu.FromUserNick = obj.getString("FromUserNick");
			}
			if (!obj.isNull("FromUserIcon")) {
				resu.FromUserIcon = obj.getString("FromUserIcon");
			}
			if (!obj.isNull("Type")) {
				resu.Type = obj.getInt("Type");
			}
			if (!obj.isNull("Content")) {
				resu.Content = obj.getString("Content");
			}
			if (!obj.isNull("Extend")) {
				// A separate try keeps a bad Extend payload from stopping the remaining fields;
				// Extend simply stays null.
				try {
					resu.Extend = new JSONObject(obj.getString("Extend"));
					System.out.println("===========Message Extend:" + resu.Extend);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (!obj.isNull("ExtendV2")) {
				resu.ExtendV2_2 = ExtendV2.parseJson(obj.getString("ExtendV2"));
			}
			if (!obj.isNull("Pubtime")) {
				resu.Pubtime = new Date(obj.getLong("Pubtime"));
			}
			if (!obj.isNull("Subject")) {
				resu.Subject = obj.getString("Subject");
			}
			if (!obj.isNull("DialogueId")) {
				resu.DialogueId = obj.getInt("DialogueId");
			}
			if (!obj.isNull("ToUserId")) {
				resu.ToUserId = obj.getInt("ToUserId");
			}
			if (!obj.isNull("UserNick")) {
				resu.UserNick = obj.getString("UserNick");
			}
			if (!obj.isNull("UserIcon")) {
				resu.UserIcon = obj.getString("UserIcon");
			}
			if (!obj.isNull("IsPublish")) {
				resu.IsPublish = obj.getBoolean("IsPublish");
			}
			if (!obj.isNull("IsReaded")) {
				resu.IsReaded = obj.getBoolean("IsReaded");
			}
			if (!obj.isNull("UserLevel")) {
				resu.UserLevel = obj.getInt("UserLevel");
			}
			if (!obj.isNull("VipPoint")) {
				resu.VipPoint = obj.getInt("VipPoint");
			}
			if (!obj.isNull("IsVip")) {
				resu.IsVip = obj.getInt("IsVip");
			}
		} catch (JSONException exp) {
			exp.printStackTrace();
		}
		return resu;
	}

	/**
	 * Text that isn't a JSON array gives null, while an empty array gives an empty list.
	 */
	public static ArrayList<Message> parseJsonArray(String json) {
		ArrayList<Message> resu = null;
		JSONArray array;
		try {
			array = new JSONArray(json);
			resu = parseJsonArray(array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return resu;
	}

	public static ArrayList<Message> parseJsonArray(JSONArray array) {
		if (array == null) {
			return null;
		}
		ArrayList<Message> resu = new ArrayList<Message>();
		// An element that isn't a JSON object makes getJSONObject throw; it is logged and skipped,
		// so the list can be shorter than the array.
		for (int i = 0; i < array.length(); ++i) {
			Message item = null;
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
			map.put("MessageId", MessageId);
			map.put("FromUserId", FromUserId);
			map.put("FromUserNick", FromUserNick);
			map.put("FromUserIcon", FromUserIcon);
			map.put("Type", Type);
			map.put("Content", Content);
			// In org.json, put with a null value removes the key, so null fields are absent from
			// the output rather than written as JSON null.
			map.put("Extend", Extend);
			if (ExtendV2_2 != null) {
				map.put("ExtendV2", new JSONObject(ExtendV2_2.toJson()));
			}
			if (Pubtime != null) {
				map.put("Pubtime", Pubtime.getTime());
			}
			map.put("Subject", Subject);
			map.put("UserNick", UserNick);
			map.put("UserIcon", UserIcon);
			map.put("DialogueId", DialogueId);
			map.put("ToUserId", ToUserId);
			map.put("IsPublish", IsPublish);
			map.put("IsReaded", IsReaded);
			map.put("UserLevel", UserLevel);
			map.put("IsVip", IsVip);
			map.put("VipPoint", VipPoint);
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
