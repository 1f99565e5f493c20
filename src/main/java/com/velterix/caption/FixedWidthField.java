package com.velterix.caption;

public class FixedWidthField extends CaptionList {
	boolean padField (int targetLength, String key, char pad) {
		String value = "";
		if (size () > 0 && indexOfKey (key) >= 0)
			value = getValue (key);
		if (value == null)
			return false;
		if (value.length () > targetLength)
			return false;
		else if (value.length () == targetLength)
			return true;
		StringBuffer buffer = new StringBuffer (value);
		if (pad != 0) {
			// trim off padding from prior write
			while (buffer.length () > 0 && pad == buffer.charAt (buffer.length () - 1))
				buffer.deleteCharAt (buffer.length () - 1);
		}
		// add padding till target length is achieved
		int padCount = targetLength - buffer.length ();
		if (padCount <= 0)
			return false;
		if (padCount <= key.length ())
			return false;
		remove (key);
		while (buffer.length () < targetLength)
			buffer.append (pad);
		value = buffer.toString ();
		put (key, value);
		// verify we ended up at the right length
		if (value.length () == targetLength)
			return true;
		return false;
	}
}
