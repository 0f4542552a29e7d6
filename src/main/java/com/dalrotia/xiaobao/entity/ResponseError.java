/*
 * Recognises and represents an error reply made of exactly a Code and a Message, and writes it
 * back as JSON.
 */
package com.dalrotia.xiaobao.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseError extends BaseEntity implements Serializable {

	public Integer Code;
	public String Message;

	public static ResponseError parseJson(String json) {
		// The substring test rejects text without both quoted keys before any parsing. The object
		// must then have exactly two keys, so {"Code":1,"Message":"m","Data":0} yields null while
		// {"Code":1,"Message":"m"} yields an error.
		if (json == null || json.indexOf("\"Code\"") <= 0 || json.indexOf("\"Message\"") <= 0) {
			return null;
		}
		try {
			JSONObject obj = new JSONObject(json);
			if (obj.length() != 2) {
				return null;
			}
			ResponseError resu = new ResponseError();
			if (!obj.isNull("Code")) {
				resu.Code = obj.getInt("Code");
			}
			if (!obj.isNull("Message")) {
				resu.Message = obj.getString("Message");
			}
			// Both keys present but both null still gives null.
			if (resu.Code == null && resu.Message == null) {
				return null;
			}
			return resu;
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return null;
	}

	public String toJson() {
		JSONObject map = new JSONObject();
		try {
			map.put("Code", Code);
			map.put("Message", Message);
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
