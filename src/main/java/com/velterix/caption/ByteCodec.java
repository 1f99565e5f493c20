package com.velterix.caption;

/**
 * Fixed-width little-endian packing: the low byte goes first, and only the low 16 or 32 bits are
 * kept.
 */
public class ByteCodec {

    public ByteCodec() {}

    /**
     * Example: 0x1234 encodes to {0x34, 0x12}.
     */
    public byte[] encodeShort(int x) {
        byte z[] = new byte[2];
        z[0] = (byte) (x & 0x00ff);
        z[1] = (byte) ((x >> 8) & 0x00ff);
        return z;
    }

    public byte[] encodeInt(long x) {
        byte z[] = new byte[4];
        for (int i = 0; i < 4; i++) {
            z[i] = (byte) (x & 0x000000ff);
            x = x >> 8;
        }
        return z;
    }

    public int decodeShort(byte[] z) {
        int x;

        // Too-short input decodes to 0, which cannot be told apart from an encoded zero.
        if (z.length < 2) {
            return 0;
        }
        x = z[0] & 0x00ff;
        x = ((int) (z[1] & 0x00ff) << 8) | x;
        return x;
    }

    public long decodeInt(byte[] z) {
        long x = 0;

        if (z.length < 4) {
            return 0;
        }
        for (int i = 0; i < 4; i++)
            x = x | (long) (z[i] & 0x000000ff) << (8 * i);
        return x;
    }
}
