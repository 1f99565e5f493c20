package com.velterix.caption;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class RiffHeader extends ByteCodec {
	public String chunkId, formatId;
	public long dataLength;
	public final int headerSize = 8;
	public boolean valid;
	public long size;
	
	public RiffHeader () {
		valid = false;
	}
	
	public boolean parseHeader (byte [] buffer) {
		ByteArrayInputStream input = new ByteArrayInputStream (buffer);
		DataInputStream in = new DataInputStream (input);
		try {
			// read chunk id
			byte [] chunkTag = new byte [4];
			in.read (chunkTag);
			chunkId = new String (chunkTag);
			// read dataLength
			byte [] sizeBytes = new byte [4];
			in.read (sizeBytes);
			dataLength = decodeInt (sizeBytes);
			// an 8-byte buffer is the chunk header alone; one that goes on holds the format id
			if (chunkId.compareTo ("RIFF") == 0 && buffer.length > headerSize) {
				byte [] tag = new byte [4];
				in.readFully (tag);
				formatId = new String (tag);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	public byte [] toBytes () {
		// write chunk id
		ByteArrayOutputStream output = new ByteArrayOutputStream ();
		DataOutputStream out = new DataOutputStream (output);
		try {
			out.writeBytes (chunkId);
			out.write (encodeInt (dataLength));
			// write format id for a RIFF chunk
			if (formatId != null && chunkId.compareTo ("RIFF") == 0)
				out.writeBytes (formatId);
		} catch (Exception e) {
			return null;
		}
		return output.toByteArray ();
	}
}
