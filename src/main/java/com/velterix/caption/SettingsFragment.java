package com.velterix.caption;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.preference.PreferenceManager;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

	private void updateSummaries(PreferenceGroup group) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference pref = group.getPreference(i);
			if (pref instanceof PreferenceGroup)
				updateSummaries((PreferenceGroup) pref);
			else
				updateListSummary(pref);
		}
	}

	private void updateListSummary(Preference pref) {
		if (pref == null)
			return;
		if (pref instanceof ListPreference == false)
			return;
		ListPreference lp = (ListPreference) pref;
		if (lp == null) return;
		CharSequence x = lp.getSummary();
		if (x == null) return;
		CharSequence entry = lp.getEntry();
		if (entry == null) return;
		String value = entry.toString();
		if (value == null) return;
		String summary = x.toString();
		int splitSummary = summary.indexOf(":");
		if (splitSummary >= 0) {
			summary = summary.substring(0, splitSummary);
			summary += ": ";
			summary += value;
			lp.setSummary(summary);
    	}
	}

	public static void savePreference(Context context, String key, String value) {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edit.putString(key, value);
		edit.commit();
	}

	public static String loadPreference(Context context, String key) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
	}

	@Override
	public void onCreatePreferences(Bundle bundle, String s) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		updateSummaries((PreferenceGroup) getPreferenceScreen());
		// Listen for preference changes
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stop listening for preference changes
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Preference pref = findPreference(key);
		if (key == null) return;
		updateListSummary(pref);
	}
}
