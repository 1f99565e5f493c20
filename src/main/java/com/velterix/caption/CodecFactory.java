package com.velterix.caption;

public class CodecFactory {
	public static AudioCodec create (WaveFormat format) {
		if (format.formatTag == 17)
			return new AdpcmCodec ();
		if (format.formatTag == 1 && format.bitsPerSample == 8)
			return new Pcm8Codec ();
		return null;
	}
}
