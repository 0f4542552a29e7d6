package com.dalrotia.xiaobao.util;

import android.content.Context;

import com.dalrotia.xiaobao.sqlite.DBHelper;

import java.util.HashSet;
import java.util.Set;

/**
 * Ids the user has given a good (给力) to, kept in the Good table. Comments use
 * 1000000000 + CommentId so they do not collide with article ids.
 */
public class GoodUtils {

	private static Set<Integer> goods = null;

	/**
	 * Reads the stored ids into memory. Runs on a worker thread at start-up; isGood and setGood
	 * load it themselves when it has not run yet.
	 */
	public static void loadGoodMap(Context context) {
		// Read outside the lock so isGood is not held up by the table read.
		Set<Integer> loaded = new HashSet<Integer>(DBHelper.getInstance().getDBGood().getList().keySet());
		synchronized (GoodUtils.class) {
			if (goods != null) {
				// Keeps ids marked by setGood while the table was being read.
				loaded.addAll(goods);
			}
			goods = loaded;
		}
	}

	private static synchronized Set<Integer> getGoods() {
		if (goods == null) {
			// Reached when isGood or setGood comes before loadGoodMap; loadGoodMap later merges
			// with this set.
			goods = new HashSet<Integer>(DBHelper.getInstance().getDBGood().getList().keySet());
		}
		return goods;
	}

	public static synchronized boolean isGood(int id) {
		return getGoods().contains(id);
	}

	/**
	 * Marks the id and stores it; an id already marked is not stored twice.
	 */
	public static void setGood(Context context, int id) {
		synchronized (GoodUtils.class) {
			// add is false for an id already marked, so no second row is written.
			if (!getGoods().add(id)) {
				return;
			}
		}
		// Stored outside the lock; the in-memory set is already updated.
		DBHelper.getInstance().getDBGood().create(id);
	}
}
