/*
 * Keeps the user's favorite article ids in the Favorite table. It supports replacing the whole
 * set, adding, deleting and clearing rows, and reading the ids back as a lookup map. Every method
 * gets the writable database from the shared helper and runs inside a lock held by this instance.
 * Database errors are printed and turned into a false, 0 or partly filled result rather than
 * thrown.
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

public class DBFavorite {
	private final static String TB_FAVORITE = "Favorite";
	private DBHelper helper;
	/**
	 * The lock belongs to each instance, so two DBFavorite objects built on the same helper do not
	 * exclude each other.
	 */
	private final byte[] locker = new byte[0];

	public DBFavorite(DBHelper helper) {
		this.helper = helper;
	}

	/**
	 * Replaces the whole table with the given ids. It returns true only when at least one insert
	 * got a positive row id, so an empty collection clears the table and returns false.
	 */
	public synchronized boolean saveList(Collection<Integer> articleIds) {
		Log.d("DB", "saveList Favorite Count=" + articleIds.size());
		boolean ok = false;
		synchronized (locker) {
			SQLiteDatabase db = this.helper.getWritableDatabase();
			db.beginTransaction();
			try {
				// 如果存在则删除
				db.execSQL("delete from " + TB_FAVORITE);
				// 批量插入
				for (int articleId : articleIds) {
					// A fresh InsertHelper is built for each id, bound only to the ArticleId
					// column.
					DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db,
							TB_FAVORITE);
					ih.prepareForInsert();
					ih.bind(ih.getColumnIndex("ArticleId"), articleId);
					long rowId = ih.execute();
					Log.d("DB", "created Favorite(" + articleId + ") rowid="
							+ rowId);
					if (rowId > 0) {
						ok = true;
					}
				}
				// Reached only when no exception was thrown; otherwise endTransaction rolls back
				// both the delete and the inserts.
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
					// The thread pauses 100 ms while still holding both locks, which delays every
					// other call on this instance by that much.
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
			// Stays 0 when a SQLite exception is caught, so callers see 0 for a failed insert.
			long rowId = 0;
			SQLiteDatabase db = this.helper.getWritableDatabase();
			try {
				DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db,
						TB_FAVORITE);
				ih.prepareForInsert();
				ih.bind(ih.getColumnIndex("ArticleId"), articleId);
				rowId = ih.execute();
				Log.d("DB", "created Favorite(" + articleId + ") rowid=" + rowId);
			} catch (SQLiteException e) {
				e.printStackTrace();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return rowId;
		}
	}

	/**
	 * Id is the FavoriteId row id returned by create, not the article id.
	 */
	public boolean delete(int Id) {
		boolean ok = false;
		synchronized (locker) {
			SQLiteDatabase db = this.helper.getWritableDatabase();
			try {
				String sql = "delete from " + TB_FAVORITE + " where FavoriteId="
						+ Id;
				db.execSQL(sql);
				// True whenever the statement runs without error, even when no row matched.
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
				String sql = "delete from " + TB_FAVORITE;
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
				String sql = "select ArticleId from " + TB_FAVORITE;
				Cursor c = db.rawQuery(sql, null);
				if (c != null) {
					while (c.moveToNext()) {
						int articleId = c.getInt(0);
						// Every stored id maps to true, so duplicate rows for one article collapse
						// into a single key.
						lists.put(articleId, true);
					}
					c.close();
				}
			} catch (SQLiteException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// If the query fails partway, the ids read so far are returned, possibly none.
			return lists;
		}
	}
}
