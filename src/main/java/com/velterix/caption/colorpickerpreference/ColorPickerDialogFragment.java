package com.velterix.caption.colorpickerpreference;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceDialogFragmentCompat;

import com.velterix.caption.R;

// lists the colours of R.array.color_values by the names in R.array.color_names
public class ColorPickerDialogFragment extends PreferenceDialogFragmentCompat {
	public static ColorPickerDialogFragment newInstance (Preference preference) {
		ColorPickerDialogFragment fragment = new ColorPickerDialogFragment ();
		Bundle args = new Bundle (1);
		args.putString (ARG_KEY, preference.getKey ());
		fragment.setArguments (args);
		return fragment;
	}
	
	@Override
	protected void onPrepareDialogBuilder (AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder (builder);
		builder.setItems (R.array.color_names, new DialogInterface.OnClickListener () {
			@Override
			public void onClick (DialogInterface dialog, int which) {
				int [] colors = getResources ().getIntArray (R.array.color_values);
				((ColorPickerPreference) getPreference ()).setColor (colors [which]);
			}
		});
		builder.setPositiveButton (null, null);
	}
	
	@Override
	public void onDialogClosed (boolean positiveResult) {
	}
}
