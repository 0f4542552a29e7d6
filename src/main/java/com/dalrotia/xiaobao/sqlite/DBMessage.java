/*
 * Stores chat messages in the Message table and keeps each conversation's MessageDialogue row
 * current. Every method that touches the database first takes the locker monitor, so calls on one
 * DBMessage from different threads run one at a time. create inserts a single message and, in the
 * same transaction, inserts or updates its dialogue through checkDialogue; saveList inserts a
 * batch without touching dialogues. getList reads one page of earlier messages by dialogue or by
 * user pair and returns them oldest first. delete and the two clear methods remove Message rows
 * only.
 */
package com.dalrotia.xiaobao.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.dalrotia.xiaobao.entity.ExtendV2;
import com.dalrotia.xiaobao.entity.Message;
import com.dalrotia.xiaobao.entity.MessageDialogue;
import com.dalrotia.xiaobao.util.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DBMessage 
{
	/**
	 * Zero-length array used only as a lock; it guards this instance only, and DBHelper's getter
	 * hands out one cached DBMessage.
	 */
	private final byte[] locker = new byte[0];
	private final static String TB_MESSAGE = "Message";
	private DBHelper helper = null;
	
	public DBMessage(DBHelper dbHelper)
	{
		helper = dbHelper;
	}
	
	/**
	 * Inserts each message whose MessageId is not yet stored and returns how many rows were added;
	 * for 5 messages with 2 already present it returns 3, and an empty list returns 0. lists must
	 * not be null, since size() is called before the try.
	 */
	public synchronized int saveList(List<Message> lists)
	{
		Log.d("DB", "saveList "+"Message"+" Count="+lists.size());
		int total = 0;
		synchronized (locker) 
		{
			SQLiteDatabase database = helper.getWritableDatabase();
			database.beginTransaction();  //手动设置开始事务
			try 
			{
	        	for (Message message : lists) 
	        	{
	        		long rowid = -1;
	        		// Looks up an existing row by MessageId; a result greater than 0 means the
	        		// message is already stored and is skipped.
	        		Cursor c = database.rawQuery("select MessageId from "+"Message"+" where MessageId=?", new String[]{String.valueOf(message.MessageId)});
	        		if(c != null)
	        		{
	        			if(c.moveToNext())
	        			{
	        				rowid = c.getInt(0);
	        			}
	        			else
	        			{
	        				rowid = -1;
	        			}
	        			c.close();
	        		}
	        		if(rowid > 0) continue;
	        		// prepareForInsert clears earlier bindings, so columns left unbound in this
	        		// pass are stored as NULL.
	        		DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(database, "Message");
					ih.prepareForInsert();
					ih.bind(ih.getColumnIndex("MessageId"), message.MessageId);
					ih.bind(ih.getColumnIndex("FromUserId"), message.FromUserId);
					ih.bind(ih.getColumnIndex("FromUserNick"), message.FromUserNick);
					ih.bind(ih.getColumnIndex("FromUserIcon"), message.FromUserIcon);
					ih.bind(ih.getColumnIndex("Content"), message.Content);
                    // With no ExtendV2_2, ExtendV2 stays NULL, and getList then leaves ExtendV2_2
                    // unset when reading it back.
                    if(message.ExtendV2_2 != null) ih.bind(ih.getColumnIndex("ExtendV2"), message.ExtendV2_2.toString());
					ih.bind(ih.getColumnIndex("DialogueId"), message.DialogueId);
					ih.bind(ih.getColumnIndex("ToUserId"), message.ToUserId);
					// ToUserNick and ToUserIcon come from UserNick and UserIcon; getList maps them
					// back into the same fields.
					ih.bind(ih.getColumnIndex("ToUserNick"), message.UserNick);
					ih.bind(ih.getColumnIndex("ToUserIcon"), message.UserIcon);
					// Pubtime is stored as milliseconds since the epoch, the number getList
					// compares against; a null Pubtime throws and ends the whole batch.
					ih.bind(ih.getColumnIndex("Pubtime"), message.Pubtime.getTime());
					ih.bind(ih.getColumnIndex("IsReaded"), message.IsReaded?1:0);
					// execute returns the new rowid, equal to MessageId since that column is the
					// rowid, or -1 on error; only positive results are counted.
					rowid = ih.execute();
					Log.d("DB", "created Message("+message.MessageId+","+message.FromUserNick+") rowid="+rowid);
					if(rowid > 0) total++;
	        	}
	        	// Any exception skips this line, so endTransaction rolls back every insert in the
	        	// batch, and total is reset to 0.
	        	database.setTransactionSuccessful();
	        }
	        catch(SQLiteException e) 
	        {
	        	total = 0;
	        	e.printStackTrace();
	        }
	        catch(Exception ex) 
	        {
	        	total = 0;
	        	ex.printStackTrace();
	        }
	        finally
	        {
	        	//真正的提交事务
	        	database.endTransaction();
		        try 
				{
		        	// Sleeps 100 ms after the transaction ends while still holding both locks, so
		        	// the next caller waits at least that long.
		        	Thread.sleep(100);
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
	        }
		}
		return total;
	}
	
	/**
	 * 保存消息，成功返回_id
	 */
	public long create(Message message, boolean isReceive)
	{
		// Returns the existing id when a received message is already stored (no insert, no
		// dialogue change), else the id from the insert, or -1 if the insert failed. Sent messages
		// skip the lookup and are always inserted.
		long rowid = 0;
		synchronized (locker) 
		{
			SQLiteDatabase database = helper.getWritableDatabase();
			database.beginTransaction();
			try 
			{
				if(isReceive)
				{
	        		Cursor c = database.rawQuery("select MessageId from "+"Message"+" where MessageId=?", new String[]{String.valueOf(message.MessageId)});
	        		if(c != null)
	        		{
	        			if(c.moveToNext())
	        			{
	        				rowid = c.getInt(0);
	        			}
	        			else
	        			{
	        				rowid = 0;
	        			}
	        			c.close();
	        		}
				}
	        	if(rowid <= 0)
	        	{
	        		DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(database, "Message");
					ih.prepareForInsert();
					ih.bind(ih.getColumnIndex("MessageId"), message.MessageId);
					ih.bind(ih.getColumnIndex("FromUserId"), message.FromUserId);
					ih.bind(ih.getColumnIndex("FromUserNick"), message.FromUserNick);
					ih.bind(ih.getColumnIndex("FromUserIcon"), message.FromUserIcon);
					ih.bind(ih.getColumnIndex("Content"), message.Content);
                    if(message.ExtendV2_2 != null) ih.bind(ih.getColumnIndex("ExtendV2"), message.ExtendV2_2.toString());
					ih.bind(ih.getColumnIndex("DialogueId"), message.DialogueId);
					ih.bind(ih.getColumnIndex("ToUserId"), message.ToUserId);
					ih.bind(ih.getColumnIndex("ToUserNick"), message.UserNick);
					ih.bind(ih.getColumnIndex("ToUserIcon"), message.UserIcon);
					ih.bind(ih.getColumnIndex("Pubtime"), message.Pubtime.getTime());
					ih.bind(ih.getColumnIndex("IsReaded"), message.IsReaded?1:0);
					rowid = ih.execute();
					Log.d("DB", "created Message("+message.MessageId+","+message.FromUserNick+") rowid="+rowid);
					// Runs inside the same transaction, so the message and its dialogue change
					// commit together.
					checkDialogue(database, message, isReceive);
	        	}
	        	database.setTransactionSuccessful();
	        }
	        catch(SQLiteException e) 
	        {
	        	e.printStackTrace();
	        }
	        catch(SQLException e) 
	        {
	        	e.printStackTrace();
	        }
	        finally
	        {
	        	// Commits only if setTransactionSuccessful was reached; otherwise every statement
	        	// since beginTransaction is rolled back.
	        	database.endTransaction();
	        }
		}
		return rowid;
	}
	
	/**
	 * Builds the dialogue from the local user's side and inserts it if missing, or updates its
	 * last-message fields. Returns the existing DialogueId or the new rowid.
	 */
	private long checkDialogue(SQLiteDatabase database, Message message, boolean isReceive)
	{
		long rowid = 0;
		Cursor c = database.rawQuery("select DialogueId from MessageDialogue where DialogueId=?", new String[]{String.valueOf(message.DialogueId)});
		if(c != null)
		{
			if(c.moveToNext()) rowid = c.getInt(0);
			c.close();
		}
		MessageDialogue dialogue = new MessageDialogue();
		dialogue.DialogueId = message.DialogueId;
		// Received means the local user is the recipient; for user 7 receiving from 9: UserId 7,
		// OppositeId 9, LastUserId 9, IsReaded false. Sending reverses the user fields, and
		// IsReaded becomes true.
		dialogue.UserId = isReceive?message.ToUserId:message.FromUserId;
		dialogue.OppositeId = isReceive?message.FromUserId:message.ToUserId;
		dialogue.OppositeNick = isReceive?message.FromUserNick:message.UserNick;
		dialogue.OppositeIcon = isReceive?message.FromUserIcon:message.UserIcon;
		dialogue.Content = message.Content;
		dialogue.LastTime = message.Pubtime;
		dialogue.LastUserId = message.FromUserId;
		dialogue.IsReaded = !isReceive;
		if(rowid <= 0)
		{
			DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(database, "MessageDialogue");
			ih.prepareForInsert();
			ih.bind(ih.getColumnIndex("DialogueId"), dialogue.DialogueId);
			ih.bind(ih.getColumnIndex("UserId"), dialogue.UserId);
			ih.bind(ih.getColumnIndex("OppositeId"), dialogue.OppositeId);
			ih.bind(ih.getColumnIndex("OppositeNick"), dialogue.OppositeNick);
			ih.bind(ih.getColumnIndex("OppositeIcon"), dialogue.OppositeIcon);
			ih.bind(ih.getColumnIndex("Content"), dialogue.Content);
			ih.bind(ih.getColumnIndex("LastTime"), dialogue.LastTime.getTime());
			ih.bind(ih.getColumnIndex("LastUserId"), dialogue.LastUserId);
			ih.bind(ih.getColumnIndex("IsReaded"), dialogue.IsReaded?1:0);
			rowid = ih.execute();
			Log.d("DB", "created MessageDialogue("+message.DialogueId+","+(isReceive?message.FromUserNick:message.UserNick)+") rowid="+rowid);
		}
		else
		{
			// Only Content, LastTime, LastUserId and IsReaded change; OppositeId, OppositeNick and
			// OppositeIcon keep the values from when the dialogue was first inserted.
			ContentValues values = new ContentValues();
			values.put("Content", dialogue.Content);
			values.put("LastTime", dialogue.LastTime.getTime());
			values.put("LastUserId", dialogue.LastUserId);
			values.put("IsReaded", dialogue.IsReaded?1:0);
			int ret = database.update("MessageDialogue", values, "DialogueId=?", new String[]{String.valueOf(dialogue.DialogueId)});
			Log.d("DB", "modifyed MessageDialogue("+dialogue.DialogueId+") "+(ret>0?"success":"faild"));
		}
		return rowid;
	}
	
	public boolean delete(int Id)
	{
		boolean success = false;
		synchronized (locker) 
		{
			SQLiteDatabase database = helper.getWritableDatabase();
			try 
			{
				// Id is a DialogueId; removes every message of that conversation but leaves its
				// MessageDialogue row. Returns true even when nothing matched.
				database.execSQL("delete from Message where DialogueId="+Id);
				success = true;
	        }
	        catch(SQLiteException e) 
	        {
	        	e.printStackTrace();
	        }
	        catch(SQLException e) 
	        {
	        	e.printStackTrace();
	        }
		}
		return success;
	}
	
	public boolean clear(int userId, int dialogueId)
	{
		boolean success = false;
		synchronized (locker) 
		{
			SQLiteDatabase database = helper.getWritableDatabase();
			try 
			{
				// Removes only messages received by userId in that dialogue with Pubtime above 0;
				// messages the user sent are kept.
				database.execSQL("delete from Message where ToUserId=? and DialogueId=? and Pubtime>0", new Object[]{userId, dialogueId});
				success = true;
	        }
	        catch(SQLiteException e) 
	        {
	        	e.printStackTrace();
	        }
	        catch(SQLException e) 
	        {
	        	e.printStackTrace();
	        }
		}
		return success;
	}
	
	public boolean clear()
	{
		boolean success = false;
		synchronized (locker) 
		{
			SQLiteDatabase database = helper.getWritableDatabase();
			try 
			{
				// Removes every message for every user; MessageDialogue rows are left in place.
				database.execSQL("delete from Message");
				success = true;
	        }
	        catch(SQLiteException e) 
	        {
	        	e.printStackTrace();
	        }
	        catch(SQLException e) 
	        {
	        	e.printStackTrace();
	        }
		}
		return success;
	}
	
	/**
	 * Pages backwards in time: takes the pageSize newest messages strictly earlier than pubtime,
	 * then re-sorts them oldest first. Passing the Pubtime of the first returned message fetches
	 * the page before it.
	 */
	public List<Message> getList(int userId, int dialogueId, int toUserId, long pubtime, int pageSize)
	{
		Cursor c = null;
		List<Message> list = new ArrayList<Message>();
		Message message = null;
		synchronized (locker) 
		{
			SQLiteDatabase database = helper.getWritableDatabase();
			try 
			{
				String sql = "select MessageId,FromUserId,FromUserNick,FromUserIcon,Content,DialogueId,ToUserId,ToUserNick,ToUserIcon,Pubtime,IsReaded,ExtendV2 ";
				// A dialogueId above 0 selects by conversation; otherwise messages between userId
				// and toUserId are matched in both directions.
				if(dialogueId > 0)
				{
					sql += "from Message where DialogueId=? and Pubtime<? order by Pubtime DESC Limit "+pageSize;
					// The outer select * keeps the inner column order, so cursor indexes 0 to 11
					// match the column list above.
					sql = "select * from ("+sql +") order by Pubtime";
					c = database.rawQuery(sql, new String[]{String.valueOf(dialogueId), String.valueOf(pubtime)});
					Utility.println("select * from ("+"select * "+"from Message where DialogueId="+dialogueId+" and Pubtime<"+pubtime+" order by Pubtime DESC Limit "+pageSize+") order by Pubtime");
				}
				else
				{
					sql += "from Message where ((FromUserId=? and ToUserId=?) or (FromUserId=? and ToUserId=?))  and Pubtime<? order by Pubtime DESC Limit "+pageSize;
					sql = "select * from ("+sql +") order by Pubtime";
					c = database.rawQuery(sql, new String[]{String.valueOf(userId), String.valueOf(toUserId), String.valueOf(toUserId), String.valueOf(userId), String.valueOf(pubtime)});
					Utility.println("select * from ("+"select * "+"from Message where ((FromUserId="+userId+" and ToUserId="+toUserId+") or (FromUserId="+toUserId+" and ToUserId="+userId+"))  and Pubtime<"+pubtime+" order by Pubtime DESC Limit "+pageSize+") order by Pubtime");
				}

				if(c != null)
				{
					while (c.moveToNext()) 
					{
						message = new Message();
						message.MessageId = c.getInt(0);
						message.FromUserId = c.getInt(1);
						message.FromUserNick = c.getString(2);
						message.FromUserIcon = c.getString(3);
						message.Content = c.getString(4);
						message.DialogueId = c.getInt(5);
						message.ToUserId = c.getInt(6);
						message.UserNick = c.getString(7);
						message.UserIcon = c.getString(8);
						message.Pubtime = new Date(c.getLong(9));
						message.IsReaded = c.getInt(10)>0;
                        // ExtendV2 holds the toString text written by create or saveList, parsed
                        // back here.
                        if(!c.isNull(11)) message.ExtendV2_2 = ExtendV2.parseJson(c.getString(11));
                        list.add(message);
                	}
					c.close();
					c = null;
				}
			} 
			catch(SQLiteException e) 
			{
				// Errors are only printed; the method then returns whatever messages were read
				// before the failure, and never null.
				e.printStackTrace();
			}
			catch(Exception e) 
			{
				e.printStackTrace();
			}
		}
		return list;
	}
}
