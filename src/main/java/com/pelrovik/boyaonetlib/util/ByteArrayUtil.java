package com.pelrovik.boyaonetlib.util;

/**
 * Big-endian (network byte order) integers in byte arrays.
 */
public class ByteArrayUtil {

    /**
     * Writes the low length bytes of value into data at index, most significant first.
     */
    public static void intToByte(int value, byte[] data, int index, int length) {
        // Fills from the last byte backwards; bytes of value above the low length are dropped.
        // Example: 65024 with length 4 writes 00 00 FE 00.
        for (int i = length - 1; i >= 0; i--) {
            data[index + i] = (byte) value;
            value >>>= 8;
        }
    }

    /**
     * Reads length bytes at index, most significant first, as an unsigned value.
     */
    public static int byteArrayToInt(byte[] data, int index, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            // Masking keeps each byte unsigned; length 4 with a first byte of 80 or more gives a
            // negative int.
            value = (value << 8) | (data[index + i] & 0xFF);
        }
        return value;
    }
}
