/*
 * Converts integers to and from little-endian byte arrays, low byte first, giving unsigned values
 * on decode.
 */
package com.velterix.caption;

public class ByteCodec {

    public ByteCodec() {}

    public byte[] encodeShort(int value) {
        byte bytes[] = new byte[2];
        // For 0x1234 this gives {0x34, 0x12}; bits above the low 16 are dropped.
        bytes[0] = (byte) (value & 0x00ff);
        bytes[1] = (byte) ((value >> 8) & 0x00ff);
        return bytes;
    }

    public byte[] encodeInt(long value) {
        byte bytes[] = new byte[4];
        for (int i = 0; i < 4; i++) {
            bytes[i] = (byte) (value & 0x000000ff);
            value = value >> 8;
        }
        return bytes;
    }

    public int decodeShort(byte[] bytes) {
        int value;

        // Arrays shorter than 2 bytes decode to 0; extra bytes are ignored.
        if (bytes.length < 2) {
            return 0;
        }
        value = bytes[0] & 0x00ff;
        value = ((bytes[1] & 0x00ff) << 8) | value;
        return value;
    }

    public long decodeInt(byte[] bytes) {
        long value = 0;

        if (bytes.length < 4) {
            return 0;
        }
        // Masking each byte before the shift keeps the result unsigned: {FF, FF, FF, FF} gives
        // 4294967295, not -1.
        for (int i = 0; i < 4; i++)
            value = value | (long) (bytes[i] & 0x000000ff) << (8 * i);
        return value;
    }
}
