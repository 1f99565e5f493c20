/*
 * Chooses a track class from the path's format code: code 0 gives WaveStream, any other code null.
 */
package com.velterix.caption;

public class TrackFactory {

	public static TimecodeTrack create(String path) 
	{
		
		int formatCode = RandomAccessAudioFile.formatCodeFor(path);
		if (formatCode == 0) {
			return new WaveStream(path);
		}
		if (formatCode == 4) {
			return null;
		}
		
		return null;
	}
}
