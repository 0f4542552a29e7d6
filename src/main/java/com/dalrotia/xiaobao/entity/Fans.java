/*
 * Maps a follower or followee record between JSON and public fields. parseJson builds one instance
 * from a JSON string or object, and parseJsonArray builds a list by running parseJson on each
 * array element. toJson writes the fields back as a JSON string, which toString also returns. A
 * key that is absent or JSON null leaves its field at the declared default, so counts read 0 and
 * strings stay null. Each parse step catches JSONException, prints it and returns what it has
 * instead of throwing.
 */
package com.dalrotia.xiaobao.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fans extends BaseEntity implements Serializable {
	public Integer AttentionId;
	public Integer UserId;
	public String UserName;
	public String UserNick;
	public String UserIcon;
	public String Gender;
	public Integer Posts = 0;					//帖子数量
	public Integer Point = 0; 	
	public java.util.Date AttentionTime; // 关注时间 
	public Integer IsVip = 0;
	public Integer VipPoint = 0;
	public Integer Attentions = 0;	//关注数量
	public Integer Fans = 0;			//粉丝数量
	public double LonX = 0;
	public double LatY = 0;
	public String Location; // 地理位置
	
	/**
	 * Returns null both when json is null and when it is not a JSON object; the exception is
	 * printed, not rethrown.
	 */
	public static Fans parseJson(String json) {
		Fans fans = null;
		try {
			if (json != null) {
				JSONObject obj = new JSONObject(json);
				fans = parseJson(obj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fans;
	}
	
	/**
	 * A non-null obj always yields an instance; if a getter throws partway, fields set before the
	 * failing key keep their values and the rest keep their defaults.
	 */
	public static Fans parseJson(JSONObject obj) {
		Fans fans = null;
		if (obj == null) {
			return fans;
		}
		else {
			fans = new Fans();
			try {
				if (!obj.isNull("LonX")) {
					fans.LonX = obj.getDouble("LonX");
				}
				
				if (!obj.isNull("LatY")) {
					fans.LatY = obj.getDouble("LatY");
				}
				
				if (!obj.isNull("Location")) {
					fans.Location = obj.getString("Location");
				}
				
				if ( !obj.isNull("AttentionId")) {
					fans.AttentionId = obj.getInt("AttentionId");
				}
				
				if ( !obj.isNull("UserId")) {
					fans.UserId = obj.getInt("UserId");
				}
				
				if ( !obj.isNull("IsVip")) {
					fans.IsVip = obj.getInt("IsVip");
				}
				
				if ( !obj.isNull("VipPoint")) {
					fans.VipPoint = obj.getInt("VipPoint");
				}
				
				if ( !obj.isNull("UserName")) {
					fans.UserName = obj.getString("UserName");
				}
				
				if ( !obj.isNull("UserNick")) {
					fans.UserNick = obj.getString("UserNick");
				}
				
				if ( !obj.isNull("UserIcon")) {
					fans.UserIcon = obj.getString("UserIcon");
				}
				
				if ( !obj.isNull("Gender")) {
					fans.Gender = obj.getString("Gender");
				}
				
				// The four counts go through parseInt on the value's string form instead of
				// getInt, so a number such as 12 and a string such as "12" reach the same helper.
				if ( !obj.isNull("Posts")) {
					fans.Posts = parseInt(obj.get("Posts").toString());
				}
				
				if ( !obj.isNull("Point")) {
					fans.Point = parseInt(obj.get("Point").toString());
				}
				
				if ( !obj.isNull("Fans")) {
					fans.Fans = parseInt(obj.get("Fans").toString());
				}
				
				if ( !obj.isNull("Attentions")) {
					fans.Attentions = parseInt(obj.get("Attentions").toString());
				}
				
				if ( !obj.isNull("AttentionTime")) {
					// AttentionTime is read through parseLong and wrapped in a Date, which treats
					// the value as milliseconds since the epoch.
					fans.AttentionTime = new Date(parseLong(obj.get("AttentionTime").toString()));
				}
			} catch (JSONException exp) {
				exp.printStackTrace();
			}
		}
		return fans;
	}
	
	public static ArrayList<Fans> parseJsonArray(String json) {
		ArrayList<Fans> fansCollection = null;
		try {
			if (json != null) {
				JSONArray array = new JSONArray(json);
				fansCollection = parseJsonArray(array);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fansCollection;
	}
	
	public static ArrayList<Fans> parseJsonArray(JSONArray array) {
		ArrayList<Fans> fansCollection = null;
		if (array == null) {
			return fansCollection;
		}
		else {
			fansCollection = new ArrayList<Fans>();
		}

		// An element that is not a JSON object makes getJSONObject throw, leaves fans null and is
		// skipped, so the list can be shorter than the array.
		for (int i = 0; i < array.length(); i++) {
			Fans fans = null;
			try {
				fans = parseJson(array.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if (fans != null) {
				fansCollection.add(fans);
			}
		}
		
		return fansCollection;
	}
	
	public String toJson() {
		String json = null;
		// AttentionId and AttentionTime are not written, and org.json drops any key whose value is
		// null, so parsing this output leaves those fields and any null strings unset.
		JSONObject map = new JSONObject();
		try {
			map.put("LonX", LonX);
			map.put("LatY", LatY);
			map.put("Location", Location);
			map.put("UserId", UserId);
			map.put("UserName", UserName);
			map.put("UserNick", UserNick);
			map.put("UserIcon", UserIcon);
			map.put("Gender", Gender);
			map.put("Posts", Posts);
			map.put("Point", Point);
			map.put("Fans", Fans);
			map.put("IsVip", IsVip);
			map.put("VipPoint", VipPoint);
			map.put("Attentions", Attentions);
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
