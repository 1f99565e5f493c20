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
		for (int i = 0; i < group.a(); i++) {
			Preference pref = group.d(i);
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
		CharSequence x = lp.n();
		if (x == null) return;
		CharSequence entry = lp.p();
		if (entry == null) return;
		String value = entry.toString();
		if (value == null) return;
		String summary = x.toString();
		int splitSummary = summary.indexOf(":");
		if (splitSummary >= 0) {
			summary = summary.substring(0, splitSummary);
			summary += ": ";
			summary += value;
			lp.a(summary);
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
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
	}

	@Override
	public void x() {
		super.x();
		updateSummaries((PreferenceGroup) b());
		// Listen for preference changes
		b().J().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void y() {
		super.y();
		// Stop listening for preference changes
		b().J().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Preference pref = a(key);
		if (key == null) return;
		updateListSummary(pref);
	}
}
