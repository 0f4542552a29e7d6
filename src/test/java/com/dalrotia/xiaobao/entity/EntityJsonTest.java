/*
 * Checks that the entity classes keep their fields through their own JSON and parse the shapes the
 * backend sends, with Robolectric supplying the Android org.json implementation. Each test builds
 * or parses an entity and reads its fields back, and the error test shows which shapes parseJson
 * returns as an error and which give null.
 */
package com.dalrotia.xiaobao.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The JSON the screens, the intent extras and the backend exchange.
 */
@RunWith(RobolectricTestRunner.class)
public class EntityJsonTest {

	@Test
	public void articleSurvivesItsOwnJson() {
		Article a = new Article();
		a.ArticleId = 7;
		a.Title = "t";
		a.Content = "好笑";
		a.Subject = "霸友秀";
		a.Pubtime = new Date(1400000000123L);
		a.Goods = 3;
		a.Comments = 2;
		// Nested picture and audio come from their own JSON, so the round trip also covers nested
		// objects.
		a.Pic_2 = Pic.parseJson("{\"Url\":\"http://h/p.png\",\"Width\":40,\"Height\":30}");
		a.Audio_2 = Audio.parseJson("{\"Audio\":\"http://h/a.mp3\",\"Duration\":12}");

		Article b = Article.parseJson(a.toJson());
		assertEquals(Integer.valueOf(7), b.ArticleId);
		assertEquals("好笑", b.Content);
		assertEquals("霸友秀", b.Subject);
		// The 123 milliseconds show that the date keeps full precision.
		assertEquals(1400000000123L, b.Pubtime.getTime());
		assertEquals(Integer.valueOf(3), b.Goods);
		assertEquals("http://h/p.png", b.Pic_2.Url);
		assertEquals(Integer.valueOf(30), b.Pic_2.Height);
		assertEquals("http://h/a.mp3", b.Audio_2.Audio);
		assertEquals(Integer.valueOf(12), b.Audio_2.Duration);
	}

	@Test
	public void aCoverKeepsItsPicturesThroughItsOwnJson() {
		Cover c = Cover.parseJson("{\"type\":1,\"name\":\"n\",\"list\":[{\"Url\":\"http://h/c.png\",\"Width\":40}]}");
		// The one-item nested list must survive a second parse.
		Cover b = Cover.parseJson(c.toJson());
		assertEquals(1, b.list.size());
		assertEquals("http://h/c.png", b.list.get(0).Url);
	}

	@Test
	public void commentReadsItsArticleKeysToo() {
		// Comment JSON also carries article keys, and its Pic object lands in Pic_2.
		Comment c = Comment.parseJson("{\"CommentId\":5,\"ArticleId\":7,\"UserId\":0,\"Comment\":\"hi\","
				+ "\"Pubtime\":1400000000000,\"Floor\":2,\"Title\":\"t\",\"Pic\":{\"Url\":\"http://h/p.png\"}}");
		assertEquals(Integer.valueOf(5), c.CommentId);
		assertEquals(Integer.valueOf(7), c.ArticleId);
		assertEquals("hi", c.Comment);
		assertEquals("http://h/p.png", c.Pic_2.Url);
	}

	@Test
	public void onlyTheTwoKeyEnvelopeIsAnError() {
		ResponseError e = ResponseError.parseJson("{\"Code\":508,\"Message\":\"太快了\"}");
		assertEquals(Integer.valueOf(508), e.Code);
		assertEquals("太快了", e.Message);
		// An extra key, an array wrapper or non-object text each give null instead of an error.
		assertNull(ResponseError.parseJson("{\"Code\":1,\"Message\":\"m\",\"UserId\":3}"));
		assertNull(ResponseError.parseJson("[{\"Code\":1,\"Message\":\"m\"}]"));
		assertNull(ResponseError.parseJson("1,0"));
	}

	@Test
	public void adActionsGoOutAsAJsonArray() throws Exception {
		List<AdAction> actions = new ArrayList<AdAction>();
		for (String id : new String[] { "a1", "a2" }) {
			AdAction action = new AdAction();
			action.AdId = id;
			action.AdAction = "show";
			action.Created = 5;
			actions.add(action);
		}
		// The list's toString joins the elements' own strings inside brackets, so this parses only
		// if each action prints as a JSON object.
		JSONArray json = new JSONArray(actions.toString());
		assertEquals("a2", json.getJSONObject(1).getString("AdId"));
		assertEquals("show", json.getJSONObject(0).getString("AdAction"));
	}
}
