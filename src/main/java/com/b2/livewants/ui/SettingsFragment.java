/*
 * Shows the settings screen from XML and wires four entries, contact, about, help and terms, to
 * open their fragments through the parent activity. The fragment registers itself as a
 * shared-preference listener and implements the preference-attached callback, but both callbacks
 * are empty, so preference changes trigger nothing here.
 */
package com.b2.livewants.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.b2.livewants.R;

public class SettingsFragment extends PreferenceListFragment
		implements
		SharedPreferences.OnSharedPreferenceChangeListener,
		PreferenceListFragment.OnPreferenceAttachedListener {

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		PreferenceManager preferenceManager = getPreferenceManager();

		// Must run before the findPreference calls below; without the loaded XML those lookups
		// find no preference and the chained setOnPreferenceClickListener calls would fail.
		addPreferencesFromResource(R.xml.settings_screen);

		preferenceManager.getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

		// Keys must match those in settings_screen; each listener builds a fresh fragment on every
		// click.
		preferenceManager.findPreference("my_contact_pref")
				.setOnPreferenceClickListener(
						new Preference.OnPreferenceClickListener() {

							@Override
							public boolean onPreferenceClick(Preference preference) {

								ContactUsFragment contactFragment = new ContactUsFragment();
								getParentActivity().showFragment(contactFragment);

								// Returning false tells the framework the click was not handled,
								// although the fragment has already been shown.
								return false;
							}
						});

		preferenceManager.findPreference("my_about_pref")
				.setOnPreferenceClickListener(
						new Preference.OnPreferenceClickListener() {

							@Override
							public boolean onPreferenceClick(Preference preference) {

								AboutFragment aboutFragment = new AboutFragment();
								getParentActivity().showFragment(
										aboutFragment);

								return false;
							}
						});

		preferenceManager.findPreference("my_help_pref")
				.setOnPreferenceClickListener(
						new Preference.OnPreferenceClickListener() {

							@Override
							public boolean onPreferenceClick(Preference preference) {

								HelpFragment helpFragment = new HelpFragment();
								getParentActivity().showFragment(
										helpFragment);

								return false;
							}
						});

		preferenceManager.findPreference("my_terms_pref")
				.setOnPreferenceClickListener(
						new Preference.OnPreferenceClickListener() {

							@Override
							public boolean onPreferenceClick(Preference preference) {

								TermsFragment termsFragment = new TermsFragment();
								getParentActivity().showFragment(
										termsFragment);

								return false;
							}
						});
	}

	/**
	 * Empty; registration in onCreate has no effect beyond receiving the callback.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
	}

	@Override
	public void onPreferenceAttached(PreferenceScreen root, int xmlId) {
	}
}
