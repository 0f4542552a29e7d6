/*
 * Tests write entities into the device's SQLite stores, taken from DBHelper's singleton, and read
 * them back, checking order, paging cursors, duplicate inserts, read flags, a schema upgrade and
 * the removal of queued entries. Two builders make fixed records: article gives each id its own
 * title, content, picture URL and category 16, and message gives an unread note from user 2 to
 * user 1 in dialogue 9.
 */
package com.dalrotia.xiaobao.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.dalrotia.xiaobao.AppTest;
import com.dalrotia.xiaobao.entity.AdAction;
import com.dalrotia.xiaobao.entity.Article;
import com.dalrotia.xiaobao.entity.Message;
import com.dalrotia.xiaobao.entity.MessageDialogue;
import com.dalrotia.xiaobao.entity.Pic;
import com.dalrotia.xiaobao.entity.Subject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/**
 * The device's SQLite stores, written and read back.
 */
public class StoreTest extends AppTest {

	private static Article article(int id, long time) {
		Article a = new Article();
		a.ArticleId = id;
		a.Title = "t" + id;
		a.Content = "c" + id;
		a.Pubtime = new Date(time);
		// Every article shares category 16, the category the list query below filters on.
		a.CategoryId = 16;
		a.Pic_2 = Pic.parseJson("{\"Url\":\"http://h/" + id + ".png\",\"Width\":4,\"Height\":3}");
		return a;
	}

	/** An unread message from user 2 to user 1 in dialogue 9. */
	private static Message message() {
		Message m = new Message();
		m.MessageId = 11;
		m.FromUserId = 2;
		m.FromUserNick = "B";
		m.ToUserId = 1;
		m.DialogueId = 9;
		m.Content = "hi";
		m.Pubtime = new Date(5000);
		m.IsReaded = false;
		return m;
	}

	@Test
	public void articlesComeBackNewestFirstBeforeTheCursor() {
		DBArticle db = DBHelper.getInstance().getDBArticle();
		db.saveList(Arrays.asList(article(1, 1000), article(2, 3000), article(3, 2000)));
		// The cursor 3000 is exclusive: article 2 at 3000 is left out, and 3 (2000) comes before 1
		// (1000), newest first.
		List<Article> list = db.getList(16, 3000, 20);
		assertEquals(2, list.size());
		assertEquals(Integer.valueOf(3), list.get(0).ArticleId);
		// The picture JSON survives the round trip, seen here on article 1's URL.
		assertEquals("http://h/1.png", list.get(1).Pic_2.Url);
		// The newest pubtime kept in category 16 is still 3000, although the page above left that
		// article out.
		assertEquals(3000, db.getLastPubtime(16));
	}

	@Test
	public void aReceivedMessageOpensAnUnreadDialogue() {
		Message m = message();
		DBMessage messages = DBHelper.getInstance().getDBMessage();
		messages.create(m, true);
		// Creating the same message twice still leaves a single row.
		messages.create(m, true);
		// 1, 9 and 2 are the message's receiver, dialogue and sender ids; Long.MAX_VALUE as cursor
		// admits every time.
		assertEquals(1, messages.getList(1, 9, 2, Long.MAX_VALUE, 20).size());

		DBMessageDialogue dialogues = DBHelper.getInstance().getDBMessageDialogue();
		// Receiving also opened a dialogue for user 1 whose opposite is the sender 2, still
		// unread.
		MessageDialogue d = dialogues.getList(1, Long.MAX_VALUE, 20).get(0);
		assertEquals(Integer.valueOf(2), d.OppositeId);
		assertFalse(d.IsReaded);
		// Marking the dialogue between 1 and 2 read flips IsReaded.
		dialogues.setHasReaded(1, 2);
		assertTrue(dialogues.getList(1, Long.MAX_VALUE, 20).get(0).IsReaded);
	}

	@Test
	public void aVersion5DatabaseIsUpgradedAndTakesMessages() {
		// A version 5 database with a reduced Article table is created under the app's database
		// name before DBHelper opens it, so opening it runs the upgrade.
		SQLiteDatabase old = app.openOrCreateDatabase("com.dalrotia.xiaobao.db", 0, null);
		old.execSQL("CREATE TABLE Article (ArticleId INTEGER PRIMARY KEY, CategoryId INTEGER, IsHot INTEGER, Pubtime TIMESTAMP, UserLevel INTEGER)");
		old.setVersion(5);
		old.close();
		Message m = message();
		DBMessage messages = DBHelper.getInstance().getDBMessage();
		messages.create(m, true);
		// The upgrade ends at version 12, and the message table then stores and returns the row.
		assertEquals(12, DBHelper.getInstance().getReadableDatabase().getVersion());
		assertEquals("hi", messages.getList(1, 9, 2, Long.MAX_VALUE, 20).get(0).Content);
	}

	@Test
	public void sentAdActionsLeaveTheQueue() {
		DBAdAction db = DBHelper.getInstance().getDBAdAction();
		AdAction a = new AdAction();
		a.AdId = "x";
		a.AdAction = "hit";
		a.Created = 7;
		db.create(a);
		List<AdAction> pending = db.getList();
		assertEquals("hit", pending.get(0).AdAction);
		// Passing the pending list back marks those entries sent, which empties the queue.
		db.updateSuccess(pending);
		assertTrue(db.getList().isEmpty());
	}

	@Test
	public void topSubjectsAreKeptApart() {
		Subject s = new Subject();
		s.SubjectId = 1;
		s.Name = "霸友秀";
		s.Pubtime = 10L;
		List<Subject> top = new ArrayList<Subject>();
		top.add(s);
		DBSubject db = DBHelper.getInstance().getDBSubject();
		// With the flag set, the subject is kept as a top subject, returned by getTopList and also
		// found by name.
		db.saveList(top, true);
		assertEquals("霸友秀", db.getTopList().get(0).Name);
		assertEquals("霸友秀", db.getSubject("霸友秀").Name);
	}
}
