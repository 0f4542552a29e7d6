package com.dalrotia.xiaobao.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.dalrotia.xiaobao.util.StringUtils;

/**
 * 帖子. The JSON key "Pic" maps to Pic_2, "Audio" to Audio_2 and "PicList" to PicList. IsAd, IsWX,
 * IsSubjectRecommend and PubtimeText are local only and never written.
 */
public class Article extends BaseEntity implements Serializable {

	public Integer ArticleId;
	/**
	 * 分类; the lists overwrite it with the category they asked for.
	 */
	public Integer CategoryId;
	public String Title;
	public String Content;
	/**
	 * 所属专题名称
	 */
	public String Subject;
	/**
	 * 发布时间, epoch milliseconds in JSON.
	 */
	public Date Pubtime;
	/**
	 * Pubtime as shown in the lists, filled by parseJson from Pubtime.
	 */
	public String PubtimeText;
	public Integer UserId;
	public String UserNick;
	public String UserIcon;
	public Integer UserLevel = 0;
	/**
	 * 是否为会员(0=不是，1=是，2=年费)
	 */
	public Integer IsVip = 0;
	public Integer VipPoint = 0;
	public Pic Pic_2;
	/**
	 * 多图; null when the post has only Pic_2.
	 */
	public List<Pic> PicList;
	public Integer PicCount = 0;
	/**
	 * Not null: the post opens in the in-app browser.
	 */
	public String WapUrl;
	/**
	 * Not null: an audio post.
	 */
	public Audio Audio_2;
	// Counters stay 0 when the key is absent.
	public Integer Goods = 0;
	public Integer Shares = 0;
	public Integer Comments = 0;
	public Integer Hits = 0;
	public Integer Favorites = 0;
	/**
	 * 审核状态(1=通过，0=审核中，其他=未通过)
	 */
	public Integer AuditStatus;
	public Integer FavoriteId;

	// Local only: kinds of rows the lists insert between articles.
	public boolean IsAd = false;
	public boolean IsWX = false;
	public boolean IsSubjectRecommend = false;

	/**
	 * Returns null when the input is null or is not a JSON object.
	 */
	public static Article parseJson(String json) {
		Article resu = null;
		if (json != null) {
			try {
				resu = parseJson(new JSONObject(json));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return resu;
	}

	/**
	 * Missing or null keys leave the field at its default. A value of the wrong type stops the
	 * parse there, and the partly filled entity is returned.
	 */
	public static Article parseJson(JSONObject obj) {
		if (obj == null) {
			return null;
		}
		Article resu = new Article();
		try {
			if (!obj.isNull("ArticleId")) {
				// getInt throws on a value that is not a number, ending the parse here with the
				// later fields left unset.
				resu.ArticleId = obj.getInt("ArticleId");
			}
			if (!obj.isNull("CategoryId")) {
				resu.CategoryId = obj.getInt("CategoryId");
			}
			if (!obj.isNull("Title")) {
				resu.Title = obj.getString("Title");
			}
			if (!obj.isNull("Content")) {
				resu.Content = obj.getString("Content");
			}
			if (!obj.isNull("Subject")) {
				resu.Subject = obj.getString("Subject");
			}
			if (!obj.isNull("Pubtime")) {
				resu.Pubtime = new Date(obj.getLong("Pubtime"));
				// Only set when Pubtime is present. toJson does not write it, and a re-parse
				// builds it again from Pubtime.
				resu.PubtimeText = StringUtils.formatSmartDateTime(resu.Pubtime, "yyyy-MM-dd HH:mm");
			}
			if (!obj.isNull("UserId")) {
				resu.UserId = obj.getInt("UserId");
			}
			if (!obj.isNull("UserNick")) {
				resu.UserNick = obj.getString("UserNick");
			}
			if (!obj.isNull("UserIcon")) {
				resu.UserIcon = obj.getString("UserIcon");
			}
			if (!obj.isNull("UserLevel")) {
				// Read through the string form, so 5 and "5" both give 5. Text that is not a
				// number gives 0 instead of stopping the parse.
				resu.UserLevel = parseInt(obj.get("UserLevel").toString());
			}
			if (!obj.isNull("IsVip")) {
				resu.IsVip = parseInt(obj.get("IsVip").toString());
			}
			if (!obj.isNull("VipPoint")) {
				resu.VipPoint = parseInt(obj.get("VipPoint").toString());
			}
			if (!obj.isNull("Pic")) {
				// The key "Pic" fills Pic_2.
				resu.Pic_2 = Pic.parseJson(obj.getJSONObject("Pic"));
			}
			if (!obj.isNull("PicList")) {
				resu.PicList = Pic.parseJsonArray(obj.getJSONArray("PicList"));
			}
			if (!obj.isNull("PicCount")) {
				resu.PicCount = parseInt(obj.get("PicCount").toString());
			}
			if (!obj.isNull("WapUrl")) {
				resu.WapUrl = obj.getString("WapUrl");
			}
			if (!obj.isNull("Audio")) {
				resu.Audio_2 = Audio.parseJson(obj.getJSONObject("Audio"));
			}
			if (!obj.isNull("Goods")) {
				resu.Goods = parseInt(obj.get("Goods").toString());
			}
			if (!obj.isNull("Shares")) {
				resu.Shares = parseInt(obj.get("Shares").toString());
			}
			if (!obj.isNull("Comments")) {
				resu.Comments = parseInt(obj.get("Comments").toString());
			}
			if (!obj.isNull("Hits")) {
				resu.Hits = parseInt(obj.get("Hits").toString());
			}
			if (!obj.isNull("Favorites")) {
				resu.Favorites = parseInt(obj.get("Favorites").toString());
			}
			if (!obj.isNull("AuditStatus")) {
				resu.AuditStatus = obj.getInt("AuditStatus");
			}
			if (!obj.isNull("FavoriteId")) {
				resu.FavoriteId = obj.getInt("FavoriteId");
			}
		} catch (JSONException exp) {
			exp.printStackTrace();
		}
		return resu;
	}

	/**
	 * A null or malformed string gives null, not an empty list.
	 */
	public static ArrayList<Article> parseJsonArray(String json) {
		ArrayList<Article> resu = null;
		if (json != null) {
			try {
				resu = parseJsonArray(new JSONArray(json));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return resu;
	}

	/**
	 * Elements that are not JSON objects are dropped.
	 */
	public static ArrayList<Article> parseJsonArray(JSONArray array) {
		if (array == null) {
			return null;
		}
		ArrayList<Article> resu = new ArrayList<Article>();
		for (int i = 0; i < array.length(); ++i) {
			Article item = null;
			try {
				// getJSONObject throws for an element that is not an object. The catch is per
				// element, so one bad element does not lose the rest.
				item = parseJson(array.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (item != null) {
				resu.add(item);
			}
		}
		return resu;
	}

	/**
	 * Writes every key parseJson reads, so parseJson(toJson()) gives the same article. Null
	 * values are left out; Pubtime is written as epoch milliseconds.
	 */
	public String toJson() {
		JSONObject map = new JSONObject();
		try {
			// JSONObject.put with a null value removes the key, so null fields are left out.
			map.put("ArticleId", ArticleId);
			map.put("CategoryId", CategoryId);
			map.put("Title", Title);
			map.put("Content", Content);
			map.put("Subject", Subject);
			// Written as milliseconds so that parseJson's getLong reads it back.
			if (Pubtime != null) {
				map.put("Pubtime", Pubtime.getTime());
			}
			map.put("UserId", UserId);
			map.put("UserNick", UserNick);
			map.put("UserIcon", UserIcon);
			map.put("UserLevel", UserLevel);
			map.put("IsVip", IsVip);
			map.put("VipPoint", VipPoint);
			if (Pic_2 != null) {
				// Parsed back into an object so it nests as a JSON object rather than as a quoted
				// string.
				map.put("Pic", new JSONObject(Pic_2.toJson()));
			}
			if (PicList != null) {
				JSONArray pics = new JSONArray();
				for (Pic pic : PicList) {
					// Null entries are skipped, so the written list can be shorter than PicList.
					if (pic != null) {
						pics.put(new JSONObject(pic.toJson()));
					}
				}
				map.put("PicList", pics);
			}
			map.put("PicCount", PicCount);
			map.put("WapUrl", WapUrl);
			if (Audio_2 != null) {
				map.put("Audio", new JSONObject(Audio_2.toJson()));
			}
			map.put("Goods", Goods);
			map.put("Shares", Shares);
			map.put("Comments", Comments);
			map.put("Hits", Hits);
			map.put("Favorites", Favorites);
			map.put("AuditStatus", AuditStatus);
			map.put("FavoriteId", FavoriteId);
			return map.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only when a put fails.
		return null;
	}

	@Override
	public String toString() {
		return toJson();
	}
}
