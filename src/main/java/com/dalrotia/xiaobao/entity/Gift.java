/*
 * Converts a gift record (id, name, icon, Money and IsVirtual) to and from JSON. parseJson fills
 * an instance from a string or object, parseJsonArray collects the instances parsed from an array,
 * and toJson writes the same five keys, which toString returns.
 */
package com.dalrotia.xiaobao.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Gift extends BaseEntity implements Serializable {
	public Integer GiftId;
	public String GiftName;
	public String Icon;
	public Integer Money;
	public Integer IsVirtual;
	
	public static Gift parseJson(String json) {
		Gift gift = null;
		try {
			if (json != null) {
				JSONObject obj = new JSONObject(json);
				gift = parseJson(obj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return gift;
	}
	
	/**
	 * Returns null only for a null obj; absent or null keys leave the Integer fields null, not 0,
	 * since none of them has a default.
	 */
	public static Gift parseJson(JSONObject obj) {
		Gift gift = null;
		if (obj == null) {
			return gift;
		}
		else {
			gift = new Gift();
			try {
				if ( !obj.isNull("GiftId")) {
					gift.GiftId = obj.getInt("GiftId");
				}
				
				if ( !obj.isNull("Money")) {
					gift.Money = obj.getInt("Money");
				}
				
				if ( !obj.isNull("GiftName")) {
					gift.GiftName = obj.getString("GiftName");
				}
				
				if ( !obj.isNull("Icon")) {
					gift.Icon = obj.getString("Icon");
				}
				
				if ( !obj.isNull("IsVirtual")) {
					gift.IsVirtual = obj.getInt("IsVirtual");
				}
			} catch (JSONException exp) {
				exp.printStackTrace();
			}
		}
		return gift;
	}
	
	public static ArrayList<Gift> parseJsonArray(String json) {
		ArrayList<Gift> giftCollection = null;
		try {
			if (json != null) {
				JSONArray array = new JSONArray(json);
				giftCollection = parseJsonArray(array);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return giftCollection;
	}
	
	/**
	 * A null array yields null and an empty array an empty list; elements that getJSONObject
	 * rejects are printed and skipped.
	 */
	public static ArrayList<Gift> parseJsonArray(JSONArray array) {
		ArrayList<Gift> giftCollection = null;
		if (array == null) {
			return giftCollection;
		}
		else {
			giftCollection = new ArrayList<Gift>();
		}

		for (int i = 0; i < array.length(); i++) {
			Gift gift = null;
			try {
				gift = Gift.parseJson(array.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if (gift != null) {
				giftCollection.add(gift);
			}
		}
		
		return giftCollection;
	}
	
	/**
	 * Keys whose field is null are left out, so a gift parsed from partial JSON writes back the
	 * same partial set of keys.
	 */
	public String toJson() {
		String json = null;
		JSONObject map = new JSONObject();
		try {
			map.put("GiftId", GiftId);
			map.put("GiftName", GiftName);
			map.put("Money", Money);
			map.put("Icon", Icon);
			map.put("IsVirtual", IsVirtual);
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
