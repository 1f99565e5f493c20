/*
 * Block codec contract that converts between 16-bit samples and encoded bytes in whole blocks.
 */
package com.velterix.caption;

public interface AudioCodec {
	int getSamplesPerBlock ();
	
	int decode (byte [] input, int inputOffset, short [] output, int outputOffset, int outputSamples);
	
	int encode (short [] input, int inputOffset, byte [] output, int outputOffset, int inputSamples);
}
