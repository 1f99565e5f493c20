/*
 * Converts between unsigned 8-bit PCM bytes and signed 16-bit samples, one sample per byte.
 */
package com.velterix.caption;

public class Pcm8Codec implements AudioCodec {

    public Pcm8Codec() {}

    @Override
    public int getSamplesPerBlock() {
        return 1;
    }

    @Override
    public int decode(byte[] source, int sourceOffset, short[] dest, int destOffset, int length) {
        for (int i = 0; i < length; i++) {
            // Recentres 128 to zero and moves it into the high byte: 0x80 gives 0, 0xFF gives
            // 32512, 0x00 gives -32768.
            dest[i + destOffset] = (short) (((source[i + sourceOffset] & 0x00ff) - 128) << 8);
        }
        return length;
    }

    @Override
    public int encode(short[] source, int sourceOffset, byte[] dest, int destOffset, int length) {
        for (int i = 0; i < length; i++) {
            // Keeps only the high byte, so 32767 gives 255 and -32768 gives 0.
            dest[i + destOffset] = (byte) (((source[i + sourceOffset] >> 8) + 128) & 0x00ff);
        }
        return length;
    }
}
