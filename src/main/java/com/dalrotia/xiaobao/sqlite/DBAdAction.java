/*
 * Stores ad actions in the AdAction table and tracks whether each one has been handled through its
 * Status column. Rows enter through create or saveList carrying the item's own Status. getList
 * returns only rows whose Status is 0, and updateSuccess moves matching rows from 0 to 1 so a
 * later getList skips them. Every method does its database work inside the shared locker monitor.
 * The two batch methods also synchronize on the instance.
 */
package com.dalrotia.xiaobao.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils.InsertHelper;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.dalrotia.xiaobao.entity.AdAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DBAdAction {
	private static final String TB_ADACTION = "AdAction";
	private DBHelper helper;
	/**
	 * Serializes every database call made through this instance. The batch methods hold it for
	 * their whole transaction and the pause that follows.
	 */
	private final byte[] locker = new byte[0];

	public DBAdAction(DBHelper helper) {
		this.helper = helper;
	}

	/**
	 * Inserts all items in one transaction and returns true when at least one insert gave a
	 * positive row id. An exception clears the result and leaves the transaction unmarked, so
	 * endTransaction rolls back the whole batch. With three items where the third fails, none are
	 * kept and false is returned. An empty list returns false.
	 */
	public synchronized boolean saveList(Collection<AdAction> list) {
		Log.d("DB", "saveList AdAction Count=" + list.size());
		boolean result = false;
		synchronized (locker) {
			SQLiteDatabase db = this.helper.getWritableDatabase();
			db.beginTransaction();
			try {
				for (AdAction item : list) {
					InsertHelper iHelper = new InsertHelper(db, TB_ADACTION);
					iHelper.prepareForInsert();
					iHelper.bind(iHelper.getColumnIndex("AdId"), item.AdId);
					iHelper.bind(iHelper.getColumnIndex("Action"),
							item.AdAction);
					// Created is stamped with the insert time, not copied from the item.
					iHelper.bind(iHelper.getColumnIndex("Created"),
							System.currentTimeMillis());
					iHelper.bind(iHelper.getColumnIndex("Status"), item.Status);
					long rowid = iHelper.execute();
					Log.d("DB", "created AdAction(" + item.AdId + ","
							+ item.AdAction + ") rowid=" + rowid);
					if (rowid > 0)
						result = true;
				}
				db.setTransactionSuccessful();
			} catch (SQLiteException ex) {
				ex.printStackTrace();
				result = false;
			} catch (Exception ex) {
				ex.printStackTrace();
				result = false;
			} finally {
				db.endTransaction();
				try {
					// The 100 ms pause runs while both monitors are still held, so other callers
					// wait at least that long after each batch.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return result;
		}
	}

	/**
	 * Single insert without a transaction. Returns -1 when execute reports a failed insert, or 0
	 * when an exception escapes before a result is assigned.
	 */
	public long create(AdAction entity) {
		long result = 0;
		synchronized (locker) {
			SQLiteDatabase db = this.helper.getWritableDatabase();
			try {
				InsertHelper iHelper = new InsertHelper(db, TB_ADACTION);
				iHelper.prepareForInsert();
				iHelper.bind(iHelper.getColumnIndex("AdId"), entity.AdId);
				iHelper.bind(iHelper.getColumnIndex("Action"), entity.AdAction);
				iHelper.bind(iHelper.getColumnIndex("Created"),
						System.currentTimeMillis());
				iHelper.bind(iHelper.getColumnIndex("Status"), entity.Status);
				result = iHelper.execute();
				Log.d("DB", "created AdAction(" + entity.AdId + ","
						+ entity.AdAction + ") rowid=" + result);
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
			return result;
		}
	}

	/**
	 * Matches the _Id column, not AdId. Returns true whenever no exception occurs, even if no row
	 * matched.
	 */
	public boolean delete(int aid) {
		boolean result = false;
		synchronized (locker) {
			SQLiteDatabase db = this.helper.getWritableDatabase();
			try {
				db.execSQL("delete from " + TB_ADACTION + " where _Id=" + aid);
				result = true;
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
			return result;
		}
	}

	/**
	 * Marks the pending rows for each AdId as done, all in one transaction. Because of Status=0,
	 * rows already at 1 are not counted, so the result is true only if some row actually changed.
	 * An exception rolls back every update and returns false.
	 */
	public synchronized boolean updateSuccess(Collection<AdAction> list) {
		Log.d("DB", "updateStatus AdAction Count=" + list.size());
		boolean result = false;
		synchronized (locker) {
			SQLiteDatabase db = this.helper.getWritableDatabase();
			db.beginTransaction();
			try {
				for (AdAction item : list) {
					ContentValues values = new ContentValues();
					values.put("Status", 1);
					int rowid = db.update(TB_ADACTION, values,
							"AdId=? And Status=0",
							new String[] { item.AdId });
					Log.d("DB", "update AdAction(" + item.AdId + ") row=" + rowid);
					if (rowid > 0)
						result = true;
				}
				db.setTransactionSuccessful();
			} catch (SQLiteException ex) {
				ex.printStackTrace();
				result = false;
			} catch (Exception ex) {
				ex.printStackTrace();
				result = false;
			} finally {
				db.endTransaction();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return result;
		}
	}

	/**
	 * 清空表
	 */
	public boolean clear() {
		boolean result = false;
		synchronized (locker) {
			SQLiteDatabase db = this.helper.getWritableDatabase();
			try {
				db.execSQL("delete from " + TB_ADACTION);
				result = true;
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
			return result;
		}
	}
	
	public List<AdAction> getList() {
		List<AdAction> list = new ArrayList<AdAction>();
		synchronized (locker) {
			SQLiteDatabase db = this.helper.getWritableDatabase();
			try {
				// Status is not selected, so returned items keep the entity's default Status. The
				// positions 0 to 2 read below follow this column order.
				String sql = "select AdId,Action,Created from AdAction Where Status=0";
				Cursor cursor = db.rawQuery(sql, null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						AdAction item = new AdAction();
						item.AdId = cursor.getString(0);
						item.AdAction = cursor.getString(1);
						item.Created = cursor.getLong(2);
						list.add(item);
					}
					cursor.close();
				}
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return list;
		}
	}
}
