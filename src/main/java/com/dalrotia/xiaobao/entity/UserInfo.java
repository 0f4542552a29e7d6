/*
 * Represents a user profile and translates it between JSON and public fields. Text enters through
 * the string overloads, becomes a JSONObject or JSONArray, and reaches the object parser, which
 * copies each present, non-null key; the array parser applies that per element and keeps only
 * elements that are objects. Counters, flags and VIP data go through the inherited parseInt,
 * parseLong and parseBoolean helpers on the value's text form, while strings and coordinates use
 * the library getters. toJson writes the same keys back and toString returns that text.
 */
package com.dalrotia.xiaobao.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人信息
 * 
 */
public class UserInfo extends BaseEntity implements Serializable {

	public Integer UserId; // 编号
	/**
	 * Counters and VIP fields are initialised to 0, not null, so absent keys read as 0 and are
	 * always written by toJson; UserId, by contrast, stays null when missing.
	 */
	public Integer UserNumber = 0; // 用户编号
	public String Platform; // 来源平台
	public String UserName; // 用户名
	public String UserNick; // 昵称
	public String UserIcon; // 头像
	public String Gender; // 性别
	public String HomeUrl; // 主页
	public Integer Level = 0; // 等级
	public Integer Favorites = 0; // 收藏数
	public Integer Comments = 0; // 评论数
	public Integer Posts = 0; // 投稿数
	public Integer AuditedPosts = 0; // 审核通过数
	public Integer Money = 0; // 钱
	public Integer Point = 0; // 积分
	public String Mobile; // 手机号码
	public String QQ; // qq号码
	public String City; // 所在地
	public String Address; // 联系地址
	public String RealName; // 真实姓名
	public Integer AllMessages = 0; // 所有消息
	public Integer UnreadMessages = 0; // 未读消息
	public Integer Attentions = 0; // 关注数量
	public Integer Fans = 0; // 粉丝数量
	/**
	 * CanMessage defaults to true and IsAttentioned to false, so a profile without these keys
	 * keeps those values.
	 */
	public boolean IsAttentioned = false; // 是否关注
	public boolean CanMessage = true; // 是否可发消息
	public Integer Messages = 0; // 消息数
	/**
	 * CanTryoutVip starts at 1, the opposite default to IsVip, so an absent key leaves it at 1.
	 */
	public Integer CanTryoutVip = 1; //是否可以使用试用vip
	public Integer IsVip = 0; // 是否Vip用户
	public Long VipExpires = 0L; // VIP过期时间
	public Integer VipPoint = 0; //VIP积分（影响VIP等级）
	public String CurrentCover; // 封面大图（使用中）
	public String CommentStyle; // 评论样式
	public String Location; // 位置信息
	/**
	 * Coordinates default to 0, so a profile without LonX and LatY cannot be told apart from one
	 * at 0,0.
	 */
	public double LonX = 0; // 经度
	public double LatY = 0; // 纬度

	public static UserInfo parseJson(String content) {
		UserInfo entity = null;
		if (content != null) {
			try {
				JSONObject jsonobj = new JSONObject(content);
				entity = UserInfo.parseJson(jsonobj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return entity;
	}

	public static UserInfo parseJson(JSONObject jsonobj) {
		if (jsonobj == null) {
			return null;
		}
		UserInfo entity = new UserInfo();
		// One try block covers every key: the first JSONException stops the rest, so fields read
		// later, such as CommentStyle, VipPoint and CanMessage, keep their defaults while earlier
		// ones stay filled.
		try {

			if (!jsonobj.isNull("LonX")) {
				entity.LonX = jsonobj.getDouble("LonX");
			}

			if (!jsonobj.isNull("LatY")) {
				entity.LatY = jsonobj.getDouble("LatY");
			}

			if (!jsonobj.isNull("Location")) {
				entity.Location = jsonobj.getString("Location");
			}

			if (!jsonobj.isNull("UserId")) {
				entity.UserId = jsonobj.getInt("UserId");
			}

			if (!jsonobj.isNull("UserNumber")) {
				entity.UserNumber = jsonobj.getInt("UserNumber");
			}

			if (!jsonobj.isNull("Platform")) {
				entity.Platform = jsonobj.getString("Platform");
			}

			if (!jsonobj.isNull("UserName")) {
				entity.UserName = jsonobj.getString("UserName");
			}

			if (!jsonobj.isNull("UserNick")) {
				entity.UserNick = jsonobj.getString("UserNick");
			}

			if (!jsonobj.isNull("UserIcon")) {
				entity.UserIcon = jsonobj.getString("UserIcon");
			}

			if (!jsonobj.isNull("Gender")) {
				entity.Gender = jsonobj.getString("Gender");
			}

			if (!jsonobj.isNull("HomeUrl")) {
				entity.HomeUrl = jsonobj.getString("HomeUrl");
			}

			if (!jsonobj.isNull("Level")) {
				// The value is read with get and converted to text before parseInt, so the helper
				// sees the same string whether the server sent 3 or "3"; what happens with
				// non-numeric text is decided by that helper, not here.
				entity.Level = parseInt(jsonobj.get("Level").toString());
			}

			if (!jsonobj.isNull("Favorites")) {
				entity.Favorites = parseInt(jsonobj.get("Favorites").toString());
			}

			if (!jsonobj.isNull("Comments")) {
				entity.Comments = parseInt(jsonobj.get("Comments").toString());
			}

			if (!jsonobj.isNull("Posts")) {
				entity.Posts = parseInt(jsonobj.get("Posts").toString());
			}

			if (!jsonobj.isNull("AuditedPosts")) {
				entity.AuditedPosts = parseInt(jsonobj.get("AuditedPosts").toString());
			}

			if (!jsonobj.isNull("Money")) {
				entity.Money = parseInt(jsonobj.get("Money").toString());
			}

			if (!jsonobj.isNull("Point")) {
				entity.Point = parseInt(jsonobj.get("Point").toString());
			}

			if (!jsonobj.isNull("Mobile")) {
				entity.Mobile = jsonobj.getString("Mobile");
			}

			if (!jsonobj.isNull("QQ")) {
				entity.QQ = jsonobj.getString("QQ");
			}

			if (!jsonobj.isNull("City")) {
				entity.City = jsonobj.getString("City");
			}

			if (!jsonobj.isNull("Address")) {
				entity.Address = jsonobj.getString("Address");
			}

			if (!jsonobj.isNull("RealName")) {
				entity.RealName = jsonobj.getString("RealName");
			}

			if (!jsonobj.isNull("AllMessages")) {
				entity.AllMessages = parseInt(jsonobj.get("AllMessages").toString());
			}

			if (!jsonobj.isNull("UnreadMessages")) {
				entity.UnreadMessages = parseInt(jsonobj.get("UnreadMessages").toString());
			}

			if (!jsonobj.isNull("Fans")) {
				entity.Fans = parseInt(jsonobj.get("Fans").toString());
			}

			if (!jsonobj.isNull("Attentions")) {
				entity.Attentions = parseInt(jsonobj.get("Attentions").toString());
			}

			if (!jsonobj.isNull("Messages")) {
				entity.Messages = parseInt(jsonobj.get("Messages").toString());
			}

			if (!jsonobj.isNull("IsAttentioned")) {
				// IsAttentioned and CanMessage go through parseBoolean on the text form, so a JSON
				// true and the string "true" arrive as the same input.
				entity.IsAttentioned = parseBoolean(jsonobj.get("IsAttentioned").toString());
			}

			if (!jsonobj.isNull("IsVip")) {
				entity.IsVip = parseInt(jsonobj.get("IsVip").toString());
			}

			if (!jsonobj.isNull("VipExpires")) {
				entity.VipExpires = parseLong(jsonobj.get("VipExpires").toString());
			}

			if (!jsonobj.isNull("CanTryoutVip")) {
				entity.CanTryoutVip = parseInt(jsonobj.get("CanTryoutVip").toString());
			}

			if (!jsonobj.isNull("CurrentCover")) {
				entity.CurrentCover = jsonobj.getString("CurrentCover");
			}

			if (!jsonobj.isNull("CommentStyle")) {
				entity.CommentStyle = jsonobj.getString("CommentStyle");
			}
			
			if (!jsonobj.isNull("VipPoint")) {
				// VipPoint is kept as a raw number; VipLevel's static lookups take such a point
				// count, and a value of 700 would land in its 601-1800 band.
				entity.VipPoint = parseInt(jsonobj.get("VipPoint").toString());
			}
			
			if (!jsonobj.isNull("CanMessage")) {
				entity.CanMessage = parseBoolean(jsonobj.get("CanMessage").toString());
			}

		} catch (JSONException exp) {
			exp.printStackTrace();
		}
		return entity;
	}

	public static ArrayList<UserInfo> parseJsonArray(String content) {
		ArrayList<UserInfo> entities = null;
		if (content == null) {
			return null;
		}
		try {
			JSONArray jsonarray = new JSONArray(content);
			entities = UserInfo.parseJsonArray(jsonarray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return entities;
	}

	public static ArrayList<UserInfo> parseJsonArray(JSONArray jsonarray) {
		if (jsonarray == null) {
			return null;
		}
		// Elements that are not JSON objects are skipped, so the list can be smaller than the
		// array; an empty array gives an empty list and a null array gives null.
		ArrayList<UserInfo> entities = new ArrayList<UserInfo>();
		for (int i = 0; i < jsonarray.length(); i++) {
			UserInfo entity = null;
			try {
				entity = UserInfo.parseJson(jsonarray.getJSONObject(i));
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
			// JSONObject.put leaves out any key whose value is null, so UserId, Platform and the
			// other string fields vanish from the output when unset, while the numeric defaults
			// and booleans are always present.
			jsonobj.put("LonX", LonX);
			jsonobj.put("LatY", LatY);
			jsonobj.put("Location", Location);
			jsonobj.put("UserId", UserId);
			jsonobj.put("UserNumber", UserNumber);
			jsonobj.put("Platform", Platform);
			jsonobj.put("UserName", UserName);
			jsonobj.put("UserNick", UserNick);
			jsonobj.put("UserIcon", UserIcon);
			jsonobj.put("Gender", Gender);
			jsonobj.put("HomeUrl", HomeUrl);
			jsonobj.put("Level", Level);
			jsonobj.put("Favorites", Favorites);
			jsonobj.put("Comments", Comments);
			jsonobj.put("Posts", Posts);
			jsonobj.put("AuditedPosts", AuditedPosts);
			jsonobj.put("Money", Money);
			jsonobj.put("Point", Point);
			jsonobj.put("Mobile", Mobile);
			jsonobj.put("QQ", QQ);
			jsonobj.put("City", City);
			jsonobj.put("Address", Address);
			jsonobj.put("RealName", RealName);
			jsonobj.put("AllMessages", AllMessages);
			jsonobj.put("UnreadMessages", UnreadMessages);
			jsonobj.put("Fans", Fans);
			jsonobj.put("Attentions", Attentions);
			jsonobj.put("Messages", Messages);
			jsonobj.put("IsAttentioned", IsAttentioned);
			jsonobj.put("CanMessage", CanMessage);
			jsonobj.put("IsVip", IsVip);
			jsonobj.put("VipExpires", VipExpires);
			jsonobj.put("VipPoint", VipPoint);
			jsonobj.put("CanTryoutVip", CanTryoutVip);
			jsonobj.put("CurrentCover", CurrentCover);
			jsonobj.put("CommentStyle", CommentStyle);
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
