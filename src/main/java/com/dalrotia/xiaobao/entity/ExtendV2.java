/*
 * Holds one message part, which is text, a picture or audio as named by Type and the MESSAGE_TYPE_
 * constants, and converts it to and from JSON. parseJson reads Type, Content and the nested Pic
 * and Audio objects whatever the Type is. toJson writes them back, nesting Pic and Audio as
 * objects, and toString returns that text.
 */
package com.dalrotia.xiaobao.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扩展
 */
public class ExtendV2 extends BaseEntity implements Serializable{

	/**
	 * 文本内容
	 */
	public String Content;
	
	/**
	 * 消息类型(1=文本，2=图片，3=音频)
	 */
	public Integer Type;
	
	/**
	 * 语音
	 */
	public Audio Audio_2;
	
	/**
	 * 图片
	 */
	public Pic Pic_2;
	
	/**
	 * 表情集合
	 */
	public static final int MESSAGE_TYPE_SMILES = 1;

	public static final int MESSAGE_TYPE_PIC = 2;

	public static final int MESSAGE_TYPE_AUDIO = 3;
	
	/**
	 * Null or malformed text gives null; the parse error is printed.
	 */
	public static ExtendV2 parseJson(String jsonString){
		ExtendV2 jsonEntity = null;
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
	 * Every key is read regardless of Type, so one part can carry both Content and a Pic. A
	 * missing or null key leaves its field null, and a JSONException stops the keys after it.
	 */
	public static ExtendV2 parseJson(JSONObject json) {
		ExtendV2 jsonEntity = null;
		if (json!=null){
			jsonEntity = new ExtendV2();
			try {
				if (!json.isNull("Type")){
					jsonEntity.Type = json.getInt("Type");
				}
				if (!json.isNull("Content")){
					jsonEntity.Content = json.getString("Content");
				}
				if (!json.isNull("Pic")){
					jsonEntity.Pic_2 = Pic.parseJson(json.getJSONObject("Pic"));
				}
				if (!json.isNull("Audio")){
					jsonEntity.Audio_2 = Audio.parseJson(json.getJSONObject("Audio"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonEntity;
	}

	public String toJson(){
		JSONObject json = new JSONObject();
		String jsonString = null;
		try{
			json.put("Type", this.Type);
			json.put("Content", this.Content);
			// Pic and Audio are re-parsed from their toJson text so they nest as objects, which is
			// what parseJson's getJSONObject needs. Null ones are left out of the output.
			if (this.Pic_2!=null)
				json.put("Pic", new JSONObject(this.Pic_2.toJson()));
			if (this.Audio_2!=null)
				json.put("Audio", new JSONObject(this.Audio_2.toJson()));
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
