package com.velterix.caption;

public class HexDecoder {
	public static byte [] decode (String hex) {
		byte [] bytes = new byte [hex.length () / 2];
		for (int index = 0; index < bytes.length; index++)
			bytes [index] = (byte) Integer.parseInt (hex.substring (index * 2, index * 2 + 2), 16);
		return bytes;
	}
}
