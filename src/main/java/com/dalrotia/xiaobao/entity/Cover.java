/*
 * Holds a named group of pictures with an integer type and converts it to and from JSON text. Text
 * goes through a JSONObject into parseJson, which passes the list key on to Pic.parseJsonArray.
 * parseJsonArray applies the same object parse to each array element. toJson writes the three keys
 * back, and toString returns that text.
 */
package com.dalrotia.xiaobao.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cover extends BaseEntity implements Serializable{

	public Integer type;
	
	public String name;
	
	public List<Pic> list;
	
	/**
	 * Null or unparseable text gives null; the error is printed.
	 */
	public static Cover parseJson(String jsonString){
		Cover jsonEntity = null;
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
	 * A missing or JSON-null key leaves its field null. A JSONException on one key, such as a
	 * non-numeric type, stops the later keys, but the partial cover is still returned.
	 */
	public static Cover parseJson(JSONObject json) {
		Cover jsonEntity = null;
		if (json!=null){
			jsonEntity = new Cover();
			try {
				if (!json.isNull("type")){
					jsonEntity.type = json.getInt("type");
				}
				if (!json.isNull("name")){
					jsonEntity.name = json.getString("name");
				}
				if (!json.isNull("list")){
					jsonEntity.list = Pic.parseJsonArray(json.getJSONArray("list"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonEntity;
	}
	

	/**
	 * A null string is checked before parsing and gives null, as does text that is not a JSON
	 * array.
	 */
	public static ArrayList<Cover> parseJsonArray(String listJsonString){
		ArrayList<Cover> jsonArray = null;
		try {
			if (listJsonString!=null){
				JSONArray list = new JSONArray(listJsonString);
				jsonArray = parseJsonArray(list);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonArray;
	}
	
	/**
	 * Elements that are not objects are skipped; for example, an array of three with a number in
	 * the middle yields two covers, in order.
	 */
	public static ArrayList<Cover> parseJsonArray(JSONArray listJson){
		ArrayList<Cover> jsonArray = null;
		if (listJson!=null){
			jsonArray = new ArrayList<Cover>();
			for (int i=0; i<listJson.length(); i++){
				Cover jsonEntity = null;
				try {
					jsonEntity = parseJson( listJson.getJSONObject(i) );
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (jsonEntity!=null){
					jsonArray.add(jsonEntity);
				}
			}
		}
		return jsonArray;
	}
	
	/**
	 * The type field is written under the key "type", which parseJson reads. The list is put
	 * as a JSON array of each Pic's toJson.
	 */
	public String toJson(){
		JSONObject json = new JSONObject();
		String jsonString = null;
		try{
			json.put("type", this.type);
			json.put("name", this.name);
			// A null list is put as null, which leaves the list key out of the output entirely.
			json.put("list", this.list == null ? null : new JSONArray(this.list.toString()));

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
