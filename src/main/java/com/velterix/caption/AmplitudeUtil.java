/*
 * Returns the largest absolute value among the first length samples, or 0 when length is 0.
 */
package com.velterix.caption;

public class AmplitudeUtil {
	public static int peak (short [] buffer, int length) {
		int peak = 0;
		for (int index = 0; index < length; index++)
			peak = Math.max (peak, Math.abs (buffer [index]));
		return peak;
	}
}
