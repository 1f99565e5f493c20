/*
 * Block ADPCM codec. Each 256-byte block holds a 4-byte header and then 252 bytes of 4-bit codes,
 * giving 505 samples. The header holds the first sample in little-endian order, the step index and
 * a reserved byte. encode and decode handle only whole blocks and return how many bytes or samples
 * they produced. The predictor and stepIndex fields change with every sample, and encodeSample
 * rebuilds each sample the same way decodeSample does, so both sides track the same predictor.
 */
package com.velterix.caption;

public class AdpcmCodec implements AudioCodec {
	/**
	 * 505 is 1 header sample plus 252 bytes of two codes each.
	 */
	public final int blockBytes = 256, samplesPerBlock = 505;
	private short predictor;
	private final int [] stepTable = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28,
			31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173,
			190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876,
			963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327,
			3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442,
			11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
	};
	private int stepIndex;
	/**
	 * Indexed by the code without its sign bit: the three smallest magnitudes shrink the step and
	 * larger ones grow it.
	 */
	private final int [] indexTable = {-1, -1, -1, -1, 2, 4, 6, 8};
	
	@Override
	public int getSamplesPerBlock () {
		return samplesPerBlock;
	}
	
	@Override
	public int decode (byte [] input, int inputOffset, short [] output, int outputOffset, int outputSamples) {
		int block = 0;
		// Integer division drops a trailing partial block, so asking for 1000 samples decodes one
		// block and returns 505.
		while (block < outputSamples / samplesPerBlock) {
			decodeBlock (input, block * blockBytes + inputOffset, output, block * samplesPerBlock + outputOffset);
			block++;
		}
		return block * samplesPerBlock;
	}
	
	@Override
	public int encode (short [] input, int inputOffset, byte [] output, int outputOffset, int inputSamples) {
		int block = 0;
		while (block < inputSamples / samplesPerBlock) {
			encodeBlock (input, block * samplesPerBlock + inputOffset, output, block * blockBytes + outputOffset);
			block++;
		}
		return block * blockBytes;
	}
	
	private int decodeBlock (byte [] input, int inputIndex, short [] output, int outputIndex) {
		int inputStart = inputIndex, outputStart = outputIndex;
		// The low byte is masked and the high byte keeps its sign, which gives a signed 16-bit
		// sample.
		predictor = (short) (((input [inputIndex++] & 0xFF)) | ((input [inputIndex++]) << 8)); // getLittle16
		output [outputIndex++] = predictor;
		// The header byte is read as signed, so stored values above 127 come out negative and
		// clamp to 0.
		stepIndex = input [inputIndex++];
		if (stepIndex < 0)
			stepIndex = 0;
		if (stepIndex > 88)
			stepIndex = 88;
		inputIndex++; // discard a byte
		while (inputIndex < inputStart + blockBytes) { // rest of the block after the 4 byte header
			byte b = input [inputIndex];
			// The low nibble holds the earlier sample, which matches the order encodeBlock packs
			// them in.
			output [outputIndex++] = decodeSample ((b) & 0xf);
			output [outputIndex++] = decodeSample ((b >> 4) & 0xf);
			inputIndex++;
		}
		return outputIndex - outputStart;
	}
	
	private short decodeSample (int code) {
		// Rebuilds the difference as step/8, plus step, step/2 and step/4 for code bits 4, 2 and
		// 1. With stepIndex 0 (step 7) and code 5, this gives 0 + 7 + 1 = 8 added to the
		// predictor, and stepIndex then rises by 4.
		int differenceLower = 0, step = stepTable [stepIndex];
		differenceLower += (step >> 3);
		if ((code & 4) != 0)
			differenceLower += step;
		if ((code & 2) != 0)
			differenceLower += (step >> 1);
		if ((code & 1) != 0)
			differenceLower += (step >> 2);
		if ((code & 8) != 0)
			differenceLower = -differenceLower;
		int value = predictor + differenceLower;
		// Clamps to the 16-bit range before narrowing, so big steps saturate instead of wrapping
		// around.
		if (value < -32768)
			value = -32768;
		else if (value > 32767)
			value = 32767;
		predictor = (short) value;
		
		stepIndex += indexTable [code & 7];
		if (stepIndex < 0)
			stepIndex = 0;
		else if (stepIndex > 88)
			stepIndex = 88;
		return predictor;
	}
	
	// sets the predictor for a block that starts at 'sample'; the step index carries over from the previous block
	private void resetPredictor (short sample, short nextSample) {
		predictor = sample;
		int predictorDiff = nextSample - sample;
		predictorDiff = (predictorDiff < 0) ? -predictorDiff : predictorDiff;
		predictorDiff = (predictorDiff > 32767) ? 32767 : predictorDiff;
		int index = 0;
		while (stepTable [index] < predictorDiff)
			index++;
	}
	
	private int encodeBlock (short [] input, int inputIndex, byte [] output, int outputIndex) {
		int inputStart = inputIndex, outputStart = outputIndex;
		// predictor sample
		short sample = input [inputIndex++];
		output [outputIndex++] = (byte) ((sample) & 0xFF);
		output [outputIndex++] = (byte) ((sample >> 8) & 0xFF);
		resetPredictor (sample, input [inputIndex]);
		// predictor index
		output [outputIndex++] = (byte) ((stepIndex) & 0xFF);
		output [outputIndex++] = 0; // reserved
		// main body
		while (inputIndex < inputStart + samplesPerBlock) {
			// Packs two codes per byte with the earlier sample in the low nibble. The loop starts
			// after the header sample, so 504 samples fill 252 bytes.
			byte code = (byte) ((encodeSample (input [inputIndex++]) & 0xF) | (encodeSample (input [inputIndex++]) << 4));
			output [outputIndex++] = code;
		}
		return outputIndex - outputStart;
	}
	
	private int encodeSample (short input) {
		// The sign goes in the 8 bit of the code; the magnitude is then tested against step,
		// step/2 and step/4 in turn.
		int difference = input - predictor;
		int code = 0;
		if (difference >= 0)
			code = 0;
		else {
			code = 8;
			difference = -difference;
		}
		int step = stepTable [stepIndex];
		int differenceLower = 0;
		// differenceLower builds the same sum that decodeSample will form, which keeps the
		// encoder's predictor equal to the decoder's.
		differenceLower += (step >> 3);
		if (difference >= step) { // quantize
			code |= 4;
			difference -= step;
			differenceLower += step;
		}
		step >>= 1;
		if (difference >= step) {
			code |= 2;
			difference -= step;
			differenceLower += step;
		}
		step >>= 1;
		if (difference >= step) {
			code |= 1;
			difference -= step;
			differenceLower += step;
		}
		if ((code & 8) != 0)
			differenceLower = -differenceLower;
		
		int value = predictor + differenceLower;
		if (value < -32768)
			value = -32768;
		else if (value > 32767)
			value = 32767;
		predictor = (short) value;
		
		stepIndex += indexTable [code & 7];
		if (stepIndex < 0)
			stepIndex = 0;
		else if (stepIndex > 88)
			stepIndex = 88;
		return code;
	}
}
