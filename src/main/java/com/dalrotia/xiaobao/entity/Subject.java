/*
 * Holds a topic or campaign description and converts it to and from JSON. Text goes through the
 * string overloads into the JSONObject parser, which fills only keys that are present and
 * non-null; the JSONArray parser repeats that per element and drops entries that are not objects.
 * toJson emits the same key names the parser reads, and toString returns that JSON.
 */
package com.dalrotia.xiaobao.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Subject extends BaseEntity implements Serializable {

	public Integer SubjectId; // 专题编号
	public Integer CanPostArticle; // 是否可投稿
	public String Name; // 专题名称
	public String Banner; // 专题大图
	public String Icon; // 专题图标
	public String Intro; // 专题简介
	/**
	 * The time and count fields start at 0 instead of null, so a missing key reads as 0 and these
	 * keys are still written by toJson.
	 */
	public Long BeginTime = 0L; // 活动开始时间
	public Long EndTime = 0L; // 活动结束时间
	public String Rule; // 活动规则
	public String Award; // 活动奖励
	public Integer Members = 0; // 参与人数
	public Long Pubtime = 0L; // 发布时间

	public static Subject parseJson(String content) {
		Subject entity = null;
		if (content != null) {
			try {
				JSONObject jsonobj = new JSONObject(content);
				entity = Subject.parseJson(jsonobj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return entity;
	}

	public static Subject parseJson(JSONObject jsonobj) {
		if (jsonobj == null) {
			return null;
		}
		Subject entity = new Subject();
		// Any JSONException aborts the remaining checks while keeping what was already assigned,
		// so a bad BeginTime value leaves EndTime through Pubtime at their defaults.
		try {

			if (!jsonobj.isNull("SubjectId")) {
				entity.SubjectId = jsonobj.getInt("SubjectId");
			}

			if (!jsonobj.isNull("CanPostArticle")) {
				entity.CanPostArticle = jsonobj.getInt("CanPostArticle");
			}

			if (!jsonobj.isNull("Name")) {
				entity.Name = jsonobj.getString("Name");
			}

			if (!jsonobj.isNull("Banner")) {
				entity.Banner = jsonobj.getString("Banner");
			}

			if (!jsonobj.isNull("Icon")) {
				entity.Icon = jsonobj.getString("Icon");
			}

			if (!jsonobj.isNull("Intro")) {
				entity.Intro = jsonobj.getString("Intro");
			}

			if (!jsonobj.isNull("BeginTime")) {
				// getLong takes the number as sent; no unit conversion happens here, so the value
				// keeps whatever scale the JSON used.
				entity.BeginTime = jsonobj.getLong("BeginTime");
			}

			if (!jsonobj.isNull("EndTime")) {
				entity.EndTime = jsonobj.getLong("EndTime");
			}

			if (!jsonobj.isNull("Rule")) {
				entity.Rule = jsonobj.getString("Rule");
			}

			if (!jsonobj.isNull("Award")) {
				entity.Award = jsonobj.getString("Award");
			}

			if (!jsonobj.isNull("Members")) {
				entity.Members = jsonobj.getInt("Members");
			}

			if (!jsonobj.isNull("Pubtime")) {
				entity.Pubtime = jsonobj.getLong("Pubtime");
			}

		} catch (JSONException exp) {
			exp.printStackTrace();
		}
		return entity;
	}

	public static ArrayList<Subject> parseJsonArray(String content) {
		ArrayList<Subject> entities = null;
		if (content == null) {
			return entities;
		}
		try {
			JSONArray jsonarray = new JSONArray(content);
			entities = Subject.parseJsonArray(jsonarray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return entities;
	}

	public static ArrayList<Subject> parseJsonArray(JSONArray jsonarray) {
		if (jsonarray == null) {
			return null;
		}
		ArrayList<Subject> entities = new ArrayList<Subject>();
		for (int i = 0; i < jsonarray.length(); i++) {
			Subject entity = null;
			try {
				entity = Subject.parseJson(jsonarray.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (entity != null) {
				entities.add(entity);
			}
		}
		return entities;
	}

	public String toJson() {
		String result = null;

		JSONObject jsonobj = new JSONObject();
		try {
			// JSONObject.put with a null value stores no key, so a Subject whose SubjectId, Name
			// or another reference field is null produces JSON without that key, which the parser
			// then treats the same as absent.
			jsonobj.put("SubjectId", SubjectId);
			jsonobj.put("CanPostArticle", CanPostArticle);
			jsonobj.put("Name", Name);
			jsonobj.put("Icon", Icon);
			jsonobj.put("Banner", Banner);
			jsonobj.put("Intro", Intro);
			jsonobj.put("BeginTime", BeginTime);
			jsonobj.put("EndTime", EndTime);
			jsonobj.put("Rule", Rule);
			jsonobj.put("Award", Award);
			jsonobj.put("Members", Members);
			jsonobj.put("Pubtime", Pubtime);
			result = jsonobj.toString();
		} catch (JSONException exp) {
			exp.printStackTrace();
		}
		return result;
	}

	@Override
	public String toString() {
		return this.toJson();
	}

}
