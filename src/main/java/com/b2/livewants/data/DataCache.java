/*
 * Keeps app data in memory for the app's lifetime through one shared instance, with nothing
 * persisted. Users and wants sit in LRU caches keyed by id, so old entries may be evicted and
 * callers must handle a null lookup. Categories are held in a map keyed by id, and the current
 * user's lists in a plain list.
 */
package com.b2.livewants.data;

import android.support.v4.util.LruCache;

import com.b2.livewants.domain.Category;
import com.b2.livewants.domain.User;
import com.b2.livewants.domain.Want;
import com.b2.livewants.domain.WantList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * This singleton class caches data in memory and serves it to the rest of the app.
 * 
 */
public class DataCache {
	/**
	 * LruCache is not given a sizeOf override, so each entry counts as 1 and this caps the entry
	 * count (1,048,576 per cache), not bytes.
	 */
	private static final int CACHE_SIZE = 1 * 1024 * 1024;
	private static DataCache sInstance;
	private HashMap<String, Category> mCategories;
	private List<WantList> mMyLists;

	private LruCache<String, User> mUserCache = new LruCache<String, User>(CACHE_SIZE);
	private LruCache<String, Want> mWantCache = new LruCache<String, Want>(CACHE_SIZE);

	private DataCache() {
	};

	public synchronized static DataCache getInstance() {
		if (sInstance == null) {
			sInstance = new DataCache();
		}

		return sInstance;
	}

	public void addUser(final User u) {
		mUserCache.put(u.getId(), u);
	}

	public User getUser(final String id) {
		return mUserCache.get(id);
	}

	public User getFbUser(final String fbUserId) {
		User ret = null;

		// Scans a snapshot copy in access order and returns the first user with a matching
		// Facebook id, or null if none matches.
		for (User u : mUserCache.snapshot().values()) {
			if (u.getFbUid() != null && u.getFbUid().equals(fbUserId)) {
				ret = u;
				break;
			}
		}

		return ret;
	}

	public void removeUser(final String id) {
		mUserCache.remove(id);
	}

	/**
	 * Clears only the user's lists; cached users, wants and categories stay.
	 */
	public void deleteUserData() {
		mMyLists = null;
	}

	public void addWant(final Want w) {
		mWantCache.put(w.getId(), w);
	}

	public Want getWant(final String id) {
		return mWantCache.get(id);
	}

	public void removeWant(final String id) {
		mWantCache.remove(id);
	}

	public void setCategories(final HashMap<String, Category> cats) {
		mCategories = cats;
	}

	public void setCategories(final List<Category> cats) {
		mCategories = new HashMap<String, Category>();
		// Categories with duplicate ids keep the last one given.
		for (Category c : cats) {
			mCategories.put(c.getId(), c);
		}
	}

	public Category getCategory(final String id) {
		return mCategories.get(id);
	}

	public List<Category> getCategoriesList() {
		List<Category> ret = null;
		if (mCategories != null) {
			// A fresh list is built and sorted by name on every call, so callers may change it
			// without touching the map; null until categories are set.
			ret = new ArrayList<Category>(mCategories.values());
			Collections.sort(ret, new Comparator<Category>() {
				@Override
				public int compare(final Category lhs, final Category rhs) {
					return lhs.getName().compareTo(rhs.getName());
				}
			});
		}
		return ret;
	}

	/**
	 * Gets the categories keyed by their id.
	 * 
	 * @return the object
	 */
	public HashMap<String, Category> getCategoriesMap() {
		return mCategories;
	}

	public void setUserLists(final List<WantList> l) {
		mMyLists = l;
	}

	public void addUserList(final WantList l) {
		// The list is created lazily so adding works before setUserLists.
		if (mMyLists == null) {
			mMyLists = new ArrayList<WantList>();
		}

		mMyLists.add(l);
	}

	/**
	 * Gets the lists of the currently authorized user.
	 * 
	 * @return the lists or null if no lists are defined.
	 */
	public List<WantList> getUserLists() {
		return mMyLists;
	}
}
