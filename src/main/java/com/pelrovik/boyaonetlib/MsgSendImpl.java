/*
 * Sends JSON messages over MINA sessions by building a ByUdpMsgInfo, formatting it into a shared
 * byte buffer and writing a copy to the session. Requests go through safeSendMsg, which either
 * writes once to the session from getRequestSession for the packet's ip and port, or, when
 * resending is on, hands the packet to a UdpMsgQueueThread. That thread resends until receivedMsg
 * is called with the request's sequence, or reports it to the SendMaxCountListener once its send
 * limit is passed. Responses skip the queue and go straight to the given session. After release,
 * every send entry point returns early.
 */
package com.pelrovik.boyaonetlib;

import com.pelrovik.boyaonetlib.beans.ByUdpMsgInfo;
import com.pelrovik.boyaonetlib.beans.UdpPacket;
import com.pelrovik.boyaonetlib.format.MsgFormatUtil;
import com.pelrovik.boyaonetlib.interfaces.IMsgSender;
import com.pelrovik.boyaonetlib.util.Log;
import com.pelrovik.boyaonetlib.util.SequenceUtil;

import java.util.Arrays;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;

public abstract class MsgSendImpl implements IMsgSender{

    private final String TAG = MsgSendImpl.class.getSimpleName();

    /**
     * Set by release; once true, each send method and both queue callbacks return without doing
     * anything.
     */
    protected boolean isReleased = false;

    /**
     * Called on the queue thread when a request has been given up after too many sends.
     */
    public interface SendMaxCountListener {
        void onSendMaxCount(ByUdpMsgInfo msg);
    }

    /**
     * One 10240-byte buffer shared by every send; formatting and copying out happen under its lock
     * to keep concurrent sends from overwriting each other.
     */
    private byte[] sendbufferCache = new byte[10240];

    /**
     * A new instance is created each time resending is turned on; the old one is released rather
     * than reused.
     */
    private UdpMsgQueueThread queueThread;

    private boolean resendAble = false;

    public void setResendAble(boolean resendAble) {
        // Defaults: a 2000 ms reply timeout and a send limit of 2.
        setResendAble(resendAble, 2000, 2);
    }

    public void setResendAble(boolean resendAble, int timeOut, int count) {
        this.resendAble = resendAble;
        if (resendAble) {
            // Releasing the old thread clears its queues, so requests still waiting on it are
            // dropped, not carried to the new thread.
            if (queueThread != null) {
                queueThread.release();
            }
            queueThread = new UdpMsgQueueThread(timeOut, count, new UdpMsgQueueThread.Callback() {
                @Override
                public void sendOnQueueThread(UdpPacket msg) {
                    if (!isReleased) {
                        // Runs on the queue thread; the session is looked up again on every send
                        // and resend.
                        unSafeSendMsg(getRequestSession(msg.getIp(), msg.getPort()), msg);
                    }
                }

                @Override
                public void onSendMaxcount(UdpPacket msg) {
                    if (!isReleased && listener != null) {
                        // The cast relies on queued packets being ByUdpMsgInfo, which the
                        // safeSendMsg overload that builds messages guarantees.
                        listener.onSendMaxCount((ByUdpMsgInfo) msg);
                    }
                }
            });
            queueThread.start();
        } else if (queueThread != null) {
            // Turning resending off stops the queue thread, so waiting requests are not resent.
            queueThread.release();
        }
    }

    public void receivedMsg(int sequence) {
        // Called with the sequence of an incoming reply so the matching request stops being
        // resent; without resending there is nothing to cancel.
        if (resendAble && queueThread != null) {
            this.queueThread.removeWaitingMsg(sequence);
        }
    }


    @Override
    public void sendRequestMsg(String ip, int port, int id, String json) {
        if (isReleased) return;
        // Each request gets a fresh sequence so its reply can be matched through receivedMsg.
        safeSendMsg(ip, port,
                SequenceUtil.getNewSequence(), id, ByUdpMsgInfo.TYPE_REQUEST,
                json);
    }

    @Override
    public void sendResponseMsg(IoSession session, int sequence, int id, String json) {
        if (isReleased) return;
        // A response reuses the request's sequence and bypasses the queue, so it is sent once and
        // never resent.
        unSafeSendMsg(session, sequence, id, ByUdpMsgInfo.TYPE_RESPONSE, json);
    }

    public void unSafeSendMsg(IoSession session, UdpPacket msg) {
        if (isReleased) return;
        try {
            Log.i(TAG, "unSafeSendMsg -- address : " + session.getRemoteAddress());
            synchronized (sendbufferCache) {
                // The returned count is the number of bytes written from offset 0, which bounds
                // the copy below.
                int length = MsgFormatUtil.getFormat().formatBeanToData(msg, sendbufferCache, 0);
                if (session != null && session.isConnected()) {
                    // MINA writes later, so each datagram gets its own copy of the bytes.
                    session.write(IoBuffer.wrap(Arrays.copyOf(sendbufferCache, length)));
                } else {
                    Log.i(TAG, "send failed , closed !!!");
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "send failed , " + e.toString());
            e.printStackTrace();
        }
    }

    protected void safeSendMsg(UdpPacket msg) {
        // With resending on, the packet is only queued and sent later on the queue thread;
        // otherwise it is written once, immediately.
        if (isReleased) return;
        Log.i(TAG, "safeSendMsg -- Ip : " +msg.getIp() + " , Port : " + msg.getPort());
        if (resendAble && queueThread != null) {
            queueThread.sendMsg(msg);
        } else {
            unSafeSendMsg(getRequestSession(msg.getIp(), msg.getPort()), msg);
        }
    }

    protected void unSafeSendMsg(IoSession session, int sequence, int id, int type, String json) {
        // With no session the message is logged and dropped, never queued.
        if (session == null) {
            Log.i(TAG, "session is null!!!");
            return;
        }
        ByUdpMsgInfo msg = new ByUdpMsgInfo();
        msg.setId(id);
        msg.setJson(json);
        msg.setType(type);
        msg.setSequence(sequence);
        // Only requests are marked for resending; the queue thread uses this flag to decide
        // whether to track the packet for a reply.
        msg.needResend = type == ByUdpMsgInfo.TYPE_REQUEST;
        unSafeSendMsg(session, msg);
    }

    public void safeSendMsg(String ip, int port, int sequence, int id, int type, String json) {
        ByUdpMsgInfo msg = new ByUdpMsgInfo();
        msg.setIp(ip);
        msg.setPort(port);
        msg.setId(id);
        msg.setJson(json);
        msg.setType(type);
        msg.setSequence(sequence);
        msg.needResend = type == ByUdpMsgInfo.TYPE_REQUEST;
        safeSendMsg(msg);
    }

    private SendMaxCountListener listener = null;

    public void setListener(SendMaxCountListener listener) {
        this.listener = listener;
    }

    public void release() {
        if (queueThread != null) {
            // The queue is stopped first; setting the flag then makes later sends and late queue
            // callbacks return early.
            queueThread.release();
        }
        isReleased = true;
    }
}
