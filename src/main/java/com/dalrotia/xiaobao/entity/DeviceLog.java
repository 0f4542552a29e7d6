/*
 * Holds one record of a user and the device and app they run, such as hardware identifiers, OS and
 * app versions, SIM data, screen, network and channel, and converts it to and from JSON text.
 * Strings go through a JSONObject into parseJson, which copies each known key that is present and
 * not null into the field of the same name. parseJsonArray repeats this for each array element.
 * toJson builds the JSON text that toString returns.
 */
package com.dalrotia.xiaobao.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceLog extends BaseEntity implements Serializable{

	/**
	 * UserId is the only numeric field; every other field is read with getString.
	 */
	public Integer UserId;
	public String UserName;
	public String IMEI;
	public String Device;
	public String DeviceId;
	public String OSVersion;
	public String AppVersion;
	public String IMSI;
	public String ICCID;
	public String PhoneNumber;
	public String MCCMNC;
	public String Screen;
	public String Network;
	public String AppChannel;
	public String AndroidId;

	
	/**
	 * Null or malformed text gives null; the parse error is printed.
	 */
	public static DeviceLog parseJson(String jsonString){
		DeviceLog jsonEntity = null;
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
	 * A key that is absent or JSON null leaves its field null. getString also converts numbers, so
	 * a number sent for a string key, such as an IMEI, is stored as its decimal text. UserId must
	 * be an integer; otherwise the JSONException stops all keys after it, and the partly filled
	 * object is returned.
	 */
	public static DeviceLog parseJson(JSONObject json) {
		DeviceLog jsonEntity = null;
		if (json!=null){
			jsonEntity = new DeviceLog();
			try {
				if (!json.isNull("UserId")){
					jsonEntity.UserId = json.getInt("UserId");
				}
				if (!json.isNull("UserName")){
					jsonEntity.UserName = json.getString("UserName");
				}
				if (!json.isNull("IMEI")){
					jsonEntity.IMEI = json.getString("IMEI");
				}
				if (!json.isNull("Device")){
					jsonEntity.Device = json.getString("Device");
				}
				if (!json.isNull("DeviceId")){
					jsonEntity.DeviceId = json.getString("DeviceId");
				}
				if (!json.isNull("OSVersion")){
					jsonEntity.OSVersion = json.getString("OSVersion");
				}
				if (!json.isNull("AppVersion")){
					jsonEntity.AppVersion = json.getString("AppVersion");
				}
				if (!json.isNull("IMSI")){
					jsonEntity.IMSI = json.getString("IMSI");
				}
				if (!json.isNull("ICCID")){
					jsonEntity.ICCID = json.getString("ICCID");
				}
				if (!json.isNull("PhoneNumber")){
					jsonEntity.PhoneNumber = json.getString("PhoneNumber");
				}
				if (!json.isNull("MCCMNC")){
					jsonEntity.MCCMNC = json.getString("MCCMNC");
				}
				if (!json.isNull("Screen")){
					jsonEntity.Screen = json.getString("Screen");
				}
				if (!json.isNull("Network")){
					jsonEntity.Network = json.getString("Network");
				}
				if (!json.isNull("AppChannel")){
					jsonEntity.AppChannel = json.getString("AppChannel");
				}
				if (!json.isNull("AndroidId")){
					jsonEntity.AndroidId = json.getString("AndroidId");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonEntity;
	}
	
	
	/**
	 * 设备日志列表
	 */
	public static ArrayList<DeviceLog> parseJsonArray(String listJsonString){
		ArrayList<DeviceLog> jsonArray = null;
		try {
			// Text that is not a JSON array throws here, and null is returned.
			JSONArray list = new JSONArray(listJsonString);
			jsonArray = parseJsonArray(list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonArray;
	}
	
	/**
	 * A null array gives null. Each element that getJSONObject rejects is skipped, so positions in
	 * the result can differ from those in the input.
	 */
	public static ArrayList<DeviceLog> parseJsonArray(JSONArray listJson){
		ArrayList<DeviceLog> jsonArray = null;
		if (listJson!=null){
			jsonArray = new ArrayList<DeviceLog>();
			for (int i=0; i<listJson.length(); i++){
				DeviceLog jsonProduct = null;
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
	 * Null fields are dropped from the output, since put with a null value removes the key. The
	 * result is null if a put fails.
	 */
	public String toJson(){
		JSONObject json = new JSONObject();
		String jsonString = null;
		try{
			json.put("UserId", this.UserId);
			json.put("UserName", this.UserName);
			json.put("IMEI", this.IMEI);
			json.put("Device", this.Device);
			json.put("DeviceId", this.DeviceId);
			json.put("OSVersion", this.OSVersion);
			json.put("AppVersion", this.AppVersion);
			json.put("IMSI", this.IMSI);
			json.put("ICCID", this.ICCID);
			json.put("PhoneNumber", this.PhoneNumber);
			json.put("MCCMNC", this.MCCMNC);
			json.put("Screen", this.Screen);
			json.put("Network", this.Network);
			json.put("AppChannel", this.AppChannel);

			jsonString = json.toString();
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonString;
	}
	
	/**
	 * String conversion yields the JSON text built by toJson, or null if that failed.
	 */
	public String toString(){
		return toJson();
	}
}
