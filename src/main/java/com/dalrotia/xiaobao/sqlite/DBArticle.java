/*
 * Caches articles in the Article table, keyed by ArticleId, and serves them back in pages.
 * saveList inserts unseen articles and refreshes the counters, VIP fields, category and subject of
 * known ones, while modify changes counters alone. Both getList overloads page by Pubtime,
 * returning rows strictly older than a given time, newest first. getLastPubtime reports the newest
 * stored Pubtime per category. Every method does its database work inside the shared locker
 * monitor, and saveList also synchronizes on the instance.
 */
package com.dalrotia.xiaobao.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils.InsertHelper;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.dalrotia.xiaobao.entity.Article;
import com.dalrotia.xiaobao.entity.Audio;
import com.dalrotia.xiaobao.entity.Pic;
import com.dalrotia.xiaobao.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DBArticle {
	private static final String TB_ARTICLE = "Article";

	private DBHelper helper;

	public DBArticle(DBHelper helper) {
		this.helper = helper;
	}

	private final byte[] locker = new byte[0];

	/**
	 * Writes only the counters passed non-null and leaves the rest as stored. Returns true only
	 * when a row whose ArticleId equals Id was updated.
	 */
	public boolean modify(int Id, Integer goods, Integer shares,
			Integer comments, Integer hits, Integer favorites) {
		ContentValues values = new ContentValues();
		if (goods != null)
			values.put("Goods", (int) goods);
		if (shares != null)
			values.put("Shares", (int) shares);
		if (comments != null)
			values.put("Comments", (int) comments);
		if (hits != null)
			values.put("Hits", (int) hits);
		if (favorites != null)
			values.put("Favorites", (int) favorites);

		boolean result = false;
		synchronized (locker) {
			SQLiteDatabase db = helper.getWritableDatabase();
			try {
				int rowid = db.update(TB_ARTICLE, values, "ArticleId=?",
						new String[] { String.valueOf(Id) });
				result = rowid > 0;
				Log.d("DB", "modify article id=" + Id);
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
			return result;
		}

	}

	/**
	 * 向数据表中添加一组Article(一次性批量创建，或批量创建、更新)
	 */
	public synchronized int saveList(List<Article> list) {
		int count = 0;
		synchronized (locker) {
			SQLiteDatabase db = this.helper.getWritableDatabase();
			db.beginTransaction();
			try {
				for (Article item : list) {
					long rowid = -1;

					// The lookup comes first so that one batch can mix inserts and updates.
					Cursor cursor = db.rawQuery(
							"select ArticleId from Article where ArticleId=?",
							new String[] { String.valueOf(item.ArticleId) });
					if (cursor != null) {
						if (cursor.moveToNext()) {
							rowid = cursor.getInt(0);
						}
						cursor.close();
					}

					// rowid holds the ArticleId found by the lookup, so an article whose ArticleId
					// is 0 or negative always takes the insert path.
					if (rowid <= 0) {
						InsertHelper iHelper = new InsertHelper(db,
								TB_ARTICLE);
						iHelper.prepareForInsert();
						iHelper.bind(iHelper.getColumnIndex("ArticleId"),
								item.ArticleId);
						iHelper.bind(iHelper.getColumnIndex("CategoryId"),
								item.CategoryId);
						iHelper.bind(iHelper.getColumnIndex("Title"),
								item.Title);
						iHelper.bind(iHelper.getColumnIndex("Content"),
								item.Content);
						if (item.Pic_2 != null)
							iHelper.bind(iHelper.getColumnIndex("Pic"),
									item.Pic_2.toJson());
						if (item.Audio_2 != null)
							iHelper.bind(iHelper.getColumnIndex("Audio"),
									item.Audio_2.toJson());
						if (item.Subject != null && item.Subject.length() > 0)
							iHelper.bind(iHelper.getColumnIndex("Subject"),
									item.Subject);
						if (item.UserId != null)
							iHelper.bind(iHelper.getColumnIndex("UserId"),
									item.UserId);
						if (item.UserNick != null)
							iHelper.bind(iHelper.getColumnIndex("UserNick"),
									item.UserNick);
						if (item.UserIcon != null)
							iHelper.bind(iHelper.getColumnIndex("UserIcon"),
									item.UserIcon);
						iHelper.bind(iHelper.getColumnIndex("IsVip"), item.IsVip);
						iHelper.bind(iHelper.getColumnIndex("VipPoint"), item.VipPoint);
						iHelper.bind(iHelper.getColumnIndex("UserLevel"),
								item.UserLevel);
						iHelper.bind(iHelper.getColumnIndex("Pubtime"),
								item.Pubtime.getTime());
						// Null counters are stored as 0, which lets getList read columns 8 to 12
						// without null checks.
						iHelper.bind(iHelper.getColumnIndex("Goods"),
								item.Goods == null ? 0 : item.Goods);
						iHelper.bind(iHelper.getColumnIndex("Shares"),
								item.Shares == null ? 0 : item.Shares);
						iHelper.bind(iHelper.getColumnIndex("Comments"),
								item.Comments == null ? 0 : item.Comments);
						iHelper.bind(iHelper.getColumnIndex("Hits"),
								item.Hits == null ? 0 : item.Hits);
						iHelper.bind(iHelper.getColumnIndex("Favorites"),
								item.Favorites == null ? 0 : item.Favorites);
						// PicCount is written only together with WapUrl, and getList reads
						// PicCount only when WapUrl is present.
						if (item.WapUrl != null) {
							iHelper.bind(iHelper.getColumnIndex("WapUrl"),
									item.WapUrl);
							iHelper.bind(iHelper.getColumnIndex("PicCount"),
									item.PicCount);
						}

						rowid = iHelper.execute();
						Log.d("DB", "created Article(" + item.Title
								+ ") rowid=" + rowid);
						count++;
					} else {
						// Existing rows receive only these fields. Title, Content, Pic, Audio and
						// the user identity stay as first inserted, and UserLevel is replaced only
						// by a positive value.
						ContentValues values = new ContentValues();
						if (item.UserLevel != null && item.UserLevel > 0)
							values.put("UserLevel", (int) item.UserLevel);
						values.put("IsVip", (int) item.IsVip);
						values.put("VipPoint", (int) item.VipPoint);
						if (item.Goods != null)
							values.put("Goods", (int) item.Goods);
						if (item.Shares != null)
							values.put("Shares", (int) item.Shares);
						if (item.Comments != null)
							values.put("Comments", (int) item.Comments);
						if (item.Hits != null)
							values.put("Hits", (int) item.Hits);
						if (item.Favorites != null)
							values.put("Favorites", (int) item.Favorites);
						if (item.Pubtime != null)
							values.put("Pubtime", item.Pubtime.getTime());
						if(item.CategoryId != null)
							values.put("CategoryId", item.CategoryId);
						if (item.Subject != null && item.Subject.length() > 0)
							values.put("Subject", item.Subject);
						
						if (values.size() > 0) {
							rowid = db.update(TB_ARTICLE, values, "ArticleId=?",
									new String[] { String.valueOf(item.ArticleId) });
							// A zero-row update is turned into -1 so the log reports a failure.
							if (rowid <= 0)
								rowid = -1;
							Log.d("DB",
									"modifyed Article(" + item.Title + ") "
											+ (rowid > 0 ? "success" : "faild"));
						}
					}
				}
				db.setTransactionSuccessful();
			} catch (SQLiteException ex) {
				count = 0;
				ex.printStackTrace();
			} catch (Exception ex) {
				count = 0;
				ex.printStackTrace();
			} finally {
				db.endTransaction();
				try {
					// The pause happens while both monitors are held, delaying every other caller
					// by at least 100 ms after a batch.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return count;
		}
	}

	/**
	 * 根据Id移除一条记录
	 */
	public boolean delete(int Id) {
		// Returns true whenever the statement runs, even if no article had that Id.
		boolean result = false;
		synchronized (locker) {
			SQLiteDatabase db = this.helper.getWritableDatabase();
			try {
				db.execSQL("delete from " + TB_ARTICLE + " where ArticleId="
						+ Id);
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
	 * 根据分类CategoryId清空表
	 */
	public boolean clear(int categoryId) {
		// Like delete, the result reflects only that no exception occurred, not how many rows
		// went.
		boolean result = false;
		synchronized (locker) {
			SQLiteDatabase db = this.helper.getWritableDatabase();
			try {
				db.execSQL("delete from " + TB_ARTICLE
						+ " where CategoryId=" + categoryId);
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
	 * 清空表
	 */
	public boolean clear() {
		boolean result = false;
		synchronized (locker) {
			SQLiteDatabase db = this.helper.getWritableDatabase();
			try {
				db.execSQL("delete from " + TB_ARTICLE);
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
	 * 查询列表
	 */
	public List<Article> getList(int categoryId, long beforeTime, int top) {
		// Builds one page of up to top rows from the category, each with a Pubtime strictly before
		// beforeTime, newest first. Passing the Pubtime of a page's last item as beforeTime
		// fetches the next page, and Long.MAX_VALUE fetches the newest.
		List<Article> list = new ArrayList<Article>();
		synchronized (locker) {
			SQLiteDatabase db = this.helper.getWritableDatabase();
			try {
				String sql = "select ArticleId,Title,UserId,UserNick,UserIcon,Pubtime,Content,Pic,"
						+ "Goods,Shares,Comments,Hits,Favorites,UserLevel,WapUrl,PicCount,Audio,Subject,IsVip,VipPoint"
						+ " from "
						+ TB_ARTICLE
						+ " where CategoryId="
						+ categoryId
						+ " AND Pubtime<"
						+ beforeTime
						+ " ORDER BY Pubtime DESC LIMIT "
						+ top;

				Cursor cursor = db.rawQuery(sql, null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						Article item = new Article();
						// CategoryId is not selected, so it is taken from the argument.
						item.CategoryId = categoryId;
						item.ArticleId = cursor.getInt(0);
						item.Title = cursor.getString(1);

						// Nullable columns are tested with isNull before reading, so fields stay
						// at the entity defaults when the column is empty.
						if (!cursor.isNull(2))
							item.UserId = cursor.getInt(2);
						if (!cursor.isNull(3))
							item.UserNick = cursor.getString(3);
						if (!cursor.isNull(4))
							item.UserIcon = cursor.getString(4);

						item.Pubtime = new Date(cursor.getLong(5));
						item.PubtimeText = StringUtils.formatSmartDateTime(
								item.Pubtime, "yyyy-MM-dd HH:mm");

						item.Content = cursor.getString(6);
						if (!cursor.isNull(7))
							item.Pic_2 = Pic.parseJson(cursor.getString(7));

						item.Goods = cursor.getInt(8);
						item.Shares = cursor.getInt(9);
						item.Comments = cursor.getInt(10);
						item.Hits = cursor.getInt(11);
						item.Favorites = cursor.getInt(12);
						if (!cursor.isNull(13))
							item.UserLevel = cursor.getInt(13);
						if (!cursor.isNull(14)) {
							item.WapUrl = cursor.getString(14);
							item.PicCount = cursor.getInt(15);
						}
						if (!cursor.isNull(16))
							item.Audio_2 = Audio.parseJson(cursor.getString(16));
						if (!cursor.isNull(17))
							item.Subject = cursor.getString(17);
						// IsVip and VipPoint are set only when stored, keeping the entity defaults
						// otherwise.
						if (!cursor.isNull(18))
							item.IsVip = cursor.getInt(18);
						if (!cursor.isNull(19))
							item.VipPoint = cursor.getInt(19);

						list.add(item);
					}
					cursor.close();
				}
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * 查询列表(按Subject)
	 */
	public List<Article> getList(String subject, long beforeTime,
			int minComments, int top) {
		// Pages the same way as the category overload, but filters by Subject, bound as a
		// parameter, and keeps only rows with at least minComments comments. Here CategoryId comes
		// from the row and Subject from the argument.
		List<Article> list = new ArrayList<Article>();
		synchronized (locker) {
			SQLiteDatabase db = this.helper.getWritableDatabase();
			try {
				String sql = "select ArticleId,Title,UserId,UserNick,UserIcon,Pubtime,Content,Pic,"
						+ "Goods,Shares,Comments,Hits,Favorites,UserLevel,WapUrl,PicCount,Audio,CategoryId,IsVip,VipPoint"
						+ " from "
						+ TB_ARTICLE
						+ " where Subject=?"
						+ " AND Pubtime<"
						+ beforeTime
						+ " AND Comments>="
						+ minComments
						+ " ORDER BY Pubtime DESC LIMIT " + top;

				Cursor cursor = db.rawQuery(sql, new String[] { subject });
				if (cursor != null) {
					while (cursor.moveToNext()) {
						Article item = new Article();
						item.ArticleId = cursor.getInt(0);
						item.Title = cursor.getString(1);

						if (!cursor.isNull(2))
							item.UserId = cursor.getInt(2);
						if (!cursor.isNull(3))
							item.UserNick = cursor.getString(3);
						if (!cursor.isNull(4))
							item.UserIcon = cursor.getString(4);

						item.Pubtime = new Date(cursor.getLong(5));
						item.PubtimeText = StringUtils.formatSmartDateTime(
								item.Pubtime, "yyyy-MM-dd HH:mm");

						item.Content = cursor.getString(6);
						if (!cursor.isNull(7))
							item.Pic_2 = Pic.parseJson(cursor.getString(7));

						item.Goods = cursor.getInt(8);
						item.Shares = cursor.getInt(9);
						item.Comments = cursor.getInt(10);
						item.Hits = cursor.getInt(11);
						item.Favorites = cursor.getInt(12);
						if (!cursor.isNull(13))
							item.UserLevel = cursor.getInt(13);
						if (!cursor.isNull(14)) {
							item.WapUrl = cursor.getString(14);
							item.PicCount = cursor.getInt(15);
						}
						if (!cursor.isNull(16))
							item.Audio_2 = Audio.parseJson(cursor.getString(16));
						item.CategoryId = cursor.getInt(17);
						item.Subject = subject;
						item.IsVip = cursor.getInt(18);
						item.VipPoint = cursor.getInt(19);

						list.add(item);
					}
					cursor.close();
				}
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * 获取各分类最后一条记录时间
	 * 
	 * @return nRET[0]:G30;nRET[1]:G16;nRET[2]:G01;nRET[3]:G29
	 */
	public long[] getLastPubtime() {
		// Each slot starts at Long.MAX_VALUE and keeps it when its category has no rows, so
		// passing it to getList as beforeTime yields that category's newest page. Category 30
		// fills slot 0, 16 fills slot 1, 1 fills slot 2 and 29 fills slot 3, and rows of any other
		// category are skipped.
		long[] nRET = new long[] { Long.MAX_VALUE, Long.MAX_VALUE,
				Long.MAX_VALUE, Long.MAX_VALUE };
		synchronized (locker) {
			SQLiteDatabase db = this.helper.getWritableDatabase();
			try {
				String sql = "select CategoryId, Max(Pubtime) from Article group by CategoryId";
				Cursor cursor = db.rawQuery(sql, null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						switch (cursor.getInt(0)) {
						case 30:
							nRET[0] = cursor.getLong(1);
							break;
						case 16:
							nRET[1] = cursor.getLong(1);
							break;
						case 1:
							nRET[2] = cursor.getLong(1);
							break;
						case 29:
							nRET[3] = cursor.getLong(1);
							break;
						}
					}
					cursor.close();
				}
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return nRET;
	}

	/**
	 * With no GROUP BY, the aggregate returns exactly one row even for an empty category. The loop
	 * therefore runs once and replaces the Long.MAX_VALUE default with the cursor's reading of a
	 * NULL maximum. Only an exception leaves the default in place.
	 */
	public long getLastPubtime(int categoryId) {
		long result = Long.MAX_VALUE;
		synchronized (locker) {
			SQLiteDatabase db = this.helper.getWritableDatabase();
			try {
				String sql = "select CategoryId, Max(Pubtime) from Article where CategoryId="
						+ categoryId;
				Cursor cursor = db.rawQuery(sql, null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						result = cursor.getLong(1);
					}
					cursor.close();
				}
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}
}
