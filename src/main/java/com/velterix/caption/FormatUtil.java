/*
 * Formats byte counts in decimal units with one truncated decimal below 10 MB, so 1536 gives
 * "1.5kB" and 12345678 gives "12MB". Formats seconds as mm:ss, or as hh:mm:ss from one hour up, so
 * 3725 gives "01:02:05".
 */
package com.velterix.caption;

public class FormatUtil {
	public static String formatSize (long value) {
		if (value < 1000)
			return Long.toString (value) + "B";
		if (value < 1000000)
			return Long.toString (value / 1000) + "."+Long.toString ((value % 1000) / 100)+"kB";
		if (value < 10000000)
			return Long.toString (value / 1000000) + "."+Long.toString ((value % 1000000) / 100000)+"MB";
		return Long.toString (value / 1000000) + "MB";
	}
	
	public static String formatTime (long seconds) {
		String result;
		if (seconds < 3600)
			result=String.format("%02d", seconds / 60)+":"+String.format("%02d", seconds % 60);
		else
			result=String.format("%02d", seconds / 3600)+":"+String.format("%02d", (seconds % 3600) / 60)+":"+String.format("%02d", seconds % 60);
		return result;
	}
}
