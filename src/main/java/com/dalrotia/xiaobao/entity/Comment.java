/*
 * Holds one reply and converts it to and from JSON text, adding reply fields to those inherited
 * from Article. parseJson(String) turns the text into a JSONObject and hands it to
 * parseJson(JSONObject), which copies each known key that is present and not null.
 * parseCommentJsonArray runs that same per-object parse over every element of a JSONArray. toJson
 * builds the JSON text under the same keys, nesting Face, Smilies, Pic and Audio as objects so
 * parseJson can read them again. toString returns that text.
 */
package com.dalrotia.xiaobao.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 回复
 */
public class Comment extends Article implements Serializable{
    
	/**
	 * 回复的ID
	 */
	public Integer CommentId;
	/**
	 * 回复的内容
	 */
	public String Comment;
	/**
	 * 回复的样式
	 */
	public String CommentStyle;
	/**
	 * 回复的样式
	 */
	public TextStyle style;
	/**
	 * 回复人icon
	 */
	public Pic Face;

	/**
	 * 表情集合
	 */
	public Smilies Smilies_2;
	
	/**
	 * 回复的点赞数
	 */
	public Integer CommentGoods = 0;
	/**
	 * 回复的@用户ID
	 */
	public Integer AtUserId = 0;
	/**
	 * 回复的@用户回复ID
	 */
	public Integer AtCommentId = 0;
	/**
	 * 楼层
	 */
	public Integer Floor = 1;
	/**
	 * 是否为会员(0=不是，1=是)
	 */
	public Integer IsVip = 0;
	/**
	 * 会员积分
	 */
	public Integer VipPoint = 0;

	public List<NameValue> Paragraphs;
	
	/**
	 * Returns null when the text is null or is not a JSON object; the parse error is printed, not
	 * thrown.
	 */
	public static Comment parseJson(String jsonString){
		Comment jsonEntity = null;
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
	 * Never returns null for a non-null object. A key that is missing or holds JSON null is
	 * skipped, so its field keeps its default; for example, {"Floor":null} leaves Floor at 1 and
	 * CommentGoods at 0.
	 */
	public static Comment parseJson(JSONObject json) {
		Comment jsonEntity = null;
		if (json!=null){
			jsonEntity = new Comment();
			// All keys share one try block. A JSONException on any key, such as a CommentId that
			// is not a number, stops the keys after it, and the partly filled reply is still
			// returned.
			try {
				if (!json.isNull("CommentId")){
					jsonEntity.CommentId = json.getInt("CommentId");
				}
				if (!json.isNull("ArticleId")){
					jsonEntity.ArticleId = json.getInt("ArticleId");
				}
				if (!json.isNull("Title")){
					jsonEntity.Title = json.getString("Title");
				}
				if (!json.isNull("UserId")){
					jsonEntity.UserId = json.getInt("UserId");
				}
				if (!json.isNull("UserNick")){
					jsonEntity.UserNick = json.getString("UserNick");
				}
				if (!json.isNull("UserIcon")){
					jsonEntity.UserIcon = json.getString("UserIcon");
				}
				if (!json.isNull("UserLevel")){
					jsonEntity.UserLevel = json.getInt("UserLevel");
				}
				if (!json.isNull("Comment")){
					jsonEntity.Comment = json.getString("Comment");
				}
				if (!json.isNull("CommentStyle")){
					jsonEntity.CommentStyle = json.getString("CommentStyle");
				}
				if (!json.isNull("Face")){
					// Face must be a nested object, since getJSONObject throws a JSONException if
					// the value is a string or a number.
					jsonEntity.Face = Pic.parseJson(json.getJSONObject("Face"));
				}
				if (!json.isNull("Content")){
					jsonEntity.Content = json.getString("Content");
				}
				if (!json.isNull("Pic")){
					// The JSON key Pic is stored in the inherited Pic_2, and toJson writes it back
					// under the key Pic.
					jsonEntity.Pic_2 = Pic.parseJson(json.getJSONObject("Pic"));
				}
				if (!json.isNull("Smilies")){
					jsonEntity.Smilies_2 = Smilies.parseJson(json.getJSONObject("Smilies"));
				}
				if (!json.isNull("Audio")){
					jsonEntity.Audio_2 = Audio.parseJson(json.getJSONObject("Audio"));
				}
				if (!json.isNull("Goods")){
					jsonEntity.Goods = json.getInt("Goods");
				}
				if (!json.isNull("Shares")){
					jsonEntity.Shares = json.getInt("Shares");
				}
				if (!json.isNull("Comments")){
					jsonEntity.Comments = json.getInt("Comments");
				}
				if (!json.isNull("Hits")){
					jsonEntity.Hits = json.getInt("Hits");
				}
				if (!json.isNull("Favorites")){
					jsonEntity.Favorites = json.getInt("Favorites");
				}
				if (!json.isNull("CommentGoods")){
					jsonEntity.CommentGoods = json.getInt("CommentGoods");
				}
				if (!json.isNull("AtUserId")){
					jsonEntity.AtUserId = json.getInt("AtUserId");
				}
				if (!json.isNull("AtCommentId")){
					jsonEntity.AtCommentId = json.getInt("AtCommentId");
				}
				if (!json.isNull("Pubtime")){
					// Pubtime is read as epoch milliseconds, the same number toJson writes from
					// Date.getTime, so a round trip keeps the time.
					jsonEntity.Pubtime = new Date(json.getLong("Pubtime"));
				}
				if (!json.isNull("Floor")){
					jsonEntity.Floor = json.getInt("Floor");
				}
				if (!json.isNull("PicCount")){
					jsonEntity.PicCount = json.getInt("PicCount");
				}
				if (!json.isNull("WapUrl")){
					jsonEntity.WapUrl = json.getString("WapUrl");
				}
				if (!json.isNull("IsVip")){
					jsonEntity.IsVip = json.getInt("IsVip");
				}
				if (!json.isNull("VipPoint")){
					jsonEntity.VipPoint = json.getInt("VipPoint");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonEntity;
	}
	

	/**
	 * 回复列表
	 */
	public static ArrayList<Comment> parseCommentJsonArray(String listJsonString){
		// Returns null when the text is not a JSON array; the error is printed.
		ArrayList<Comment> jsonArray = null;
		try {
			JSONArray list = new JSONArray(listJsonString);
			jsonArray = parseCommentJsonArray(list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonArray;
	}
	
	/**
	 * 回复列表
	 */
	public static ArrayList<Comment> parseCommentJsonArray(JSONArray listJson){
		ArrayList<Comment> jsonArray = null;
		// A null array gives null rather than an empty list, while an empty array gives an empty
		// list.
		if (listJson!=null){
			jsonArray = new ArrayList<Comment>();
			for (int i=0; i<listJson.length(); i++){
				Comment jsonEntity = null;
				try {
					// An element that is not an object makes getJSONObject throw, and that element
					// is skipped; for example, [{...}, 5, {...}] gives two replies in their
					// original order.
					jsonEntity = parseJson( listJson.getJSONObject(i) );
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// jsonEntity stays null only when getJSONObject failed, so this check is what
				// drops those elements.
				if (jsonEntity!=null){
					jsonArray.add(jsonEntity);
				}
			}
		}
		return jsonArray;
	}
	
	/**
	 * Null fields are left out of the output, because putting a null value into a JSONObject
	 * removes the key. The result is null if any put throws.
	 */
	public String toJson(){
		JSONObject json = new JSONObject();
		String jsonString = null;
		
		try{
			json.put("CommentId", this.CommentId);
			json.put("ArticleId", this.ArticleId);
			json.put("UserId", this.UserId);
			json.put("UserNick", this.UserNick);
			json.put("UserIcon", this.UserIcon);
			json.put("UserLevel", this.UserLevel);
			json.put("IsVip", this.IsVip);
			json.put("VipPoint", this.VipPoint);
			
			// Without this check, getTime would fail on a reply that has no time.
			if (this.Pubtime!=null){
				json.put("Pubtime", this.Pubtime.getTime());
			}
			
			json.put("Comment", this.Comment);
			json.put("CommentStyle", this.CommentStyle);
			// Nested entities are re-parsed from their toJson text so they are stored as objects,
			// not as quoted strings, which is the shape parseJson's getJSONObject expects.
			if (this.Face!=null)
				json.put("Face", new JSONObject(this.Face.toJson()));
			if (this.Smilies_2!=null)
				json.put("Smilies", new JSONObject(this.Smilies_2.toJson()));
			
			json.put("Title", this.Title);
			json.put("Content", this.Content);
			if (this.Pic_2!=null)
				json.put("Pic", new JSONObject(this.Pic_2.toJson()));
			if (this.Audio_2!=null)
				json.put("Audio", new JSONObject(this.Audio_2.toJson()));
			json.put("Goods", this.Goods);
			json.put("Shares", this.Shares);
			json.put("Comments", this.Comments);
			json.put("Hits", this.Hits);
			json.put("Favorites", this.Favorites);
			json.put("CommentGoods", this.CommentGoods);
			json.put("AtUserId", this.AtUserId);
			json.put("AtCommentId", this.AtCommentId);
			json.put("Floor", this.Floor);
			json.put("PicCount", this.PicCount);
			json.put("WapUrl", this.WapUrl);
			jsonString = json.toString();
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsonString;
	}
	
	/**
	 * Any string conversion, such as logging, produces the JSON text, or null if serialising
	 * failed.
	 */
	public String toString(){
		return toJson();
	}

}
