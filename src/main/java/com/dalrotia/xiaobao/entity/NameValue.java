/*
 * Pairs a name with a value and converts the pair to and from JSON. String overloads parse the
 * text and delegate to the object overloads, and errors are printed instead of thrown.
 */
package com.dalrotia.xiaobao.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NameValue extends BaseEntity implements Serializable {

	public String Name;
	public String Value;

	public NameValue(String name, String value) {
		this.Name = name;
		this.Value = value;
	}

	/**
	 * parseJson creates instances through this constructor and fills the fields afterwards.
	 */
	public NameValue() {
	}

	/**
	 * Null input returns null without any parsing.
	 */
	public static NameValue parseJson(String json) {
		NameValue resu = null;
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

	public static NameValue parseJson(JSONObject obj) {
		if (obj == null) {
			return null;
		}
		NameValue resu = new NameValue();
		try {
			if (!obj.isNull("Name")) {
				resu.Name = obj.getString("Name");
			} else {
				resu.Name = "<Undefine>";
			}
			if (!obj.isNull("Value")) {
				resu.Value = obj.getString("Value");
			}
		} catch (JSONException exp) {
			exp.printStackTrace();
		}
		return resu;
	}

	public static ArrayList<NameValue> parseJsonArray(String json) {
		ArrayList<NameValue> resu = null;
		JSONArray array;
		try {
			array = new JSONArray(json);
			resu = parseJsonArray(array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return resu;
	}

	public static ArrayList<NameValue> parseJsonArray(JSONArray array) {
		if (array == null) {
			return null;
		}
		ArrayList<NameValue> resu = new ArrayList<NameValue>();
		// Each non-object element is logged and skipped; an empty array gives an empty list.
		for (int i = 0; i < array.length(); ++i) {
			NameValue item = null;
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
			map.put("Name", Name);
			map.put("Value", Value);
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
