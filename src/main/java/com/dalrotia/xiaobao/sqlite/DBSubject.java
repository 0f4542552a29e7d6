/*
 * Caches subjects in the Subject SQLite table and reads them back as pages, as a top list, or as a
 * single entry by name. A shared DBHelper supplies the database, and every method locks on the
 * same locker object, so calls on one instance run one at a time. saveList is the bulk path: it
 * upserts by SubjectId and, for a top batch, moves the IsTop flag onto exactly that batch's
 * subjects once the transaction commits. create inserts a single row, while getList, getTopList
 * and getSubject map cursor columns back to Subject objects by index.
 */
package com.dalrotia.xiaobao.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.dalrotia.xiaobao.entity.Subject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DBSubject
{
    private final static String TB_SUBJECT = "Subject";
    private DBHelper helper;
    /**
     * Zero-length array used only as a lock object; every database call here synchronizes on it.
     */
    private final byte[] locker = new byte[0];
    
    public DBSubject(DBHelper helper)
    {
        this.helper = helper;
    }
    
    /**
     * Upserts each subject by SubjectId in one transaction and returns how many were inserted or
     * found. After any exception it returns 0, and endTransaction rolls back every write, the
     * IsTop reset included. When istop is true the batch becomes the whole top set; when it is
     * false, new rows get IsTop 0 and existing rows keep their flag.
     */
    public synchronized int saveList(Collection<Subject> list,boolean istop)
    {
        Log.d("DB", "saveList Subject Count=" + list.size());
        int num = 0;
        synchronized (locker)
        {
            SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransaction();
            try
            {
            	// Clearing IsTop before the loop is what drops subjects missing from this batch
            	// out of the top set: if C was top and the batch holds A and B, only A and B have
            	// IsTop 1 after commit.
            	if(istop){
            		db.execSQL("update Subject set IsTop=0 where IsTop=1");
            	}
                for (Subject subject : list)
                {
                    // rowid holds the SubjectId read back by the lookup, so a subject counts as
                    // found only when that id is positive.
                    long rowid = -1L;
                    Cursor cursor = db.rawQuery("select SubjectId from Subject where SubjectId=?", new String[] {String.valueOf(subject.SubjectId)});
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
                        DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, TB_SUBJECT);
                        ih.prepareForInsert();
                        ih.bind(ih.getColumnIndex("SubjectId"), subject.SubjectId);
                        ih.bind(ih.getColumnIndex("Name"), subject.Name);
                        ih.bind(ih.getColumnIndex("Banner"), subject.Banner);
                        ih.bind(ih.getColumnIndex("Icon"), subject.Icon);
                        ih.bind(ih.getColumnIndex("Intro"), subject.Intro);
                        ih.bind(ih.getColumnIndex("BeginTime"), subject.BeginTime);
                        ih.bind(ih.getColumnIndex("EndTime"), subject.EndTime);
                        ih.bind(ih.getColumnIndex("Pubtime"), subject.Pubtime);                            
                        ih.bind(ih.getColumnIndex("Members"), subject.Members);
                        // A new row's IsTop follows istop directly.
                        ih.bind(ih.getColumnIndex("IsTop"), istop?1:0);
                        rowid = ih.execute();
                        Log.d("DB","created Subject(" + subject.SubjectId + "," + subject.Name + ") rowid=" + rowid);
                        if(rowid>0){
                        	num++;
                        }
                    }
                    else
                    {
                        // The update rewrites every field except SubjectId. IsTop is only ever set
                        // here, never cleared, so a non-top batch leaves an existing top flag as
                        // it was.
                        ContentValues values = new ContentValues();
                        values.put("Name", subject.Name);
                        values.put("Banner", subject.Banner);
                        values.put("Icon", subject.Icon);
                        values.put("Intro", subject.Intro);
                        values.put("Pubtime", subject.Pubtime);
                        values.put("Members", subject.Members);
                        values.put("BeginTime", subject.BeginTime);
                        values.put("EndTime", subject.EndTime);
                        if(istop){
                        	values.put("IsTop",1);
                        }
                        int ret = db.update("Subject", values, "SubjectId=?", new String[] { String.valueOf(subject.SubjectId) });
                        // rowid is always positive in this branch, so every found subject is
                        // counted whether or not the update changed a row.
                        if(rowid>0){
                        	num++;
                        }
                        Log.d("DB", "modifyed Subject(" + subject.Name + ") " + (ret > 0 ? "success" : "faild"));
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
                // endTransaction commits only when setTransactionSuccessful was reached. The 100
                // ms sleep that follows still holds both monitors, which delays any other call on
                // this instance.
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
     * Inserts one subject with no lookup and no transaction. IsTop is not bound, so that column
     * takes the table default. Returns the new rowid, or -1 if InsertHelper reports a failure, or
     * 0 when an SQL exception is caught.
     */
    public long create(Subject subject)
    {
        synchronized (locker)
        {
            long rowid = 0;
            SQLiteDatabase db = helper.getWritableDatabase();
            try
            {
                DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, TB_SUBJECT);
                ih.prepareForInsert();
                ih.bind(ih.getColumnIndex("SubjectId"), subject.SubjectId);
                ih.bind(ih.getColumnIndex("Name"), subject.Name);
                ih.bind(ih.getColumnIndex("Banner"), subject.Banner);
                ih.bind(ih.getColumnIndex("Icon"), subject.Icon);
                ih.bind(ih.getColumnIndex("Intro"), subject.Intro);
                ih.bind(ih.getColumnIndex("BeginTime"), subject.BeginTime);
                ih.bind(ih.getColumnIndex("EndTime"), subject.EndTime);
                ih.bind(ih.getColumnIndex("Pubtime"), subject.Pubtime);                            
                ih.bind(ih.getColumnIndex("Members"), subject.Members);
                rowid = ih.execute();
                Log.d("DB", "created Subject(" + subject.SubjectId + "," + subject.Name + ") rowid=" + rowid);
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
     * Deletes by SubjectId; true means only that execSQL did not throw, not that a row existed.
     */
    public boolean delete(int Id)
    {
        boolean success = false;
        synchronized (locker)
        {
            SQLiteDatabase db = helper.getWritableDatabase();
            try
            {
                db.execSQL("delete from Subject where SubjectId=" + Id);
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
     * Removes all subjects, top ones included.
     */
    public boolean clear()
    {
        boolean success = false;
        synchronized (locker)
        {
            SQLiteDatabase db = helper.getWritableDatabase();
            try
            {
                db.execSQL("delete from Subject");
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
     * Returns up to count subjects published before lastTime, newest Pubtime first; pass the
     * Pubtime of the last item to get the next page. Intro is not selected, so it stays unset in
     * these results.
     */
    public List<Subject> getList(long lastTime, int count)
    {
        List<Subject> tempList = new ArrayList<Subject>();
        synchronized (locker)
        {
            SQLiteDatabase db = helper.getWritableDatabase();
            try
            {
                // count goes into the LIMIT text as it is, and SQLite reads a negative value as no
                // limit.
                Cursor cursor = db.rawQuery("select SubjectId,Name,Banner,Icon,BeginTime,EndTime,Members,Pubtime from Subject where Pubtime<? order by Pubtime DESC limit " + count, new String[] { String.valueOf(lastTime)});
                if (cursor != null)
                {
                    while (cursor.moveToNext())
                    {
                        Subject subject = new Subject();
                        subject.SubjectId = cursor.getInt(0);
                        subject.Name = cursor.getString(1);
                        subject.Banner = cursor.getString(2);
                        subject.Icon = cursor.getString(3);
                        // BeginTime, EndTime and Pubtime are read as longs, the same type they
                        // were bound with.
                        subject.BeginTime = cursor.getLong(4);
                        subject.EndTime = cursor.getLong(5);
                        subject.Members = cursor.getInt(6);
                        subject.Pubtime = cursor.getLong(7);
                        tempList.add(subject);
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
    
    /**
     * Returns at most five subjects flagged IsTop, newest Pubtime first, and an empty list when
     * none are flagged or the query fails.
     */
    public List<Subject> getTopList()
    {
        List<Subject> tempList = new ArrayList<Subject>();
        synchronized (locker)
        {
            SQLiteDatabase db = helper.getWritableDatabase();
            try
            {
                Cursor cursor = db.rawQuery("select SubjectId,Name,Banner,Icon,BeginTime,EndTime,Members,Pubtime from Subject where IsTop=1 order by Pubtime DESC limit 5", null);
                if (cursor != null)
                {
                    while (cursor.moveToNext())
                    {
                        Subject subject = new Subject();
                        subject.SubjectId = cursor.getInt(0);
                        subject.Name = cursor.getString(1);
                        subject.Banner = cursor.getString(2);
                        subject.Icon = cursor.getString(3);
                        subject.BeginTime = cursor.getLong(4);
                        subject.EndTime = cursor.getLong(5);
                        subject.Members = cursor.getInt(6);
                        subject.Pubtime = cursor.getLong(7);
                        tempList.add(subject);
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
    
    /**
     * Looks up a subject by exact Name and returns the newest by Pubtime when several share it, or
     * null when none match or the query fails. Unlike the list queries, it also reads Intro.
     */
    public Subject getSubject(String name)
    {
        Subject subject = null;
        synchronized (locker)
        {
            SQLiteDatabase db = helper.getWritableDatabase();
            try
            {
                // String.valueOf turns a null name into the text null, so the query then matches a
                // subject literally named that.
                Cursor cursor = db.rawQuery("select SubjectId,Name,Banner,Icon,BeginTime,EndTime,Members,Pubtime,Intro from Subject where Name=? order by Pubtime desc limit 1", new String[] { String.valueOf(name)});
                if (cursor != null)
                {
                    if (cursor.moveToNext())
                    {
                        subject = new Subject();
                        subject.SubjectId = cursor.getInt(0);
                        subject.Name = cursor.getString(1);
                        subject.Banner = cursor.getString(2);
                        subject.Icon = cursor.getString(3);
                        subject.BeginTime = cursor.getLong(4);
                        subject.EndTime = cursor.getLong(5);
                        subject.Members = cursor.getInt(6);
                        subject.Pubtime = cursor.getLong(7);
                        subject.Intro = cursor.getString(8);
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
        return subject;
    }
}
