/*
 * Reads and writes a RIFF WAVE file, passing the audio through a codec chosen from the fmt chunk.
 * open either parses an existing file (fmt chunk, codec, DISP timecode, then the data position) or
 * lays out a new file with fmt, a DISP chunk reserved at a fixed size, and data. Timecode text
 * given to setMetadata is kept in memory and marked dirty; close writes it back into the existing
 * DISP chunk, padded to that chunk's size.
 */
package com.velterix.caption;

// WAVE file whose audio data goes through a codec and whose DISP chunk holds the timecode text
public class WaveStream extends AtomFile {
	private AudioCodec codec;
	/**
	 * Staging bytes shared by readShorts and writeShorts.
	 */
	private byte [] buffer = new byte [8000];
	/**
	 * A new DISP text is padded to 3800 characters; padCount counts the zero byte written after
	 * the text.
	 */
	private final int timecodeLimit = 3800, padCount = 1;
	private final String timecodeKey = "velterix timecode";
	private final char padChar = '\n';
	private WaveFormat format;
	protected FixedWidthField timecode = new FixedWidthField ();
	protected boolean dirty;
	
	public WaveStream (String path) {
		super (path);
	}
	
	public WaveStream (String path, WaveFormat formatVal) {
		super (path);
		format = formatVal;
	}
	
	@Override
	public int readShorts (short [] buffer, int samples) {
		if (codec != null) {
			// Converts the sample count into encoded bytes, rounds down to whole blocks and reads
			// at least one block. For IMA ADPCM at 8000 Hz (byteRate 4055, blockAlign 256), 1010
			// samples give 511 bytes, which round down to 256, so one 505-sample block is decoded.
			int bytes = (int) (samples * format.byteRate / format.sampleRate);
			bytes = bytes - bytes % format.blockAlign;
			if (bytes == 0)
				bytes = format.blockAlign;
			bytes = readBytes (this.buffer, bytes);
			return codec.decode (this.buffer, 0, buffer, 0, bytes / format.blockAlign * format.channels * codec.getSamplesPerBlock ());
		}
		return 0;
	}
	
	@Override
	public void seek (long position) {
		// Rounds down to the start of a block, so 1000 with blockAlign 256 becomes 768.
		super.seek (position - position % format.blockAlign);
	}
	
	@Override
	public int writeShorts (short [] buffer, int samples) {
		if (!isOpen ())
			return 0;
		if (codec != null) {
			int bytes = codec.encode (buffer, 0, this.buffer, 0, samples);
			writeBytes (this.buffer, bytes);
			// Returns encoded bytes, not samples; the codec drops any samples past the last whole
			// block.
			return bytes;
		}
		return 0;
	}
	
	@Override
	public boolean open () {
		if (!super.open ())
			return false;
		if (format == null)
			format = new WaveFormat ();
		long fileSize = 0;
		try {
			fileSize = readFile.length ();
		} catch (Exception e) {}
		// A non-empty file is parsed. The format must be read before createCodec, because the
		// codec is chosen from it.
		if (fileSize > 0) {
			readAtomHeader (true, false);
			if (!readFormatChunk ())
				return false;
			createCodec ();
			finishAtom (false);
			readTimecodeChunk ();
			load ();
			return seekAtom ("data", true);
		}
		// For a new file, DISP gets its full padded size now, so later timecode updates can be
		// rewritten in place ahead of the data chunk.
		parentAtom.formatId = "WAVE";
		writeAtom ("RIFF", true);
		writeFormatChunk ();
		createCodec ();
		finishAtom (false);
		writeTimecodeChunk (true);
		writeAtom ("data", false);
		return true;
	}
	
	@Override
	public boolean close () {
		if (!isReadOnly ())
			seek (getPosition ());
		finishAtom (false);
		finishAtom (true);
		readAtomHeader (true, true);
		flushPending ();
		return super.close ();
	}
	
	@Override
	public int getSamplesPerBlock () {
		if (codec != null)
			return codec.getSamplesPerBlock ();
		return super.getSamplesPerBlock ();
	}
	
	private boolean createCodec () {
		codec = CodecFactory.create (format);
		return codec != null;
	}
	
	@Override
	public String readString (String key) {
		return timecode.getValue (key);
	}
	
	@Override
	public boolean setMetadata (String key, String value) {
		if (isReadOnly ())
			return false;
		if (!isOpen ())
			return false;
		if (key.compareToIgnoreCase (timecodeKey) == 0) {
			// Stores the value under the lowercase key, which matches timecodeKey; nothing reaches
			// the file until close.
			timecode.put (key.toLowerCase (), value);
			dirty = true;
			return true;
		}
		return false;
	}
	
	// writes pending 'timecode' data to the wav file
	private boolean flushPending () {
		if (!dirty)
			return true;
		if (isReadOnly ())
			return false;
		boolean status = writeTimecodeChunk (false);
		if (status)
			dirty = false;
		return status;
	}
	
	// code for parsing wave file format  *************************************************************************
	
	private boolean readFormatChunk () {
		if (!seekAtom ("fmt ", false)) // read chunk header
			return false;
		// allocate buffer to read the format info
		try {
			long length = currentAtom.dataLength;
			if (length < 0 || length > readFile.length ())
				return false;
			byte [] buffer = new byte [(int) length];
			readFile.read (buffer);
			if (!format.parseHeader (buffer))
				return false;
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	private boolean writeFormatChunk () {
		if (format == null)
			return false;
		writeAtom ("fmt ", false); // write chunk header
		try {
			readFile.write (format.toBytes ());
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	// read/write the timecode data from the file *************************************************************************
	
	private boolean readTimecodeChunk () {
		if (!isOpen ())
			return false;
		boolean status = false;
		if (seekAtom ("DISP", true)) {
			try {
				long length = currentAtom.dataLength;
				if (length < 4 || length > readFile.length ())
					return false;
				byte [] tag = new byte [4];
				readFile.read (tag);
				// Skips the 4-byte tag and takes the rest of the chunk as the timecode text,
				// including any padding and the trailing zero byte.
				byte [] buffer = new byte [(int) length - 4];
				readFile.read (buffer);
				String s = new String (buffer, "UTF-8");
				timecode.clear ();
				timecode.put (timecodeKey, s);
				finishAtom (false);
				status = true;
			} catch (Exception e) {}
		}
		return status;
	}
	
	private boolean writeTimecodeChunk (boolean reserve) {
		if (isReadOnly ())
			return false;
		if (!isOpen ())
			return false;
		String s;
		int len;
		// Every DISP body written here is this 4-byte tag, then the UTF-8 text, then one zero
		// byte.
		byte [] buffer = {1, 0, 0, 0};
		if (reserve) {
			if (!timecode.padField (timecodeLimit, timecodeKey, padChar))
				return false;
			writeAtom ("DISP", false);
		}
		else {
			if (!seekAtom ("DISP", true))
				return false;
			// The text length at which the tag, the text and the zero byte exactly fill the
			// chunk's existing size.
			len = (int) currentAtom.dataLength - 4 - padCount;
			if (!timecode.padField (len, timecodeKey, padChar)) {
				finishAtom (false);
				return false;
			}
		}
		s = timecode.getValue (timecodeKey);
		try {
			readFile.write (buffer);
			byte [] stringBuffer = s.getBytes ("UTF-8");
			readFile.write (stringBuffer);
			readFile.write (0);
		} catch (Exception e) {
			finishAtom (false);
			return false;
		}
		finishAtom (false);
		return true;
	}
	
	@Override
	public int getByteRate () {
		if (format != null)
			return (int) format.byteRate;
		return 0;
	}
	
	@Override
	public int getSampleRate () {
		if (format != null)
			return (int) format.sampleRate;
		return 0;
	}
}
