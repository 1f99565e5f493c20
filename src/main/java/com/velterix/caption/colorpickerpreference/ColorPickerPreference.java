package com.velterix.caption.colorpickerpreference;

import android.content.Context;
import android.support.v7.preference.DialogPreference;
import android.util.AttributeSet;

// stores the chosen colour as an int preference
public class ColorPickerPreference extends DialogPreference {
	public ColorPickerPreference (Context context, AttributeSet attrs) {
		super (context, attrs);
	}
	
	public void setColor (int color) {
		persistInt (color);
		notifyChanged ();
	}
}
