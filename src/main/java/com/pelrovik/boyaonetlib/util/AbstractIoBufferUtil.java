package com.pelrovik.boyaonetlib.util;

import org.apache.mina.core.buffer.AbstractIoBuffer;

/**
 * Big-endian (network byte order) integers at absolute positions of a MINA buffer, the same order
 * ByteArrayUtil writes.
 */
public class AbstractIoBufferUtil {

    public static int byteBufferToInt(AbstractIoBuffer buffer, int index, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            // Masking keeps each byte unsigned. Example: FE 00 with length 2 gives 65024; length 4
            // with a first byte of 80 or more gives a negative int.
            value = (value << 8) | (buffer.get(index + i) & 0xFF);
        }
        return value;
    }
}
