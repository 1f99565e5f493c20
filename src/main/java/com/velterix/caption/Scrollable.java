package com.velterix.caption;

import android.content.Context;
import android.widget.ImageView;

public class Scrollable extends ImageView {
	public Scrollable (Context context) {
		super (context);
	}
}
