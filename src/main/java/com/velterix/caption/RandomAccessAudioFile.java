/*
 * A File that is also a handle on its own contents through a RandomAccessFile, with seek, position
 * and byte-level read and write calls. open() must come before any I/O; until then, and after
 * close(), reads, writes, positions and lengths all give 0 because the exceptions from the null
 * handle are caught. In this class the sample-level calls return fixed values, such as 0 samples
 * read and a sample rate of 0.
 */
package com.velterix.caption;

import java.io.File;
import java.io.RandomAccessFile;

public class RandomAccessAudioFile extends File {

    protected RandomAccessFile readFile;
    protected RandomAccessFile writeFile;
    public final long dataSize = -1;
    private long position = 0;
    private boolean readOnly = false;
    private boolean atEnd = false;

    /**
     * Matches by substring of the lowercased name, not only the ending: "Take.WAV" and "a.wav.bak"
     * both give 0, "x.spx" gives 4, and anything else or null gives -1.
     */
    public static int formatCodeFor(String file) {
        int code = -1;

        if (file == null) {
            return code;
        }
        file = file.toLowerCase();
        if (file.contains(".wav")) code = 0;
        else if (file.contains(".spx")) code = 4;
        return code;
    }

    public RandomAccessAudioFile(String path) {
        super(path);
    }

    /**
     * Reads at the shared file pointer and returns RandomAccessFile's count, which is -1 at end of
     * file; any exception gives 0.
     */
    public int readBytes(byte[] bytes, int count) {
        try {
            return readFile.read(bytes, 0, count);
        } catch (Exception e) {
            return 0;
        }
    }

    public int readShorts(short[] samples, int count) {
        return 0;
    }

    public String readString(String key) {
        return null;
    }

    /**
     * position changes only when the seek succeeds; on an unopened file it stays as it was.
     */
    public void seek(long bytePosition) {
        try {
            readFile.seek(bytePosition);
            position = bytePosition;
        } catch (Exception e) {}
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean setMetadata(String name, String value) {
        return true;
    }

    /**
     * Writes through the read handle at its current pointer, so reads and writes share one
     * position; returns count on success and 0 on any exception.
     */
    public int writeBytes(byte[] bytes, int count) {
        try {
            readFile.write(bytes, 0, count);
            return count;
        } catch (Exception e) {
            return 0;
        }
    }

    public int writeShorts(short[] samples, int count) {
        return 0;
    }

    public boolean isAtEnd() {
        return atEnd;
    }

    /**
     * Calling it again while open does nothing and returns true. A writable file gets a second
     * handle in rwd mode, where each content write reaches the device before the call returns.
     */
    public boolean open() {
        String mode;

        if (isOpen()) {
            return true;
        }
        mode = isReadOnly() ? "r" : "rwd";
        try {
            readFile = new RandomAccessFile(this, mode);
            if (!isReadOnly()) {
                writeFile = new RandomAccessFile(this, "rwd");
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Closing an unopened file returns true. If closing the read handle throws, false is returned
     * and both handles stay set.
     */
    public boolean close() {
        if (readFile != null) {
            try {
                readFile.close();
                readFile = null;
                if (writeFile != null) {
                    writeFile.close();
                    writeFile = null;
                }
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    public boolean isOpen() {
        return (readFile != null);
    }

    public int getChannels() {
        return 1;
    }

    /**
     * Refreshes the cached position from the file pointer on each call.
     */
    public long getPosition() {
        try {
            position = readFile.getFilePointer();
            return position;
        } catch (Exception e) {
            return 0;
        }
    }

    public long getLength() {
        try {
            return readFile.length();
        } catch (Exception e) {
            return 0;
        }
    }

    public long getSize() {
        return getLength();
    }

    public int getBitsPerSample() {
        return 0;
    }

    public int getSampleRate() {
        return 0;
    }

    public int getByteRate() {
        return 0;
    }

    public int getSamplesPerBlock() {
        return 1;
    }

    public boolean supportsSeek() {
        return true;
    }
}
