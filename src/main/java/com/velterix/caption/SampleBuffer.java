/*
 * Fixed-capacity sample array that tracks how many samples are valid and their peak, recomputed
 * each time the length is set.
 */
package com.velterix.caption;

public class SampleBuffer {
	private short [] samples;
	private int length, peak;
	
	public SampleBuffer (int capacity) {
		samples = new short [capacity];
		length = 0;
	}
	
	void setLengthAndPeak (int sampleCount) {
		length = sampleCount;
		peak = AmplitudeUtil.peak (samples, length);
	}
	
	public short [] getSamples () {
		return samples;
	}
	
	public int getPeak () {
		return peak;
	}
}
