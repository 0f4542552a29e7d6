/*
 * Carries one draw result, with the money awarded and remaining, a position and an optional Gift,
 * and converts it to and from JSON. The nested Gift is read with Gift.parseJson and written back
 * as a nested object, so both classes share the Gift key layout.
 */
package com.dalrotia.xiaobao.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Lottery extends BaseEntity implements Serializable {

	public String LotteryId;
	public Integer Result;
	public Integer AwardMoney = 0;
	public Integer RemainMoney = 0;
	/**
	 * Position starts at 12 and keeps that value when the JSON has no Position key.
	 */
	public Integer Position = 12;
	public Gift gift;

	public static Lottery parseJson(String json) {
		Lottery lottery = null;
		try {
			if (json != null) {
				JSONObject obj = new JSONObject(json);
				lottery = parseJson(obj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return lottery;
	}

	/**
	 * A non-null obj always gives a Lottery; Result and LotteryId stay null when absent, while
	 * AwardMoney and RemainMoney fall back to 0.
	 */
	public static Lottery parseJson(JSONObject obj) {
		Lottery lottery = null;
		if (obj == null) {
			return lottery;
		} else {
			lottery = new Lottery();
			try {
				if (!obj.isNull("Result")) {
					lottery.Result = obj.getInt("Result");
				}

				if (!obj.isNull("AwardMoney")) {
					lottery.AwardMoney = obj.getInt("AwardMoney");
				}

				if (!obj.isNull("RemainMoney")) {
					lottery.RemainMoney = obj.getInt("RemainMoney");
				}

				if (!obj.isNull("Position")) {
					lottery.Position = obj.getInt("Position");
				}

				if (!obj.isNull("LotteryId")) {
					lottery.LotteryId = obj.getString("LotteryId");
				}

				// A Gift value that is not an object makes getJSONObject throw, which ends parsing
				// here and leaves gift null.
				if (!obj.isNull("Gift")) {
					lottery.gift = Gift.parseJson(obj.getJSONObject("Gift"));
				}
			} catch (JSONException exp) {
				exp.printStackTrace();
			}
		}
		return lottery;
	}

	public static ArrayList<Lottery> parseJsonArray(String json) {
		ArrayList<Lottery> lotteryCollection = null;
		try {
			JSONArray array = new JSONArray(json);
			lotteryCollection = parseJsonArray(array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return lotteryCollection;
	}

	/**
	 * Elements that are not objects are skipped, so list indexes need not match array indexes.
	 */
	public static ArrayList<Lottery> parseJsonArray(JSONArray array) {
		ArrayList<Lottery> lotteryCollection = null;
		if (array == null) {
			return lotteryCollection;
		} else {
			lotteryCollection = new ArrayList<Lottery>();
		}

		for (int i = 0; i < array.length(); i++) {
			Lottery lottery = null;
			try {
				lottery = Lottery.parseJson(array.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (lottery != null) {
				lotteryCollection.add(lottery);
			}
		}

		return lotteryCollection;
	}

	public String toJson() {
		String json = null;
		JSONObject map = new JSONObject();
		try {
			map.put("Result", Result);
			map.put("AwardMoney", AwardMoney);
			map.put("RemainMoney", RemainMoney);
			map.put("Position", Position);
			map.put("LotteryId", LotteryId);
			if (gift != null) {
				// gift.toJson() returns a string, so it is reparsed to nest the gift as an object;
				// a null gift leaves the key out.
				map.put("Gift", new JSONObject(gift.toJson()));
			}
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
