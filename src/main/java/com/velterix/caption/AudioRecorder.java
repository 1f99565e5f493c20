package com.velterix.caption;

import android.media.AudioFormat;
import android.media.AudioRecord;

// reads the microphone in whole codec blocks and writes them to the track
public class AudioRecorder implements Runnable {
	private static int threshold = 0;
	private final TimecodeTrack track;
	private final StateListener listener;
	private final int source;
	private final SampleBuffer buffer;
	private volatile boolean recording = false;
	
	public AudioRecorder (TimecodeTrack track, StateListener listener, int source, SampleBuffer buffer) {
		this.track = track;
		this.listener = listener;
		this.source = source;
		this.buffer = buffer;
	}
	
	// packets whose peak is below this level are not written
	public static void setThreshold (int level) {
		threshold = level;
	}
	
	public void setRecording (boolean value) {
		recording = value;
	}
	
	public boolean isRecording () {
		return recording;
	}
	
	@Override
	public void run () {
		int rate = track.getSampleRate ();
		int block = track.getSamplesPerBlock ();
		int minSize = AudioRecord.getMinBufferSize (rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord input = new AudioRecord (source, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max (minSize, block * 2));
		input.startRecording ();
		short [] samples = buffer.getSamples ();
		while (recording) {
			int count = 0;
			while (recording && count < block) {
				int read = input.read (samples, count, block - count);
				if (read <= 0)
					break;
				count += read;
			}
			if (count < block)
				break;
			buffer.setLengthAndPeak (count);
			if (buffer.getPeak () >= threshold)
				track.writeShorts (samples, count);
			if (listener != null)
				listener.onStateChanged (StateListener.State.PACKET_STATE);
		}
		input.stop ();
		input.release ();
	}
}
