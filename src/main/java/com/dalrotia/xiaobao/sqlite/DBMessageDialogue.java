/*
 * Stores chat dialogue summaries in the MessageDialogue SQLite table and reads them back a page at
 * a time. Each method takes its database from the shared DBHelper and runs inside the locker
 * monitor, so calls on one instance never overlap; saveList also holds the instance monitor.
 * Writes arrive one at a time through create, or in bulk through saveList, which inserts unknown
 * DialogueIds and refreshes the last-message fields of known ones. Read-state updates, deletes and
 * getList go straight to SQL, and the class keeps no state beyond the helper.
 */
package com.dalrotia.xiaobao.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.dalrotia.xiaobao.entity.MessageDialogue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class DBMessageDialogue
{
    private final static String TB_MESSAGE_DIALOGUE = "MessageDialogue";
    private DBHelper helper;
    /**
     * Zero-length array used only as a lock object; every database call in this class synchronizes
     * on it.
     */
    private final byte[] locker = new byte[0];
    
    public DBMessageDialogue(DBHelper helper)
    {
        this.helper = helper;
    }
    
    /**
     * Upserts by DialogueId inside one transaction and returns how many rows were inserted or
     * found. An update counts even when it changes no row, because the count tests the rowid found
     * by the lookup and not the update result. Any exception ends the transaction without
     * setTransactionSuccessful, which rolls back the whole batch, and the method then returns 0.
     */
    public synchronized int saveList(Collection<MessageDialogue> list)
    {
        Log.d("DB", "saveList MessageDialogue Count=" + list.size());
        int num = 0;
        synchronized (locker)
        {
            // The transaction covers the lookup and the write for every dialogue, so the batch
            // commits or rolls back as one.
            SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransaction();
            try
            {
                for (MessageDialogue dialogue : list)
                {
                    // rowid holds the DialogueId read back by the lookup, not a SQLite rowid, so a
                    // dialogue counts as found only when that id is positive, and only then does
                    // it take the update branch.
                    long rowid = -1L;
                    Cursor cursor = db.rawQuery("select DialogueId from MessageDialogue where DialogueId=?", new String[] {String.valueOf(dialogue.DialogueId)});
                    if (cursor != null)
                    {
                        if (cursor.moveToNext())
                        {
                            rowid=cursor.getInt(0);
                        }
                        cursor.close();
                    }
                    if (rowid <= 0)//没有找到就新增
                    {
                        // A new row gets every column. LastTime is stored as epoch milliseconds,
                        // so a null LastTime throws here and the catch below rolls back the batch.
                        DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, TB_MESSAGE_DIALOGUE);
                        ih.prepareForInsert();
                        ih.bind(ih.getColumnIndex("DialogueId"), dialogue.DialogueId);
                        ih.bind(ih.getColumnIndex("UserId"), dialogue.UserId);
                        ih.bind(ih.getColumnIndex("OppositeId"), dialogue.OppositeId);
                        ih.bind(ih.getColumnIndex("OppositeNick"), dialogue.OppositeNick);
                        ih.bind(ih.getColumnIndex("OppositeIcon"), dialogue.OppositeIcon);
                        ih.bind(ih.getColumnIndex("Content"), dialogue.Content);
                        ih.bind(ih.getColumnIndex("LastTime"), dialogue.LastTime.getTime());
                        ih.bind(ih.getColumnIndex("LastUserId"), dialogue.LastUserId);
                        ih.bind(ih.getColumnIndex("IsReaded"), dialogue.IsReaded ? 1 : 0);
                        rowid = ih.execute();
                        Log.d("DB","created MessageDialogue(" + dialogue.DialogueId + "," + dialogue.OppositeNick + ") rowid=" + rowid);
                        if(rowid>0){
                        	num++;
                        }
                    }
                    else
                    {
                        // An existing row keeps its UserId, OppositeId, OppositeNick and
                        // OppositeIcon; only the last message, its time, its sender and the read
                        // flag are replaced.
                        ContentValues values = new ContentValues();
                        values.put("Content", dialogue.Content);
                        values.put("LastTime", dialogue.LastTime.getTime());
                        values.put("LastUserId", dialogue.LastUserId);
                        values.put("IsReaded", dialogue.IsReaded ? 1 : 0);
                        int ret = db.update("MessageDialogue", values, "DialogueId=?", new String[] { String.valueOf(dialogue.DialogueId) });
                        if(rowid>0){
                        	num++;
                        }
                        Log.d("DB", "modifyed MessageDialogue(" + dialogue.DialogueId + ") " + (ret > 0 ? "success" : "faild"));
                    }
                }
                db.setTransactionSuccessful();
            }
            catch (SQLiteException e)
            {
                num = 0;
                e.printStackTrace();
            }
            catch (Exception e)
            {
                num = 0;
                e.printStackTrace();
            }
            finally
            {
                // endTransaction commits only if setTransactionSuccessful ran. The thread then
                // sleeps 100 ms while still holding both monitors, so other calls on this instance
                // wait that long too.
                db.endTransaction();
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return num;
    }
    
    /**
     * Inserts one dialogue with no lookup and no transaction. Returns the new rowid, or -1 when
     * InsertHelper reports a failed insert, or 0 when a SQLiteException or SQLException is caught;
     * a null LastTime throws out of the method.
     */
    public long create(MessageDialogue dialogue)
    {
        synchronized (locker)
        {
            long rowid = 0;
            SQLiteDatabase db = helper.getWritableDatabase();
            try
            {
                DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, TB_MESSAGE_DIALOGUE);
                ih.prepareForInsert();
                ih.bind(ih.getColumnIndex("DialogueId"), dialogue.DialogueId);
                ih.bind(ih.getColumnIndex("UserId"), dialogue.UserId);
                ih.bind(ih.getColumnIndex("OppositeId"), dialogue.OppositeId);
                ih.bind(ih.getColumnIndex("OppositeNick"), dialogue.OppositeNick);
                ih.bind(ih.getColumnIndex("OppositeIcon"), dialogue.OppositeIcon);
                ih.bind(ih.getColumnIndex("Content"), dialogue.Content);
                ih.bind(ih.getColumnIndex("LastTime"), dialogue.LastTime.getTime());
                ih.bind(ih.getColumnIndex("LastUserId"), dialogue.LastUserId);
                ih.bind(ih.getColumnIndex("IsReaded"), dialogue.IsReaded ? 1 : 0);
                rowid = ih.execute();
                Log.d("DB", "created MessageDialogue(" + dialogue.DialogueId + "," + dialogue.OppositeNick + ") rowid=" + rowid);
            }
            catch (SQLiteException e)
            {
                e.printStackTrace();
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
            return rowid;
        }
    }
    
    /**
     * Marks one dialogue as read by DialogueId. The result is true whenever execSQL does not
     * throw, even if no row matched, because execSQL reports no row count.
     */
    public boolean setHasReaded(int Id)
    {
        boolean success = false;
        synchronized (locker)
        {
            SQLiteDatabase db = helper.getWritableDatabase();
            try
            {
                db.execSQL("update MessageDialogue set IsReaded=1 where DialogueId=" + Id);
                success = true;
            }
            catch (SQLiteException e)
            {
                e.printStackTrace();
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
        return success;
    }
    
    /**
     * Marks every dialogue between user uid and opposite oid as read; as in the other overload,
     * true only means no exception was thrown.
     */
    public boolean setHasReaded(int uid,int oid)
    {
        boolean success = false;
        synchronized (locker)
        {
            SQLiteDatabase db = helper.getWritableDatabase();
            try
            {
                db.execSQL("update MessageDialogue set IsReaded=1 where UserId=? and OppositeId=?",new Object[]{uid,oid});
                success = true;
            }
            catch (SQLiteException e)
            {
                e.printStackTrace();
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
        return success;
    }
    
    /**
     * Removes the dialogue row and then its Message rows with two separate statements outside any
     * transaction; if the second one throws, the dialogue row is already gone and the result is
     * false.
     */
    public boolean delete(int Id)
    {
        boolean success = false;
        synchronized (locker)
        {
            SQLiteDatabase db = helper.getWritableDatabase();
            try
            {
                db.execSQL("delete from MessageDialogue where DialogueId=" + Id);
                db.execSQL("delete from Message where DialogueId=" + Id);
                success = true;
            }
            catch (SQLiteException e)
            {
                e.printStackTrace();
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
        return success;
    }
    
    /**
     * Deletes the user's dialogues whose LastTime is above 0; rows with a LastTime of 0 or below
     * stay.
     */
    public boolean clear(int UserId)
    {
        boolean success = false;
        synchronized (locker)
        {
            SQLiteDatabase db = helper.getWritableDatabase();
            try
            {
                db.execSQL("delete from MessageDialogue where UserId=? and LastTime>0",new Object[]{UserId});
                success = true;
            }
            catch (SQLiteException e)
            {
                e.printStackTrace();
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
        return success;
    }
    
    /**
     * Empties the table for every user; Message rows are left untouched.
     */
    public boolean clear()
    {
        boolean success = false;
        synchronized (locker)
        {
            SQLiteDatabase db = helper.getWritableDatabase();
            try
            {
                db.execSQL("delete from MessageDialogue");
                success = true;
            }
            catch (SQLiteException e)
            {
                e.printStackTrace();
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
        return success;
    }
    
    /**
     * Returns up to count dialogues of UserId that are older than lastTime, newest first, or an
     * empty list on error. To page, pass the LastTime of the last item seen: with rows at 300, 200
     * and 100 and a count of 2, lastTime Long.MAX_VALUE gives 300 and 200, then lastTime 200 gives
     * 100.
     */
    public List<MessageDialogue> getList(int UserId, long lastTime, int count)
    {
        List<MessageDialogue> tempList = new ArrayList<MessageDialogue>();
        synchronized (locker)
        {
            SQLiteDatabase db = helper.getWritableDatabase();
            try
            {
                // count is joined into the LIMIT text, and SQLite treats a negative limit as no
                // limit. The index reads below rely on this column order, with IsReaded before
                // LastUserId.
                Cursor cursor = db.rawQuery("select DialogueId,UserId,OppositeId,OppositeNick,OppositeIcon,Content,LastTime,IsReaded,LastUserId from MessageDialogue where UserId=? and LastTime<? order by LastTime DESC limit " + count, new String[] { String.valueOf(UserId), String.valueOf(lastTime) });
                if (cursor != null)
                {
                    while (cursor.moveToNext())
                    {
                        MessageDialogue message = new MessageDialogue();
                        message.DialogueId = cursor.getInt(0);
                        message.UserId = cursor.getInt(1);
                        message.OppositeId = cursor.getInt(2);
                        message.OppositeNick = cursor.getString(3);
                        message.OppositeIcon = cursor.getString(4);
                        message.Content = cursor.getString(5);
                        // LastTime comes back as epoch milliseconds, the same form that saveList
                        // and create write.
                        message.LastTime = new Date(cursor.getLong(6));
                        message.IsReaded = cursor.getInt(7)>0;
                        message.LastUserId = cursor.getInt(8);
                        tempList.add(message);
                    }
                    cursor.close();
                }
            }
            catch (SQLiteException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return tempList;
    }
}
