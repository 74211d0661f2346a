package com.b2.livewants.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.b2.livewants.domain.User;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;

/**
 * This singleton class saves and restores data from and to the Android DataStore. It is not used to
 * obtain data from the server, even when the server responds with data like this (although the
 * server's data should be formatted the same).
 * 
 */
public class DataStore {
	private static final String PREFS_NAME = "LiveWantsPrefs";
	private static DataStore sInstance;

	private final SharedPreferences mPrefs;

	private User mUser = null;

	/**
	 * Constructs a new DataStore objects with default settings.
	 * 
	 * @param ctx the Context to which the DataStore is attached
	 */
	private DataStore(final Context ctx) {
		mPrefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * This is just to be sure that we have the same SharedPreferences backend at all times. The
	 * Android SharedPreferences object should be thread safe, but this class just isn't.
	 * 
	 * @param ctx the Context to which this DataStore is attached
	 * @return the singleton instance that is backed by the Android DataStore
	 */
	public static DataStore getInstance(final Context ctx) {
		synchronized (DataStore.class) {
			if (sInstance == null) {
				sInstance = new DataStore(ctx.getApplicationContext());
			}
		}

		return sInstance;
	}

	/**
	 * Restores the logged in user from the persistent data store.
	 * 
	 * @return the stored user; fields that were not stored keep default values.
	 */
	public synchronized User getUser() {
		// The user is read once and cached, so after that the preferences are not read again until
		// saveUser or deleteUser.
		if (mUser == null) {
			User u = new User();
			Class<?> clazz = User.class;
			String prefix = clazz.getSimpleName();
			try {
				for (Field f : clazz.getDeclaredFields()) {
					// Keys take the form "User_<fieldName>", so renaming a field in User loses the
					// value that was stored under the old name.
					String key = String.format("%1$s_%2$s", prefix, f.getName());
					Class<?> type = f.getType();
					f.setAccessible(true);

					if (type.equals(String.class)) {
						// Missing values come back as "", 0 or false, so a user is always
						// returned, never null, even when nothing was saved.
						f.set(u, mPrefs.getString(key, ""));
					} else if (type.equals(int.class)) {
						f.setInt(u, mPrefs.getInt(key, 0));
					} else if (type.equals(boolean.class)) {
						f.setBoolean(u, mPrefs.getBoolean(key, false));
					} else if (type.equals(Date.class)) {
						if (mPrefs.contains(key)) {
							long time = mPrefs.getLong(key, 0);
							// A stored 0 means null, matching saveUser, which writes 0 for a null
							// Date.
							if (time > 0) {
								f.set(u, new Date(time));
							}
						}
					} else {
						// Every declared field, static ones included, must be one of these four
						// types, otherwise loading fails.
						throw new IllegalArgumentException("Can not save type " + type.getSimpleName()
								+ " into class " + prefix);
					}
				}
			} catch (IllegalAccessException e) {
				throw new RuntimeException("Developer error", e);
			}

			mUser = u;
		}

		return mUser;
	}

	/**
	 * Saves the User object that is given. Existing data is overwritten.
	 * 
	 * @param u the User to store
	 */
	public synchronized void saveUser(final User u) {
		SharedPreferences.Editor ed = mPrefs.edit();

		Class<?> clazz = User.class;
		String prefix = clazz.getSimpleName();
		try {
			for (Field f : clazz.getDeclaredFields()) {
				String key = String.format("%1$s_%2$s", prefix, f.getName());
				Class<?> type = f.getType();
				f.setAccessible(true);

				if (type.equals(String.class)) {
					ed.putString(key, (String) f.get(u));
				} else if (type.equals(int.class)) {
					ed.putInt(key, f.getInt(u));
				} else if (type.equals(boolean.class)) {
					ed.putBoolean(key, f.getBoolean(u));
				} else if (type.equals(Date.class)) {
					Date d = (Date) f.get(u);
					ed.putLong(key, d != null ? d.getTime() : 0);
				} else {
					throw new IllegalArgumentException("Can not save type " + type.getSimpleName()
							+ " into class " + prefix);
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Developer error", e);
		}
		ed.commit();

		mUser = u;
	}

	/**
	 * Deletes all data associated with the currently present user. This is useful when logging out,
	 * because we don't want to maintain state when the user logs in again.
	 */
	public synchronized void deleteUser() {
		SharedPreferences.Editor ed = mPrefs.edit();

		Class<?> clazz = User.class;
		String prefix = clazz.getSimpleName();
		Map<String, ?> m = mPrefs.getAll();
		for (String key : m.keySet()) {
			// Removal relies on the same "User" prefix, so any other preference whose name starts
			// with "User" is removed too.
			if (key.startsWith(prefix)) {
				ed.remove(key);
			}
		}
		ed.commit();

		mUser = null;
	}

	public void close() {
		if (mUser != null) {
			saveUser(mUser);
		}
	}
}
