/*
 * Encodes and decodes ByUdpMsgInfo messages as a fixed 12-byte header followed by UTF-8 JSON. The
 * header holds a 4-byte sequence, a 1-byte type, a 2-byte id, 3 reserved bytes and a 2-byte JSON
 * length. The writer fills a caller-supplied array from a given index. The two readers parse
 * either a byte array or a MINA buffer's backing array, and both clamp the stated JSON length to
 * the bytes actually present.
 */
package com.pelrovik.boyaonetlib.format;

import com.pelrovik.boyaonetlib.beans.ByUdpMsgInfo;
import com.pelrovik.boyaonetlib.util.AbstractIoBufferUtil;
import com.pelrovik.boyaonetlib.util.ByteArrayUtil;

import java.io.UnsupportedEncodingException;

import org.apache.mina.core.buffer.AbstractIoBuffer;

/**
 * 序号seq+类型type+id+保留+json长度+json
 * 4byte+1byte+2byte+3byte+2byte+n
 * seq+
 * type+
 * id+
 * 保留(3byte)+
 * json-size(2byte)
 * json
 */
public class PelrovikNetMsgFormat implements MsgFormatUtil.IMsgFormat<ByUdpMsgInfo> {
    @Override
    public int formatBeanToData(ByUdpMsgInfo msg, byte[] data, int index) {
        // A null message writes nothing and reports 0 bytes.
        if (msg == null) {
            return 0;
        }
        String s = msg.getJson();
        byte[] jsonBytes = null;
        int len = 0;
        if (s != null) {
            try {
                jsonBytes = s.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // With no JSON the length field is written as 0, so a header-only 12-byte message
            // still goes out.
            len = jsonBytes == null ? 0 : jsonBytes.length;
        }
        //写入序号
        ByteArrayUtil.intToByte(msg.getSequence(), data, index, 4);
        index += 4;
        data[index] = (byte) msg.getType();
        index++;
        //写入id
        ByteArrayUtil.intToByte(msg.getId(), data, index, 2);
        index += 2;
        // The reserved bytes are skipped, not zeroed, so they keep whatever the array already
        // held.
        index += 3;//跳过3字节保留位
        //写入json字符串和长度
        ByteArrayUtil.intToByte(len, data, index, 2);
        index += 2;
        if (jsonBytes != null) {
            // The array must have room for index plus 12 plus len bytes, or the copy throws.
            System.arraycopy(jsonBytes, 0, data, index, len);
            index += len;
        }
        // The byte count is header plus payload, e.g. JSON "{}" gives 12 + 2 = 14.
        return 12 + len;
    }

    @Override
    public ByUdpMsgInfo formatDataToBean(byte[] data, int index) {
        ByUdpMsgInfo info = new ByUdpMsgInfo();
        //读取序号
        info.setSequence(ByteArrayUtil.byteArrayToInt(data, index, 4));
        index += 4;
        info.setType(data[index]);
        index++;
        info.setId(ByteArrayUtil.byteArrayToInt(data, index, 2));
        index += 2;
        index += 3;//跳过保留3byte
        int jsonLength = ByteArrayUtil.byteArrayToInt(data, index, 2);
        index += 2;
        // The stated length is trusted only up to the bytes left: a header claiming 100 with 20
        // bytes remaining reads 20.
        jsonLength = boundLength(jsonLength, data.length - index);
        try {
            info.setJson(new String(data, index, jsonLength, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return info;
    }

    @Override
    public ByUdpMsgInfo formatDataToBean(AbstractIoBuffer data) {
        ByUdpMsgInfo info = new ByUdpMsgInfo();
        // Header reads start at the backing array's offset, and the same index is later used into
        // the array itself.
        int index = data.arrayOffset();
        //读取序号
        info.setSequence(AbstractIoBufferUtil.byteBufferToInt(data, index, 4));
        index += 4;
        info.setType(data.get(index));
        index++;
        info.setId(AbstractIoBufferUtil.byteBufferToInt(data, index, 2));
        index += 2;
        index += 3;//跳过保留3byte
        int jsonLength = AbstractIoBufferUtil.byteBufferToInt(data, index, 2);
        index += 2;
        byte[] array = data.array();
        // The JSON may not run past the buffer's limit or the end of the backing array, whichever
        // comes first.
        int end = Math.min(array.length, data.arrayOffset() + data.limit());
        jsonLength = boundLength(jsonLength, end - index);

        try {
            info.setJson(new String(array, index, jsonLength, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * A negative length yields 0, and negative room counts as 0, so (5, -3) gives 0.
     */
    private static int boundLength(int length, int available) {
        if (available < 0) {
            available = 0;
        }
        if (length < 0) {
            return 0;
        }
        return Math.min(length, available);
    }
}
