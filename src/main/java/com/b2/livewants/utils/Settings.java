/*
 * Exposes the auto-delete preference from the app's default shared preferences through one lazily
 * created instance; the first context passed to getInstance is the one kept, and isAutoDelete
 * returns true until the key is stored as false.
 */
package com.b2.livewants.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Settings {

	private static Settings sInstance;
	private SharedPreferences mPrefs;

	private static final String PREF_AUTO_DELETE = "pref_key_auto_delete";

	private Settings(Context ctx) {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	public static synchronized Settings getInstance(Context ctx) {
		if (sInstance == null) {
			sInstance = new Settings(ctx);
		}
		return sInstance;
	}

	public boolean isAutoDelete() {
		return mPrefs.getBoolean(PREF_AUTO_DELETE, true);
	}
}
