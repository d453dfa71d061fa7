/*
 * Runs an acceptor and a connector in one process. The acceptor answers every request with "reply
 * to " plus the request body. The connector sends each command-line argument as a request and
 * prints the replies that come back. Two latches set the order of steps: sending starts only after
 * onConnectSuccess, and release comes after every reply arrived or the waits ran out. The Heart
 * factory keeps the session checked with beats that the acceptor answers like any other request.
 */
package com.pelrovik.boyaonetlib.example;

import com.pelrovik.boyaonetlib.acceptor.UdpMsgAcceptor;
import com.pelrovik.boyaonetlib.beans.ByUdpMsgInfo;
import com.pelrovik.boyaonetlib.beans.PORT;
import com.pelrovik.boyaonetlib.beans.UdpPacket;
import com.pelrovik.boyaonetlib.connector.AbstractHeartFactoryImpl;
import com.pelrovik.boyaonetlib.connector.ByUdpConnector;
import com.pelrovik.boyaonetlib.interfaces.IConnectorCallback;
import com.pelrovik.boyaonetlib.util.Log;
import com.pelrovik.boyaonetlib.util.SequenceUtil;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Example: an acceptor on PORT.ACCEPT_PORT answers every request; a connector to it on 127.0.0.1
 * sends each command-line argument as a request and prints the replies, then both are released.
 */
public class Example {

    /**
     * Heartbeat id; beats are requests with this id and are answered like any other request.
     */
    public static final int HEART_ID = 0;

    /**
     * A beat every second; a beat unanswered after one second counts as missed.
     */
    public static class Heart extends AbstractHeartFactoryImpl {
        @Override
        protected UdpPacket getHeartData() {
            ByUdpMsgInfo heart = new ByUdpMsgInfo();
            // Each beat takes a fresh sequence, so a late reply cannot be mistaken for the answer
            // to a newer beat.
            heart.setSequence(SequenceUtil.getNewSequence());
            heart.setType(ByUdpMsgInfo.TYPE_REQUEST);
            heart.setId(HEART_ID);
            heart.setJson("heart");
            return heart;
        }

        @Override
        protected boolean isHeartResponse(int sequence, int type, int id, String json) {
            // A reply counts as a beat answer by its type and id alone; the sequence and body are
            // ignored, so any response with id HEART_ID will do.
            return type == ByUdpMsgInfo.TYPE_RESPONSE && id == HEART_ID;
        }

        @Override
        public int getRequestTimeout() {
            return 1;
        }

        @Override
        public int getRequestInterval() {
            return 1;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        // The debug flag is cleared before any endpoint is built, so it is already off when the
        // acceptor and connector start.
        Log.DEBUG = false;
        UdpMsgAcceptor acceptor = new UdpMsgAcceptor(PORT.ACCEPT_PORT);
        // The returned string becomes the body of the response sent back to the requester.
        acceptor.setMsgHandler((address, sequence, type, id, message) -> "reply to " + message);

        CountDownLatch connected = new CountDownLatch(1);
        // The count is one per argument; with no arguments it starts at zero and the later await
        // returns at once.
        CountDownLatch replies = new CountDownLatch(args.length);
        ByUdpConnector connector = new ByUdpConnector("127.0.0.1", PORT.ACCEPT_PORT, new IConnectorCallback() {
            @Override
            public void onSessionOpened() {
                System.out.println("session opened");
            }

            @Override
            public void onSessionClosed() {
                System.out.println("session closed");
            }

            @Override
            public void onHeartTimeoutMaxCount() {
                System.out.println("heartbeat lost");
            }

            @Override
            public void onConnectError(Exception e) {
                System.out.println("connect error: " + e);
            }

            @Override
            public void onConnectSuccess() {
                System.out.println("connected");
                // Only a successful connect opens the latch. After onConnectError it stays at 1,
                // so the 15-second await fails and no request is sent.
                connected.countDown();
            }
        });
        connector.registMsgReader((sequence, type, id, message) -> {
            // Beat replies are also responses, so they are filtered out by id to keep them from
            // counting toward the argument replies.
            if (type == ByUdpMsgInfo.TYPE_RESPONSE && id != HEART_ID) {
                System.out.println("reply " + id + ": " + message);
                replies.countDown();
            }
        });
        connector.setHeartFactory(new Heart());

        if (connected.await(15, TimeUnit.SECONDS)) {
            for (int i = 0; i < args.length; i++) {
                // Ids start at 1 because 0 is HEART_ID. A reply to argument i is then printed
                // under id i + 1.
                connector.send(i + 1, args[i]);
            }
            if (!replies.await(10, TimeUnit.SECONDS)) {
                System.out.println("missing replies: " + replies.getCount());
            }
        }
        // Both endpoints are released on every path, including when the connect or the replies
        // timed out.
        connector.release();
        acceptor.release();
    }
}
