/*
 * Describes a downloadable app and converts it to and from JSON. parseJson copies each present key
 * into the matching field, and parseJsonArray applies it to every array element and keeps the ones
 * that parse. toJson writes the same eleven keys back, dropping any whose value is null. Status
 * holds a number matching the three STATUS constants, and TotalBytes and Completed hold download
 * byte counts. AdId, SizeText, LocalFile and Platform are neither read nor written here, so they
 * keep whatever the caller sets.
 */
package com.dalrotia.xiaobao.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameApp extends BaseEntity implements Serializable {
	
	/**
	 * These are the values kept in Status; parseJson copies the incoming Status without checking
	 * that it is one of them.
	 */
	public final static int STATUS_NORMAL = 0;
	public final static int STATUS_DOWNLOADING = 1;
	public final static int STATUS_WAITING = 2;
	
	public Integer AppId;
	public String Icon;
	public String Name;
	public String PackageName; //应用包名，用来标识应用
	public String Intro;

	public Integer Status = STATUS_NORMAL; // 应用状态：0：正常，1：下载中，2：等待中
	/**
	 * Both start at 0 instead of null and stay 0 when the JSON lacks the key, so they can be
	 * unboxed before any download data is parsed.
	 */
	public Long TotalBytes=0l; //下载总大小
	public Long Completed=0l; // 已下载数据大小
	public String Url;
	public String AdId;	// 广告编号
	public Integer Downloads; // 下载次数
	public String SizeText = null;
	public String LocalFile; // 下载到本地的文件路径
	public Integer Score = 0; // 评分
	public String Platform = null;
	
	public static GameApp parseJson(String json) {
		GameApp app = null;
		try {
			if (json != null) {
				JSONObject obj = new JSONObject(json);
				app = parseJson(obj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return app;
	}
	
	/**
	 * A non-null obj always returns an app; a JSONException from a mistyped key stops parsing
	 * there, prints the trace and returns the fields set so far.
	 */
	public static GameApp parseJson(JSONObject obj) {
		GameApp app = null;
		if (obj == null) {
			return app;
		}
		else {
			app = new GameApp();
			try {
				if ( !obj.isNull("AppId")) {
					app.AppId = obj.getInt("AppId");
				}
				
				if ( !obj.isNull("Icon")) {
					app.Icon = obj.getString("Icon");
				}
				
				if ( !obj.isNull("Name")) {
					app.Name = obj.getString("Name");
				}
				
				if ( !obj.isNull("PackageName")) {
					app.PackageName = obj.getString("PackageName");
				}
				
				if ( !obj.isNull("Intro")) {
					app.Intro = obj.getString("Intro");
				}
				
				if ( !obj.isNull("Status")) {
					app.Status = obj.getInt("Status");
				}
				
				if ( !obj.isNull("TotalBytes")) {
					app.TotalBytes = obj.getLong("TotalBytes");
				}
				
				if ( !obj.isNull("Completed")) {
					app.Completed = obj.getLong("Completed");
				}
				
				if ( !obj.isNull("Url")) {
					app.Url = obj.getString("Url");
				}
				
				if ( !obj.isNull("Downloads")) {
					app.Downloads = obj.getInt("Downloads");
				}
				
				if ( !obj.isNull("Score")) {
					app.Score = obj.getInt("Score");
				}
			} catch (JSONException exp) {
				exp.printStackTrace();
			}
		}
		return app;
	}
	
	public static ArrayList<GameApp> parseJsonArray(String json) {
		ArrayList<GameApp> appCollection = null;
		try {
			if (json != null) {
				JSONArray array = new JSONArray(json);
				appCollection = parseJsonArray(array);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return appCollection;
	}
	
	/**
	 * Elements that are not JSON objects are skipped, so the result can be shorter than the array;
	 * a null array gives null instead of an empty list.
	 */
	public static ArrayList<GameApp> parseJsonArray(JSONArray array) {
		ArrayList<GameApp> appCollection = null;
		if (array == null) {
			return appCollection;
		}
		else {
			appCollection = new ArrayList<GameApp>();
		}

		for (int i = 0; i < array.length(); i++) {
			GameApp app = null;
			try {
				app = GameApp.parseJson(array.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if (app != null) {
				appCollection.add(app);
			}
		}
		
		return appCollection;
	}
	
	/**
	 * org.json drops null values, so a missing Url, Downloads or other null field leaves the
	 * output with fewer than eleven keys.
	 */
	public String toJson() {
		String json = null;
		JSONObject map = new JSONObject();
		try {
			map.put("AppId", AppId);
			map.put("Icon", Icon);
			map.put("Name", Name);
			map.put("PackageName", PackageName);
			map.put("Intro", Intro);
			map.put("Status", Status);
			map.put("TotalBytes", TotalBytes);
			map.put("Completed", Completed);
			map.put("Url", Url);
			map.put("Downloads", Downloads);
			map.put("Score", Score);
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
