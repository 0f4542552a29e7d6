package com.dalrotia.xiaobao.util;

import android.content.Context;

import com.dalrotia.xiaobao.sqlite.DBHelper;

import java.util.HashSet;
import java.util.Set;

/**
 * The current user's favourite article ids, kept in the Favorite table and read into memory on
 * first use.
 */
public class FavoriteUtils {

	private static Set<Integer> favorites = null;

	private static synchronized Set<Integer> getFavorites() {
		if (favorites == null) {
			// The keys of the stored map are the article ids.
			favorites = new HashSet<Integer>(DBHelper.getInstance().getDBFavorite().getList().keySet());
		}
		return favorites;
	}

	public static synchronized boolean isArticleFavorite(int articleId) {
		return getFavorites().contains(articleId);
	}

	/**
	 * Marks the article and stores it; an article already marked is not stored twice.
	 */
	public static void setArticleFavorite(Context context, int articleId) {
		synchronized (FavoriteUtils.class) {
			// add is false for an id already marked, so no second row is written.
			if (!getFavorites().add(articleId)) {
				return;
			}
		}
		// Written outside the lock so other callers are not held up by the table write; the set is
		// already updated.
		DBHelper.getInstance().getDBFavorite().create(articleId);
	}

	/**
	 * Unmarks the article; the table is rewritten with the remaining ids.
	 */
	public static void removeArticleFavorite(Context context, int articleId) {
		Set<Integer> remaining;
		synchronized (FavoriteUtils.class) {
			if (!getFavorites().remove(articleId)) {
				return;
			}
			// A copy is taken inside the lock so saveList gets a fixed snapshot while other
			// threads change the set.
			remaining = new HashSet<Integer>(favorites);
		}
		DBHelper.getInstance().getDBFavorite().saveList(remaining);
	}

	/**
	 * Forgets every favourite, in memory and in the table (on logout).
	 */
	public static void clearFavoriteMap(Context context) {
		synchronized (FavoriteUtils.class) {
			// An empty set rather than null, so the table is not read again before it is cleared.
			favorites = new HashSet<Integer>();
		}
		DBHelper.getInstance().getDBFavorite().clear();
	}
}
