package com.velterix.caption;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardHelper {
	public void copyText (Context context, String text) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService (Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip (ClipData.newPlainText (context.getString (R.string.app_name), text));
	}
}
