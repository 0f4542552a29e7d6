/*
 * Holds one gift exchange made by a user, with the gift, an amount, a numeric creation value and a
 * status, and converts it to and from JSON text. Text becomes a JSONObject for parseJson, which
 * copies the keys that are present and not null. parseJsonArray applies that parse to each array
 * element. toJson writes the eight fields under the same keys, and toString returns that text.
 */
package com.dalrotia.xiaobao.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 兑换记录
 */
public class ExchangeLog extends BaseEntity implements Serializable{	

	public Integer LogId;
	public Integer UserId;
	public String UserNick;
	public Integer GiftId;
	public String GiftName;
	public Integer Money;
	/**
	 * CreateDate is kept as a raw Long, read with getLong and written back unchanged, so no unit
	 * or time-zone conversion happens here.
	 */
	public Long CreateDate;
	public Integer Status;
	
	/**
	 * Null or malformed text gives null; the parse error is printed.
	 */
	public static ExchangeLog parseJson(String jsonString){
		ExchangeLog jsonEntity = null;
		if (jsonString!=null){
			try {
				JSONObject json = new JSONObject(jsonString);
				jsonEntity = parseJson(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonEntity;
	}
	
	/**
	 * Absent or null keys leave their fields null. A JSONException on one key, for example a
	 * non-numeric GiftId, stops reading the later keys, but the object is still returned.
	 */
	public static ExchangeLog parseJson(JSONObject json) {
		ExchangeLog jsonEntity = null;
		if (json!=null){
			jsonEntity = new ExchangeLog();
			try {
				if (!json.isNull("LogId")){
					jsonEntity.LogId = json.getInt("LogId");
				}
				if (!json.isNull("UserId")){
					jsonEntity.UserId = json.getInt("UserId");
				}
				if (!json.isNull("UserNick")){
					jsonEntity.UserNick = json.getString("UserNick");
				}
				if (!json.isNull("GiftId")){
					jsonEntity.GiftId = json.getInt("GiftId");
				}
				if (!json.isNull("GiftName")){
					jsonEntity.GiftName = json.getString("GiftName");
				}
				if (!json.isNull("Money")){
					jsonEntity.Money = json.getInt("Money");
				}
				if (!json.isNull("CreateDate")){
					jsonEntity.CreateDate = json.getLong("CreateDate");
				}
				if (!json.isNull("Status")){
					jsonEntity.Status = json.getInt("Status");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonEntity;
	}

	public static ArrayList<ExchangeLog> parseJsonArray(String listJsonString){
		ArrayList<ExchangeLog> jsonArray = null;
		try {
			// Text that is not a JSON array makes this throw, and null is returned.
			JSONArray list = new JSONArray(listJsonString);
			jsonArray = parseJsonArray(list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonArray;
	}
	
	/**
	 * A null array yields null. Elements that are not objects are skipped, and the rest keep their
	 * order.
	 */
	public static ArrayList<ExchangeLog> parseJsonArray(JSONArray listJson){
		ArrayList<ExchangeLog> jsonArray = null;
		if (listJson!=null){
			jsonArray = new ArrayList<ExchangeLog>();
			for (int i=0; i<listJson.length(); i++){
				ExchangeLog jsonProduct = null;
				try {
					jsonProduct = parseJson( listJson.getJSONObject(i) );
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (jsonProduct!=null){
					jsonArray.add(jsonProduct);
				}
			}
		}
		return jsonArray;
	}
	
	/**
	 * Null fields are left out, because put with a null value removes the key. Null is returned if
	 * a put fails.
	 */
	public String toJson(){
		JSONObject json = new JSONObject();
		String jsonString = null;
		try{
			json.put("LogId", this.LogId);
			json.put("UserId", this.UserId);
			json.put("UserNick", this.UserNick);
			json.put("GiftId", this.GiftId);
			json.put("GiftName", this.GiftName);
			json.put("Money", this.Money);
			json.put("CreateDate", this.CreateDate);
			json.put("Status", this.Status);

			jsonString = json.toString();
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonString;
	}
	
	public String toString(){
		return toJson();
	}
}
