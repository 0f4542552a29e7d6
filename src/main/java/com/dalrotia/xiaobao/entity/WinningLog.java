/*
 * Converts one winning record, or a list of them, between JSON text and public fields, and back
 * again. A string is parsed into a JSONObject or JSONArray, and then each key is copied into a
 * field only when it is present and not null. The array parsers build each element with the object
 * parser. Parse failures are printed and absorbed, never thrown, so callers must check for null
 * results and for fields left null. toJson and toString write the same eight keys back out.
 */
package com.dalrotia.xiaobao.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WinningLog extends BaseEntity implements Serializable{
	/**
	 * These codes are the values the Status field uses; parseJson copies Status as given and does
	 * not check it against them.
	 */
	public static final int STATUS_OBSOLETE = -2;// 失效
	public static final int STATUS_UNCHECKIN = -1;// 未报到
	public static final int STATUS_CONFIRMING = 0;// 确认中
	public static final int STATUS_SUCCESS = 1;// 确认成功

	public Integer LogId;// 记录标识
	public Integer UserId;// 用户ID
	public String UserNick; // 用户昵称
	public Integer GiftId; // 礼物ID
	public String GiftName;// 礼物名称
	public String LotteryId;// 抽奖ID
	public Long CreateDate; // 创建时间
	public Integer Status;// 状态（0确认中1成功-1未报到-2失效）

	/**
	 * 生成对象
	 * 
	 * @param jsonString
	 *            json对象转换的字符串
	 */
	public static WinningLog parseJson(String jsonString) {
		WinningLog winningLog = null;
		if (jsonString != null) {
			try {
				// A null string returns null without parsing, and a malformed string is caught and
				// also gives null.
				JSONObject jsonObject = new JSONObject(jsonString);
				winningLog = parseJson(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return winningLog;
	}

	/**
	 * 生成对象
	 * 
	 * @param jsonObject
	 *            请求json对象
	 */
	public static WinningLog parseJson(JSONObject jsonObject) {
		WinningLog winningLog = null;

		if (jsonObject == null) {
			winningLog = null;
		} else {
			// The object is built before any key is read, so a type mismatch part way through
			// returns a partly filled record: if "GiftId" were "abc", LogId, UserId and UserNick
			// would be set and every later field would stay null.
			winningLog = new WinningLog();
			try {
				// isNull is true both for a missing key and for an explicit JSON null, so either
				// case leaves the field null instead of throwing.
				if (!jsonObject.isNull("LogId")) {
					winningLog.LogId = jsonObject.getInt("LogId");
				}
				if (!jsonObject.isNull("UserId")) {
					winningLog.UserId = jsonObject.getInt("UserId");
				}
				if (!jsonObject.isNull("UserNick")) {
					winningLog.UserNick = jsonObject.getString("UserNick");
				}
				if (!jsonObject.isNull("GiftId")) {
					winningLog.GiftId = jsonObject.getInt("GiftId");
				}
				if (!jsonObject.isNull("GiftName")) {
					winningLog.GiftName = jsonObject.getString("GiftName");
				}
				if (!jsonObject.isNull("LotteryId")) {
					winningLog.LotteryId = jsonObject.getString("LotteryId");
				}
				if (!jsonObject.isNull("CreateDate")) {
					winningLog.CreateDate = jsonObject.getLong("CreateDate");
				}
				if (!jsonObject.isNull("Status")) {
					winningLog.Status = jsonObject.getInt("Status");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return winningLog;
	}

	/**
	 * 生成列表对象
	 * 
	 * @param jsonstring
	 *            json数组字符串
	 */
	public static ArrayList<WinningLog> parseJsonArray(String jsonstring) {
		ArrayList<WinningLog> itemList = null;
		try {
			// A null string is skipped and a malformed one is caught here; either way the method
			// returns null, not an empty list.
			if (jsonstring != null) {
				JSONArray jsonObject = new JSONArray(jsonstring);
				itemList = parseJsonArray(jsonObject);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return itemList;
	}

	/**
	 * 生成列表对象
	 * 
	 * @param jsonArray
	 *            json数组对象
	 */
	public static ArrayList<WinningLog> parseJsonArray(JSONArray jsonArray) {

		ArrayList<WinningLog> itemList = null;

		if (jsonArray == null) {
			itemList = null;
		} else {
			// An empty array yields an empty list, while a null array yields null.
			itemList = new ArrayList<WinningLog>();
			for (int i = 0; i < jsonArray.length(); i++) {
				WinningLog item = null;
				try {
					// An element that is not a JSON object makes getJSONObject throw; the element
					// is skipped, so the list can be shorter than the array.
					item = parseJson(jsonArray.getJSONObject(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (item != null) {
					itemList.add(item);
				}
			}
		}

		return itemList;
	}

	/**
	 * 获取对象中包含的key,value的json字符串
	 */
	public String toJson() {
		// JSONObject.put with a null value removes the key, so null fields are left out of the
		// output rather than written as null.
		JSONObject jsonObject = new JSONObject();
		String jsonString = null;
		try {
			jsonObject.put("LogId", LogId);
			jsonObject.put("UserId", UserId);
			jsonObject.put("UserNick", UserNick);
			jsonObject.put("GiftId", GiftId);
			jsonObject.put("GiftName", GiftName);
			jsonObject.put("LotteryId", LotteryId);
			jsonObject.put("CreateDate", CreateDate);
			jsonObject.put("Status", Status);
			jsonString = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonString;
	}
	
	@Override
	public String toString() {
		// Returns the JSON form, or null if serialization failed.
		return toJson();
	}

}
