/*
 * Tracks one sent packet's resend timing, attempt count and reply wait.
 */
package com.pelrovik.boyaonetlib.beans;

public class ResendPacket {
    public long packetLastSendTime;//最后一包发送时间，用以计算重传时间
    public int sendCount;//重传计数，用以限制重传次数
    public boolean needResend;//是否需要等待接收方回复
}
