/*
 * Shows the preference screen from the XML resource in preferencesResId. Clicks on the "about"
 * entry go to an OnAboutListener, and ColorPickerPreference entries open in a
 * ColorPickerDialogFragment. While resumed, the fragment listens for preference changes and
 * rewrites each ListPreference summary of the form "Label: value" to show the chosen entry. The
 * static helpers read and write string values in the default SharedPreferences for callers outside
 * the fragment.
 */
package com.velterix.caption;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.preference.PreferenceManager;

import com.velterix.caption.colorpickerpreference.ColorPickerDialogFragment;
import com.velterix.caption.colorpickerpreference.ColorPickerPreference;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	protected int preferencesResId = R.xml.settings;
	private OnAboutListener aboutListener = null;

	public interface OnAboutListener {
		public void onAboutSelected();
	}

	public SettingsFragment() {
	}

	/**
	 * Returns the index of "foo" in new_photo_action_entries, or 0 when it is absent. The isAction
	 * checks compare against this index.
	 */
	public static int getNewPhotoAction(Context context) {
		String[] entryValues = context.getResources().getStringArray(R.array.new_photo_action_entries);
		loadPreference(context, "new_photo_action");
		for (int i = 0; i < entryValues.length; i++) {
			if ("foo".equals(entryValues[i]))
				return i;
		}
		return 0;
	}

	public static void saveLastFileName(Context context, String name) {
		savePreference(context, "lastFileName", name);
	}

	public static boolean isActionOne(Context context) {
		return (1 == getNewPhotoAction(context));
	}

	public static boolean isActionTwo(Context context) {
		return (2 == getNewPhotoAction(context));
	}

	public static boolean isActionThree(Context context) {
		return (3 == getNewPhotoAction(context));
	}

	/**
	 * A missing max_duration falls back to 10. A stored non-numeric value throws
	 * NumberFormatException.
	 */
	public static int getMaxDuration(Context context) {
		String defaultVal = "10";
		String duration = loadPreference(context,  "max_duration");
		if (duration == null) duration = defaultVal;
		return Integer.parseInt(duration);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// preferencesResId must be set before this runs; subclasses can assign a different
		// resource.
		addPreferencesFromResource(preferencesResId);
		Preference about = findPreference("about");
		if (about != null) {
			// Returning true marks the click handled. With no aboutListener set, the click does
			// nothing.
			about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					if (aboutListener != null) aboutListener.onAboutSelected();
					return true;
				}
			});
		}
		Preference placeholder = findPreference("placeholder");
		if (placeholder != null) {
			// Consumes clicks on "placeholder" without any other effect.
			placeholder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					return true;
				}
			});
		}
	}

	public void setAboutListener(OnAboutListener listener) {
		// Replaces any earlier listener; null makes clicks on "about" do nothing.
		aboutListener = listener;
	}

	@Override
	public void onDisplayPreferenceDialog(Preference preference) {
		// Color preferences open ColorPickerDialogFragment; every other preference falls through
		// to super.
		if (preference instanceof ColorPickerPreference) {
			android.support.v4.app.DialogFragment dialogFragment = ColorPickerDialogFragment.newInstance(preference);
			// The target fragment lets the picker dialog report back to this fragment; the tag is
			// the one this support library uses for its own preference dialogs.
			dialogFragment.setTargetFragment(this, 0);
			dialogFragment.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
		} else {
			super.onDisplayPreferenceDialog(preference);
		}
	}

	private void updateSummaries(PreferenceGroup group) {
		// Recurses through categories and nested screens so every ListPreference on the screen is
		// refreshed.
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
		if (!(pref instanceof ListPreference))
			return;
		ListPreference lp = (ListPreference) pref;
		CharSequence x = lp.getSummary();
		if (x == null) return;
		CharSequence entry = lp.getEntry();
		if (entry == null) return;
		String value = entry.toString();
		String summary = x.toString();
		// Only the text before the first colon is kept: summary "Quality: Low" with entry "High"
		// becomes "Quality: High". A summary with no colon, a missing summary or no chosen entry
		// leaves the summary as is.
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
		// commit writes synchronously, so a following loadPreference sees the value.
		edit.putString(key, value);
		edit.commit();
	}

	public static String loadPreference(Context context, String key) {
		// Returns null when the key is absent; a stored non-string value makes getString throw
		// ClassCastException.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
	}

	@Override
	public void onCreatePreferences(Bundle bundle, String s) {
	}

	@Override
	public void onResume() {
		super.onResume();
		// Summaries are refreshed on resume because changes made while paused were not heard.
		updateSummaries(getPreferenceScreen());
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
		// updateListSummary ignores null and non-list preferences, so keys with no entry on this
		// screen change nothing.
		updateListSummary(pref);
	}
}
