/*
 * Holds one daily task with its bonus amount, description, result code and result message, and
 * converts it to and from JSON text. Text is parsed into a JSONObject and passed to parseJson,
 * which copies the five keys that are present and not null. parseJsonArray does the same for each
 * array element. toJson writes those same five keys, so parsing its output restores the fields,
 * and toString returns that text.
 */
package com.dalrotia.xiaobao.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 每日任务
 */
public class DayTask extends BaseEntity implements Serializable{
	
	public String TaskName;
	public Integer ResultCode;
	public String ResultMessage;
	
	/**
	 * 赠送奖金
	 */
	public Integer Money;
	/**
	 * 每日任务说明
	 */
	public String Intro;

	/**
	 * Null or malformed text yields null, with the error printed rather than thrown.
	 */
	public static DayTask parseJson(String jsonString){
		DayTask jsonEntity = null;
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
	 * Fields whose keys are absent or null stay null. A JSONException on one key, for example a
	 * non-numeric Money, leaves the keys after it unread, but the object is still returned.
	 */
	public static DayTask parseJson(JSONObject json) {
		DayTask jsonEntity = null;
		if (json!=null){
			jsonEntity = new DayTask();
			try {
				if (!json.isNull("TaskName")){
					jsonEntity.TaskName = json.getString("TaskName");
				}
				if (!json.isNull("Money")){
					jsonEntity.Money = json.getInt("Money");
				}
				if (!json.isNull("Intro")){
					jsonEntity.Intro = json.getString("Intro");
				}
				if (!json.isNull("ResultCode")){
					jsonEntity.ResultCode = json.getInt("ResultCode");
				}
				if (!json.isNull("ResultMessage")){
					jsonEntity.ResultMessage = json.getString("ResultMessage");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonEntity;
	}
	

	/**
	 * 每日任务列表
	 */
	public static ArrayList<DayTask> parseJsonArray(String listJsonString){
		ArrayList<DayTask> jsonArray = null;
		try {
			// Text that is not a JSON array makes this throw, and the method then returns null.
			JSONArray list = new JSONArray(listJsonString);
			jsonArray = parseJsonArray(list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonArray;
	}
	
	/**
	 * A null array returns null. Elements that are not objects are dropped, and the rest keep
	 * their order; for example, [{...}, "x"] yields one task.
	 */
	public static ArrayList<DayTask> parseJsonArray(JSONArray listJson){
		ArrayList<DayTask> jsonArray = null;
		if (listJson!=null){
			jsonArray = new ArrayList<DayTask>();
			for (int i=0; i<listJson.length(); i++){
				DayTask jsonProduct = null;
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
	 * Null fields are not written, because putting null into a JSONObject removes the key. The
	 * result is null if serialising fails.
	 */
	public String toJson(){
		JSONObject json = new JSONObject();
		String jsonString = null;
		try{
			json.put("TaskName", this.TaskName);
			json.put("Money", this.Money);
			json.put("Intro", this.Intro);
			json.put("ResultCode", this.ResultCode);
			json.put("ResultMessage", this.ResultMessage);
			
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
