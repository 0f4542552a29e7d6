/*
 * Keeps the ids of articles the user marked as good in the Good table. It uses the same pattern as
 * the favorites store: one call replaces the whole set in a transaction, while single rows can be
 * added, removed by row id, or cleared. Reading returns a map for membership checks. Every call
 * takes this instance's lock, and failures come back as false, 0 or a partial map rather than
 * exceptions.
 */
package com.dalrotia.xiaobao.sqlite;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DBGood {
	private final static String TB_GOOD = "Good";
	private DBHelper helper = null;
	/**
	 * Guards only this instance; other objects that use the same helper are not blocked by it.
	 */
	private final byte[] locker = new byte[0];

	public DBGood(DBHelper helper) {
		this.helper = helper;
	}

	/**
	 * The lock is held both on this object and on locker. Returns false on error, or when the
	 * collection is empty because nothing was inserted; in both cases, if an exception occurred,
	 * the table keeps its old rows.
	 */
	public synchronized boolean saveList(Collection<Integer> articleIds) {
		Log.d("DB", "saveList Good Count=" + articleIds.size());
		boolean ok = false;
		synchronized (locker) {
			SQLiteDatabase db = this.helper.getWritableDatabase();
			db.beginTransaction();
			try {
				// 如果存在则删除
				db.execSQL("delete from " + TB_GOOD);
				// 批量插入
				for (int articleId : articleIds) {
					DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db,
							TB_GOOD);
					ih.prepareForInsert();
					ih.bind(ih.getColumnIndex("ArticleId"), articleId);
					long rowId = ih.execute();
					Log.d("DB", "created Good(" + articleId + ") rowid="
							+ rowId);
					// A single successful insert is enough to report true, even if others returned
					// a row id of 0 or less.
					if (rowId > 0) {
						ok = true;
					}
				}
				// Without this call, endTransaction below discards all the work.
				db.setTransactionSuccessful();
			} catch (SQLiteException e) {
				e.printStackTrace();
				ok = false;
			} catch (Exception e) {
				e.printStackTrace();
				ok = false;
			} finally {
				db.endTransaction();
				try {
					// Holds both locks for 100 ms after the transaction, even on failure.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return ok;
		}
	}

	public long create(int articleId) {
		synchronized (locker) {
			long rowId = 0;
			SQLiteDatabase db = this.helper.getWritableDatabase();
			try {
				DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, TB_GOOD);
				ih.prepareForInsert();
				ih.bind(ih.getColumnIndex("ArticleId"), articleId);
				// The returned row id is the GoodId that delete takes.
				rowId = ih.execute();
				Log.d("DB", "created Good(" + articleId + ") rowid=" + rowId);
			} catch (SQLiteException e) {
				e.printStackTrace();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return rowId;
		}
	}

	public boolean delete(int Id) {
		boolean ok = false;
		synchronized (locker) {
			SQLiteDatabase db = this.helper.getWritableDatabase();
			try {
				// Removes one row by its GoodId; other rows for the same article remain.
				String sql = "delete from " + TB_GOOD + " where GoodId=" + Id;
				db.execSQL(sql);
				ok = true;
			} catch (SQLiteException e) {
				e.printStackTrace();
				ok = false;
			} catch (SQLException e) {
				e.printStackTrace();
				ok = false;
			}
			return ok;
		}
	}

	public boolean clear() {
		boolean ok = false;
		synchronized (locker) {
			SQLiteDatabase db = this.helper.getWritableDatabase();
			try {
				String sql = "delete from " + TB_GOOD;
				// Runs outside a transaction and returns true even when the table was already
				// empty.
				db.execSQL(sql);
				ok = true;
			} catch (SQLiteException e) {
				e.printStackTrace();
				ok = false;
			} catch (SQLException e) {
				e.printStackTrace();
				ok = false;
			}
			return ok;
		}
	}

	public Map<Integer, Boolean> getList() {
		Map<Integer, Boolean> lists = new HashMap<Integer, Boolean>();
		synchronized (locker) {
			SQLiteDatabase db = this.helper.getWritableDatabase();
			try {
				String sql = "select ArticleId from " + TB_GOOD;
				Cursor c = db.rawQuery(sql, null);
				if (c != null) {
					while (c.moveToNext()) {
						int articleId = c.getInt(0);
						// Repeated rows for one article end up as a single key.
						lists.put(articleId, true);
					}
					c.close();
				}
			} catch (SQLiteException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return lists;
		}
	}
}
