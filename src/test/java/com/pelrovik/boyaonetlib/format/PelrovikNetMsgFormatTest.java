/*
 * Checks the message format from MsgFormatUtil.getFormat(). It encodes a ByUdpMsgInfo into bytes
 * and decodes it twice: from the byte array and from a MINA buffer. The layout is a 12-byte header
 * followed by the UTF-8 body, with the sequence in the first four bytes, most significant first,
 * and the body length ending at byte 11. The tests also cover a null body and a length field
 * larger than the bytes present.
 */
package com.pelrovik.boyaonetlib.format;

import static org.junit.Assert.assertEquals;

import com.pelrovik.boyaonetlib.beans.ByUdpMsgInfo;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.mina.core.buffer.AbstractIoBuffer;
import org.apache.mina.core.buffer.IoBuffer;
import org.junit.Test;

public class PelrovikNetMsgFormatTest {

    @SuppressWarnings("unchecked")
    private final MsgFormatUtil.IMsgFormat<ByUdpMsgInfo> format = MsgFormatUtil.getFormat();

    /** Reads a datagram both ways: from the array, and from a MINA buffer as a session gets it. */
    private ByUdpMsgInfo[] readBothWays(byte[] datagram) {
        // flip sets the limit to the datagram length, so the decoder sees only the bytes that
        // arrived.
        IoBuffer arrived = IoBuffer.allocate(2048).put(datagram).flip();
        return new ByUdpMsgInfo[] {format.formatDataToBean(datagram, 0),
                format.formatDataToBean((AbstractIoBuffer) arrived)};
    }

    @Test
    public void messageReadsBackThroughBothForms() {
        ByUdpMsgInfo msg = new ByUdpMsgInfo();
        msg.setSequence(65024);
        msg.setType(ByUdpMsgInfo.TYPE_RESPONSE);
        msg.setId(40000);
        msg.setJson("{\"名字\":\"ünï\"}");
        byte[] data = new byte[10240];
        int length = format.formatBeanToData(msg, data, 0);
        // The length counts UTF-8 bytes, not characters, so the Chinese and accented characters
        // add more than one byte each.
        assertEquals(12 + msg.getJson().getBytes(StandardCharsets.UTF_8).length, length);
        // network byte order: 65024 is 00 00 FE 00
        assertEquals((byte) 0xFE, data[2]);

        for (ByUdpMsgInfo read : readBothWays(Arrays.copyOf(data, length))) {
            assertEquals(65024, read.getSequence());
            assertEquals(ByUdpMsgInfo.TYPE_RESPONSE, read.getType());
            assertEquals(40000, read.getId());
            assertEquals(msg.getJson(), read.getJson());
        }
    }

    @Test
    public void nullJsonAndOverlongLengthField() {
        ByUdpMsgInfo msg = new ByUdpMsgInfo();
        msg.setType(ByUdpMsgInfo.TYPE_REQUEST);
        byte[] data = new byte[64];
        // A null body encodes as the bare 12-byte header and reads back as an empty string.
        assertEquals(12, format.formatBeanToData(msg, data, 0));
        for (ByUdpMsgInfo read : readBothWays(Arrays.copyOf(data, 12))) {
            assertEquals("", read.getJson());
        }

        msg.setJson("abcdef");
        int length = format.formatBeanToData(msg, data, 0);
        // Byte 11 is the low byte of the body length, so the field now claims 100.
        data[11] = 100; // the length field claims 100 bytes; the packet holds 4 of the 6
        // The packet is cut 2 bytes short, leaving 4 of the 6 body bytes. The decoder keeps only
        // what is present, "abcd".
        for (ByUdpMsgInfo read : readBothWays(Arrays.copyOf(data, length - 2))) {
            assertEquals("abcd", read.getJson());
        }
    }
}
