/*
 * Sends UDP packets one at a time on its own thread and resends requests until a reply arrives.
 * sendMsg adds to readySendQueue; the loop sends ready packets first, and otherwise looks in
 * waitingMsgQueue for one whose timeout has passed. Packets that need a resend are stamped,
 * counted and added to the waiting queue before the callback sends them; removeWaitingMsg takes a
 * packet out when its reply arrives, and a packet past maxSendCount is handed to onSendMaxcount
 * instead. Both queues are only touched under mLock.
 */
package com.pelrovik.boyaonetlib;

import com.pelrovik.boyaonetlib.beans.ByUdpMsgInfo;
import com.pelrovik.boyaonetlib.beans.UdpPacket;
import com.pelrovik.boyaonetlib.util.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class UdpMsgQueueThread extends Thread {


    private final String TAG = UdpMsgQueueThread.class.getSimpleName();

    /**
     * Timeout in milliseconds; these defaults only apply when the no-argument constructor is used.
     */
    private long timeOutDuration = 3000;
    private int maxSendCount = 3;


    private Queue<UdpPacket> readySendQueue = new LinkedList<>();

    private Queue<UdpPacket> waitingMsgQueue = new LinkedList<>();

    private boolean isStoped;

    private Object mLock = new Object();

    public interface Callback {
        void sendOnQueueThread(UdpPacket msg);
        void onSendMaxcount(UdpPacket msg);
    }

    private Callback callback = null;

    public UdpMsgQueueThread(long timeOutDuration, int maxSendCount, Callback callback) {
        super();
        this.timeOutDuration = timeOutDuration;
        this.maxSendCount = maxSendCount;
        this.callback = callback;
    }

    public UdpMsgQueueThread() {
    }

    public void setCallback(Callback callback) {
        this.callback =callback;
    }

    @Override
    public void run() {
        super.run();

        Log.i(TAG, "sendThread is running");

        while (!isStoped) {
            UdpPacket msg = null;
            synchronized (mLock) {
                // With both queues empty the loop waits up to 50 ms, then the continue rechecks
                // the stop flag.
                if (readySendQueue.size() == 0 && waitingMsgQueue.size() == 0) {
                    try {
                        mLock.wait(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                // The waiting queue is capped at 50; the oldest packets are dropped without a
                // callback and are never resent.
                while (waitingMsgQueue.size() > 50) {
                    waitingMsgQueue.poll();
                }

                // New packets take priority over resends; the waiting queue is scanned only when
                // nothing is ready.
                msg = readySendQueue.poll();

                if (msg == null) {
                    // Take the first timed-out packet: resend it, or drop it once it exceeded maxSendCount
                    Iterator<UdpPacket> it = waitingMsgQueue.iterator();
                    while (it.hasNext()) {
                        UdpPacket next = it.next();
                        long time = System.currentTimeMillis();
                        // With a 2000 ms timeout, a packet last sent at 10000 ms becomes due at
                        // 12000 ms or later.
                        if (time - next.packetLastSendTime >= timeOutDuration) {
                            waitingMsgQueue.remove(next);
                            // With maxSendCount 2, a due packet whose sendCount is 3 is reported
                            // and dropped instead of being resent.
                            if (next.sendCount > maxSendCount) {
                                Log.i(TAG,"resend MAX COUNT , ip is " + next.getIp()
                                        + " waitingSize " + waitingMsgQueue.size());
                                if (callback != null) {
                                    callback.onSendMaxcount(next);
                                }
                                // At most one packet is handled per pass, and a packet given up
                                // leaves msg null, so this pass ends with a 50 ms wait.
                                break;
                            }
                            msg = next;
                            Log.i(TAG,"resend packet");
                            break;
                        }
                    }
                }
            }

            if (msg != null) {
                try {
                    // The packet is recorded as waiting before the send, so a fast reply can still
                    // remove it; the add takes mLock, as removeWaitingMsg does.
                    if (msg.needResend) {
                        msg.packetLastSendTime = System.currentTimeMillis();
                        msg.sendCount++;
                        synchronized (mLock) {
                            waitingMsgQueue.add(msg);
                        }
                    }
                    if (callback != null) {
                        // The send runs outside mLock, so sendMsg and removeWaitingMsg are not
                        // blocked by network work.
                        callback.sendOnQueueThread(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // Nothing is due yet, so the loop waits up to 50 ms before looking at the
                    // queues again.
                    synchronized (mLock) {
                        mLock.wait(50);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        Log.i(TAG, "sendThread is run over");
    }

    public void sendMsg(UdpPacket msg) {
        synchronized (mLock) {
            readySendQueue.add(msg);
            // Wakes the loop so a new packet need not wait out the 50 ms pause.
            mLock.notify();
        }
    }

    public void release() {
        // Both queues are cleared so nothing more is sent or resent; the thread exits once it next
        // checks the flag.
        isStoped = true;
        synchronized (mLock) {
            readySendQueue.clear();
            waitingMsgQueue.clear();
            mLock.notify();
        }
    }

    public void removeWaitingMsg(int sequence) {
        Log.i(TAG,"removeWaitingMsg " + sequence);
        synchronized (mLock) {
            Iterator<UdpPacket> it = waitingMsgQueue.iterator();
            while (it.hasNext()) {
                // Each waiting packet must be a ByUdpMsgInfo for this cast; only the first packet
                // with a matching sequence is removed.
                ByUdpMsgInfo next = (ByUdpMsgInfo) it.next();
                if (next.getSequence() == sequence) {
                    waitingMsgQueue.remove(next);
                    break;
                }
            }
        }
        Log.i(TAG," waitingCount " + waitingMsgQueue.size());
    }
}
