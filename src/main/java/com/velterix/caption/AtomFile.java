/*
 * Reads and writes a RIFF-style chunked file through the inherited readFile: a 12-byte file header
 * (an 8-byte chunk header plus a 4-byte format id), then chunks that each start with an 8-byte
 * header. readAtomHeader or seekAtom selects a chunk. After that, readBytes, seek and writeBytes
 * use offsets relative to that chunk's data, kept in position and length. On write, writeAtom
 * emits a placeholder header, and a later finishAtom patches it with the real length and padding.
 */
package com.velterix.caption;

public class AtomFile extends TimecodeTrack {

	private int headerVersion = 1;
	/**
	 * Offset into the current chunk's data rather than into the file; length is that data's size,
	 * taken from a "data" header or grown by writeBytes.
	 */
	protected long position;
	protected long length;
	protected RiffHeader parentAtom;
	protected RiffHeader currentAtom;

	public AtomFile(String path) {
		super(path);
		position = 0;
		length = 0;
		parentAtom = new RiffHeader();
		currentAtom = new RiffHeader();
	}

	//Returns 0 when no bytes are left for reading
	@Override
	public int readBytes(byte[] data, int numBytes) {
		// Clamps the request to the bytes left in the chunk: at position 90 of length 100, a
		// request for 16 reads only 10.
		int retval;
		if (this.position + numBytes > this.length) {
			if (this.position >= this.length)
				return 0;
			numBytes = (int) (this.length - this.position);
		}
		retval = super.readBytes(data, numBytes);
		if (retval > 0)
			this.position += retval;
		return retval;
	}

	@Override
	public void seek(long position) {
		try {
			if (position > this.length) {
				position = this.length;
			}
			readFile.seek(position + currentAtom.size);
			this.position = position;
		} catch (Exception e) {
		}
	}

	boolean writeAtom(String atomname, boolean parent) {
		if (parent == true) {
			parentAtom.chunkId = atomname;
			parentAtom.dataLength = 0;
			// Size 8 assumes the parent header sits at the start of the file; finishAtom likewise
			// rewrites the parent header at offset 0.
			parentAtom.size = 8;
			parentAtom.valid = true;
			try {
				readFile.write(parentAtom.toBytes());
			} catch (Exception e) {
				return false;
			}
			parentAtom.valid = true;
		} else {
			currentAtom.chunkId = atomname;
			currentAtom.dataLength = 0;
			currentAtom.valid = true;
			parentAtom.valid = true;
			this.length = 0;
			this.position = 0;
			try {
				readFile.write(currentAtom.toBytes());
				// The file pointer after the header marks where the data starts. finishAtom
				// subtracts it to get the data length and seeks 8 bytes back from it to rewrite
				// the header.
				currentAtom.size = readFile.getFilePointer();
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	boolean readAtomHeader(boolean parent, boolean repositionFirst) {
		byte temp[];
		if (repositionFirst == true) {
			int seekPosition = 0;
			// skip the 12-byte file header
			if (parent == false)
				seekPosition += 12;
			try {
				readFile.seek(seekPosition);
			} catch (Exception e) {
				return false;
			}
		}
		// 8-byte chunk header
		temp = new byte[8];
		long filePointer;
		try {
			readFile.read(temp);
			filePointer = readFile.getFilePointer();
		} catch (Exception e) {
			return false;
		}
		if (parent == true) {
			boolean retval = parentAtom.parseHeader(temp);
			parentAtom.size = filePointer;
			// valid false marks a header that was read, so finishAtom skips rewriting it and only
			// seeks past the chunk.
			parentAtom.valid = false;

			// Read in the format name
			temp = new byte[4];
			try {
				readFile.readFully(temp);
			} catch (Exception e) {
				return false;
			}
			parentAtom.formatId = new String(temp);
			return retval;
		} else {
			boolean retval = currentAtom.parseHeader(temp);
			currentAtom.size = filePointer;
			currentAtom.valid = false;
			if (currentAtom.chunkId.compareTo("data") == 0) {
				this.length = currentAtom.dataLength;
				this.position = 0;
			}
			return retval;
		}
	}

	//Returns 0 when the file is read-only or not open
	@Override
	public int writeBytes(byte[] data, int numBytes) {
		int retval;
		if (isReadOnly() == true || isOpen() == false)
			return 0;
		// Unless isAtEnd reports the end, a write from any position other than length first jumps
		// to length, so the data is appended.
		if (isAtEnd() == false && getPosition() != getLength()) {
			seek(getLength());
		}
		retval = super.writeBytes(data, numBytes);
		if (retval > 0) {
			this.position += retval;
			if (isAtEnd() == false || this.position > this.length)
				this.length = this.position;
			setModified(true);
		}
		return retval;
	}

	boolean seekAtom(String atomname, boolean repositionFirst) {
		if (repositionFirst == true) {
			try {
				// skip the 12-byte file header
				readFile.seek(12);
			} catch (Exception e) {
				return false;
			}
		}
		// finishAtom skips each non-matching chunk; the loop ends when a header can no longer be
		// read or parsed.
		while (readAtomHeader(false, false) == true) {
			if (currentAtom.chunkId.compareTo(atomname) == 0) {
				return true;
			}
			finishAtom(false);
		}
		return false;
	}

	boolean finishAtom(boolean parent) {
		RiffHeader temp = currentAtom;
		if (parent == true)
			temp = parentAtom;
		if (temp.valid == true) {
			try {
				// Example: data starting at offset 20 with the pointer at 25 gives length 5. A
				// zero pad byte is written at 25, the header is rewritten at 12, and the final
				// seek lands on 26.
				temp.dataLength = (readFile.getFilePointer() - temp.size);
				if (temp.dataLength % 2 == 1) {
					readFile.write(0);
				}
				if (parent == true)
					readFile.seek(0);
				else
					readFile.seek(temp.size - 8);
				readFile.write(temp.toBytes());
			} catch (Exception e) {
				return false;
			}
		}
		try {
			readFile.seek(temp.size + temp.dataLength + temp.dataLength % 2);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	@Override
	public boolean open() {
		return super.open();
	}

	@Override
	public boolean close() {
		return super.close();
	}

	@Override
	public long getPosition() {
		return position;
	}

	@Override
	public long getLength() {
		return length;
	}
}
