/*
 * Keeps one shared message format, a PelrovikNetMsgFormat by default, which callers can get and
 * may swap. The interface pairs encoding a bean into bytes with two ways of decoding it.
 */
package com.pelrovik.boyaonetlib.format;

import org.apache.mina.core.buffer.AbstractIoBuffer;

public class MsgFormatUtil {

    private static IMsgFormat  format = new PelrovikNetMsgFormat();

    public interface IMsgFormat<T> {
        int formatBeanToData(final T t, final byte[] data, int index);
        T formatDataToBean(final byte[] data,  int index);
        T formatDataToBean(final AbstractIoBuffer data);
    }

    public static IMsgFormat getFormat() {
        return format;
    }

    public static void setFormat(IMsgFormat format) {
        MsgFormatUtil.format = format;
    }

}
