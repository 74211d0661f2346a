package com.b2.livewants.ui;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.b2.livewants.R;
import com.b2.livewants.utils.AppSettings;
import com.b2.livewants.utils.Helper;

import java.lang.reflect.Method;

/**
 * A list fragment that shows a PreferenceScreen, as PreferenceActivity does. Its preferences are
 * kept by the manager of AppSettings, so what is set here is what AppSettings reads.
 */
@SuppressWarnings("deprecation")
public class PreferenceListFragment extends BaseListFragment {
	private static final String TAG = PreferenceListFragment.class.getSimpleName();

	private PreferenceScreen mPreferenceScreen;
	private int mXmlId;

	public interface OnPreferenceAttachedListener {
		public void onPreferenceAttached(PreferenceScreen root, int xmlId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.preference_list_content, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Stays null until addPreferencesFromResource has run, and then nothing is bound or
		// reported.
		if (mPreferenceScreen != null) {
			// The screen sets itself as the list's click listener and calls each preference's
			// OnPreferenceClickListener.
			mPreferenceScreen.bind(getListView());
			// The host is told only when it implements the listener. Any other activity is simply
			// skipped.
			if (getActivity() instanceof OnPreferenceAttachedListener) {
				((OnPreferenceAttachedListener) getActivity()).onPreferenceAttached(
						mPreferenceScreen, mXmlId);
			}
		}
	}

	public PreferenceManager getPreferenceManager() {
		// This is the AppSettings manager, not one per fragment, so values written here land in
		// the settings the app reads.
		return AppSettings.getInstance(getParentActivity()).getPreferenceManager();
	}

	public void addPreferencesFromResource(int xmlId) {
		PreferenceManager pm = getPreferenceManager();
		// Kept so the attached listener learns which XML the screen came from.
		mXmlId = xmlId;
		// A new screen each time: onCreate runs again when the fragment comes back from the stack.
		mPreferenceScreen = pm.inflateFromResource(getParentActivity(), xmlId, null);
		// PreferenceManager.setPreferences is not public; findPreference reads the screen it sets.
		try {
			Method m = PreferenceManager.class.getDeclaredMethod("setPreferences",
					PreferenceScreen.class);
			m.setAccessible(true);
			m.invoke(pm, mPreferenceScreen);
		} catch (Exception e) {
			// Even if the reflective call fails, the inflated screen is still kept and bound in
			// onActivityCreated.
			Helper.handleException(e, TAG, "Could not set the preference screen");
		}
	}
}
