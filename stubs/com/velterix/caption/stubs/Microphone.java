// Stand-in for the phone's microphone under Robolectric: every AudioRecord reads a 440 Hz tone
// (amplitude 8000, 16 bit) as fast as a real 8 kHz microphone delivers it.
package com.velterix.caption.stubs;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

public class Microphone {
	public static final int AMPLITUDE = 8000, FREQUENCY = 440;

	public static short sample(long index) {
		return (short) Math.round(AMPLITUDE * Math.sin(2 * Math.PI * FREQUENCY * index / 8000.0));
	}

	public static void install() {
		ShadowAudioRecord.setSourceProvider(new Tone());
	}

	// one tone for each AudioRecord, from its first sample on
	private static class Tone implements ShadowAudioRecord.AudioRecordSourceProvider, ShadowAudioRecord.AudioRecordSource {
		private AudioRecord current;
		private long next;

		@Override
		public ShadowAudioRecord.AudioRecordSource get(AudioRecord audioRecord) {
			if (audioRecord != current) {
				current = audioRecord;
				next = 0;
			}
			return this;
		}

		@Override
		public int readInShortArray(short[] audioData, int offset, int size, boolean blocking) {
			for (int index = 0; index < size; index++)
				audioData[offset + index] = sample(next++);
			try {
				Thread.sleep(size * 1000L / 8000);
			} catch (InterruptedException e) {
				return 0;
			}
			return size;
		}
	}
}
