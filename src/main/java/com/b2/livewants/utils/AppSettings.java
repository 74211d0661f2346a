/*
 * Keeps one process-wide settings object that reads app preferences from the file named by
 * SHARED_PREFS_NAME, using a PreferenceManager built by reflection. getInstance creates it on the
 * first call from whatever context it receives and returns that same object afterwards, so later
 * context arguments have no effect. The manager is pointed at the named file right after it is
 * built, so useLocation and any caller of getPreferenceManager share that one file.
 */
package com.b2.livewants.utils;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import java.lang.reflect.Constructor;

@SuppressWarnings("deprecation")
public class AppSettings {

    private static final String TAG = AppSettings.class.getSimpleName();

    private static final String SHARED_PREFS_NAME = "settings";

    /**
     * Passed as the int argument of the Activity constructor, and only when the first context
     * given to getInstance is an Activity.
     */
    private static final int FIRST_REQUEST_CODE = 100;

    private static final String PREF_USE_LOCATION = "preference_use_location";

    private static AppSettings sInstance;

    private PreferenceManager mPreferenceManager;

    private AppSettings(Context ctx){
        // If reflection fails, createPreferenceManager logs and returns null, so the next line
        // throws NullPointerException and getInstance leaves sInstance null.
        mPreferenceManager = createPreferenceManager(ctx);
        mPreferenceManager.setSharedPreferencesName(SHARED_PREFS_NAME);
    }

    public static synchronized AppSettings getInstance(Context ctx) {
        if (sInstance == null){
            sInstance = new AppSettings(ctx);
        }
        return sInstance;
    }

    public PreferenceManager getPreferenceManager() {
        return mPreferenceManager;
    }

    public boolean useLocation() {
        // Returns true when the key has never been stored.
        return mPreferenceManager.getSharedPreferences().getBoolean(
                PREF_USE_LOCATION, true);
    }

    // PreferenceManager(Activity, int) and PreferenceManager(Context) are not public, so they are
    // called via reflection
    private PreferenceManager createPreferenceManager(Context ctx) {
        PreferenceManager pm = null;
        try {
            Constructor<PreferenceManager> c = ctx instanceof Activity ? PreferenceManager.class
                    .getDeclaredConstructor(Activity.class, int.class) : PreferenceManager.class
                    .getDeclaredConstructor(Context.class);
            c.setAccessible(true);
            // The Activity constructor takes only an Activity; an application or service context
            // gets the manager of the plain Context constructor.
            pm = ctx instanceof Activity ? c.newInstance(ctx, FIRST_REQUEST_CODE) : c.newInstance(ctx);
        } catch (Exception e) {
            Helper.handleException(e, TAG, "Could not create PreferenceManager");
        }
        return pm;
    }
}
