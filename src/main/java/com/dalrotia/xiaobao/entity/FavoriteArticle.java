/*
 * Parses and writes a favorited article: the inherited article fields plus FavoriteId, read from
 * and written to the same JSON keys. Pic is nested as its own object and Pubtime is carried as a
 * millisecond number.
 */
package com.dalrotia.xiaobao.entity;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteArticle extends Article {
	public Integer FavoriteId;

	/**
	 * Returns null only for a null obj; otherwise each present, non-null key is copied, and a
	 * JSONException stops the copying but still returns the partly filled article.
	 */
	public static FavoriteArticle parseJson(JSONObject obj) {
		FavoriteArticle article = null;
		if (obj == null) {
			return article;
		}
		else {
			article = new FavoriteArticle();
			try {
				if ( !obj.isNull("FavoriteId")) {
					article.FavoriteId = obj.getInt("FavoriteId");
				}
				
				if ( !obj.isNull("ArticleId")) {
					article.ArticleId = obj.getInt("ArticleId");
				}
				
				if ( !obj.isNull("CategoryId")) {
					article.CategoryId = obj.getInt("CategoryId");
				}
				
				if ( !obj.isNull("Title")) {
					article.Title = obj.getString("Title");
				}
				
				if ( !obj.isNull("UserId")) {
					article.UserId = obj.getInt("UserId");
				}
				
				if ( !obj.isNull("UserNick")) {
					article.UserNick = obj.getString("UserNick");
				}
				
				if ( !obj.isNull("UserIcon")) {
					article.UserIcon = obj.getString("UserIcon");
				}
				
				// Pubtime arrives as milliseconds and becomes a Date; a missing value leaves the
				// inherited default.
				if ( !obj.isNull("Pubtime")) {
					article.Pubtime = new Date(obj.getLong("Pubtime"));
				}
				
				if ( !obj.isNull("Content")) {
					article.Content = obj.getString("Content");
				}
				
				// The JSON key is Pic, but the value goes into Pic_2, parsed by Pic.parseJson.
				if ( !obj.isNull("Pic")) {
					article.Pic_2 = Pic.parseJson(obj.getJSONObject("Pic"));
				}
				
				if ( !obj.isNull("Goods")) {
					article.Goods = obj.getInt("Goods");
				}
				
				if ( !obj.isNull("Shares")) {
					article.Shares = obj.getInt("Shares");
				}
				
				if ( !obj.isNull("Comments")) {
					article.Comments = obj.getInt("Comments");
				}
				
				if ( !obj.isNull("Hits")) {
					article.Hits = obj.getInt("Hits");
				}
				
				if ( !obj.isNull("Favorites")) {
					article.Favorites = obj.getInt("Favorites");
				}
			} catch (JSONException exp) {
				exp.printStackTrace();
			}
		}
		return article;
	}
	
	@Override
	public String toJson() {
		String json = null;
		JSONObject map = new JSONObject();
		try {
			map.put("FavoriteId", FavoriteId);
			map.put("ArticleId", ArticleId);
			map.put("CategoryId", CategoryId);
			map.put("Title", Title);
			map.put("UserId", UserId);
			map.put("UserNick", UserNick);
			map.put("UserIcon", UserIcon);
			
			// Pubtime and Pic_2 are skipped when null, matching parseJson, which treats absent
			// keys as unset.
			if (Pubtime != null) {
				map.put("Pubtime", Pubtime.getTime());
			}
			
			map.put("Content", Content);
			
			if (Pic_2 != null) {
				// Pic_2 is turned into a string and reparsed, so it nests as an object instead of
				// an escaped string.
				map.put("Pic", new JSONObject(Pic_2.toJson()));
			}
			
			map.put("Goods", Goods);
			map.put("Shares", Shares);
			map.put("Comments", Comments);
			map.put("Hits", Hits);
			map.put("Favorites", Favorites);
			json = map.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json;
	}
}
