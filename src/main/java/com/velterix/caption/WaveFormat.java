package com.velterix.caption;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class WaveFormat extends ByteCodec {
	public final int fmtChunkSize = 16;
	public int formatTag;
	public int channels;
	public long sampleRate, byteRate;
	public int blockAlign, bitsPerSample;
	byte [] extraData;
	int extraSize;
	private final int defaultRate = 8000, defaultByteRate = defaultRate * 2;
	
	public WaveFormat () {
		formatTag = 1;
		channels = 1;
		sampleRate = defaultRate;
		byteRate = defaultByteRate;
		blockAlign = 2;
		bitsPerSample = 16;
		extraSize = 0;
	}
	
	public WaveFormat (int tag, int channelCount, long sampleRateVal, long byteRateVal) {
		formatTag = tag;
		channels = channelCount;
		sampleRate = sampleRateVal;
		byteRate = byteRateVal;
		applyDefaults ();
	}
	
	private void applyDefaults () {
		// fill in defaults
		if (channels <= 0)
			channels = 1;
		if (formatTag <= 0)
			formatTag = 1;
		if (sampleRate <= 0)
			sampleRate = defaultRate;
		if (byteRate <= 0 && formatTag == 1)
			byteRate = sampleRate * 2 * channels; // PCM defaults to two bytes per sample
		// fill in parameters specific to codec
		if (formatTag == 1) { // PCM
			bitsPerSample = (int) (8 * byteRate / sampleRate / channels);
			blockAlign = (int) (byteRate / sampleRate);
		} else if (formatTag == 7 || formatTag == 6) { // mu-law / A-law
			// note: byterate = sample rate
			bitsPerSample = 8;
			blockAlign = 1;
			extraSize = 0;
			byteRate = sampleRate;
		} else if (formatTag == 2) { // microsoft adpcm
			blockAlign = 256;
			// add extra data
			byte [] defaultExtraData = HexDecoder.decode ("F401070000010000000200FF00000000C0004000F0000000CC0130FF880118FF");
			extraData = defaultExtraData;
			extraSize = extraData.length;
			bitsPerSample = 4; // hard coded for microsoft adpcm
			int samplesPerBlock = 2 + (blockAlign - 7) * 2; // seven header bytes per block, two samples stored in the block header
			byteRate = sampleRate * blockAlign / samplesPerBlock;
		} else if (formatTag == 17) { // ima adpcm
			blockAlign = 256;
			bitsPerSample = 4; // IMA hard coded to 4 bits per sample
			// add extra data
			byte [] imaExtraData = {(byte) 0xF9, (byte) 0x01};
			extraData = imaExtraData;
			extraSize = extraData.length;
			int samplesPerBlock = (blockAlign - 4) * 2 + 1; // ima adpcm hard coded four header bytes per block + one sample stored in block header
			byteRate = sampleRate * blockAlign / samplesPerBlock;
		} else if (formatTag == 49) { // GSM 6.10
			blockAlign = 65; // 65 bytes per block
			byteRate = sampleRate * 65 / 320; // 320 samples stored in 65 bytes
			bitsPerSample = 0;
			byte [] gsmExtraData = {(byte) 0x40, (byte) 0x01};
			extraData = gsmExtraData;
			extraSize = 2;
		}
	}
	
	public byte [] toBytes () {
		ByteArrayOutputStream output = new ByteArrayOutputStream ();
		DataOutputStream out = new DataOutputStream (output);
		try {
			out.write (encodeShort (formatTag));
			out.write (encodeShort (channels));
			out.write (encodeInt (sampleRate));
			out.write (encodeInt (byteRate));
			out.write (encodeShort (blockAlign));
			out.write (encodeShort (bitsPerSample));
			out.write (encodeShort (extraSize));
			if (extraData != null)
				out.write (extraData);
		} catch (Exception e) {
			return null;
		}
		return output.toByteArray ();
	}
	
	public boolean parseHeader (byte [] buffer) {
		if (buffer.length < fmtChunkSize)
			return false;
		ByteArrayInputStream input = new ByteArrayInputStream (buffer, 0, buffer.length);
		DataInputStream in = new DataInputStream (input);
		byte [] word = new byte [2], doubleWord = new byte [4];
		try {
			in.read (word);
			formatTag = decodeShort (word);
			in.read (word);
			channels = decodeShort (word);
			in.read (doubleWord);
			sampleRate = decodeInt (doubleWord);
			in.read (doubleWord);
			byteRate = decodeInt (doubleWord);
			in.read (word);
			blockAlign = decodeShort (word);
			in.read (word);
			bitsPerSample = decodeShort (word);
			// set extrasize
			extraSize = 0;
			if (in.available () > 1) { // if there is more than a byte left, expect to read a short anticipating extra data
				in.read (word);
				extraSize = decodeShort (word);
			}
			if (in.available () == extraSize) { // with 'extra' data
				extraData = new byte [extraSize];
				in.read (extraData);
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
}
