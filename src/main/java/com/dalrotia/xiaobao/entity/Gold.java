/*
 * Holds a gold coin's type and picture URL behind getters and setters and converts it to and from
 * JSON. Unlike the other entities it is not Serializable and does not extend BaseEntity, and its
 * array parser keeps a slot for every element.
 */
package com.dalrotia.xiaobao.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 金币类
 */
public class Gold {
	private int GoldType;
	private String GoldPicUrl;

	public int getGoldType() {
		return GoldType;
	}

	public void setGoldType(int goldType) {
		GoldType = goldType;
	}

	public String getGoldPicUrl() {
		return GoldPicUrl;
	}

	public void setGoldPicUrl(String goldPicUrl) {
		GoldPicUrl = goldPicUrl;
	}

	/**
	 * 解析json串
	 */
	public static Gold parseJson(String json) {
		Gold gold = null;
		try {
			if (json != null) {
				JSONObject obj = new JSONObject(json);
				gold = parseJson(obj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return gold;
	}

	/**
	 * 解析json对象
	 */
	public static Gold parseJson(JSONObject obj) {
		Gold gold = null;
		if (obj == null) {
			return gold;
		} else {
			gold = new Gold();
			try {
				if (!obj.isNull("GoldType")) {
					gold.GoldType = obj.getInt("GoldType");
				}
				if (!obj.isNull("GoldPicUrl")) {
					gold.GoldPicUrl = obj.getString("GoldPicUrl");
				}
			} catch (JSONException exp) {
				exp.printStackTrace();
			}
		}
		return gold;
	}

	/**
	 * 解析json串
	 */
	public static ArrayList<Gold> parseJsonArray(String json) {
		ArrayList<Gold> goldCollection = null;
		try {
			JSONArray array = new JSONArray(json);
			goldCollection = parseJsonArray(array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return goldCollection;
	}

	/**
	 * 解析json数组，无法解析的元素以null加入
	 */
	public static ArrayList<Gold> parseJsonArray(JSONArray array) {
		ArrayList<Gold> goldCollection = null;
		if (array == null) {
			return goldCollection;
		} else {
			goldCollection = new ArrayList<Gold>();
		}
		for (int i = 0; i < array.length(); i++) {
			Gold gold = null;
			try {
				gold = Gold.parseJson(array.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			goldCollection.add(gold);
		}
		return goldCollection;
	}

	/**
	 * JSON格式
	 */
	public String toJson() {
		String json = null;
		JSONObject map = new JSONObject();
		try {
			map.put("GoldType", GoldType);
			map.put("GoldPicUrl", GoldPicUrl);
			json = map.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	public String toString() {
		return toJson();
	}
}
