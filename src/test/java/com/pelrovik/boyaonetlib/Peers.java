package com.pelrovik.boyaonetlib;

import static org.junit.Assert.assertTrue;

import com.pelrovik.boyaonetlib.acceptor.UdpMsgAcceptor;
import com.pelrovik.boyaonetlib.beans.ByUdpMsgInfo;
import com.pelrovik.boyaonetlib.connector.ByUdpConnector;
import com.pelrovik.boyaonetlib.interfaces.IConnectorCallback;
import com.pelrovik.boyaonetlib.interfaces.IMsgHandler;
import com.pelrovik.boyaonetlib.interfaces.IMsgReader;
import com.pelrovik.boyaonetlib.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: peers on 127.0.0.1, a recording handler and reader, connector events and bounded
 * waits.
 */
public class Peers {

    static {
        // Quietens the library's log for every test that uses these helpers.
        Log.DEBUG = false;
    }

    public static int freePort() throws SocketException {
        // Port 0 lets the system pick; the socket is closed at once, so the port is free only
        // until something else binds it.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** Polls every 20 ms for at most millis; returns whether cond came true. */
    public static boolean waitUntil(BooleanSupplier cond, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!cond.getAsBoolean()) {
            // Checked after the condition, so a condition true at the deadline still counts; the
            // wait can overrun by one 20 ms sleep.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /** Counts the datagrams a plain socket holds, waiting at most 300 ms for each. */
    public static int drain(DatagramSocket socket) throws Exception {
        // The first gap longer than 300 ms ends the count, so datagrams spaced further apart are
        // missed.
        socket.setSoTimeout(300);
        int count = 0;
        try {
            while (true) {
                // Datagrams longer than 2048 bytes are cut short but still counted.
                socket.receive(new DatagramPacket(new byte[2048], 2048));
                count++;
            }
        } catch (SocketTimeoutException e) {
            // The timeout is the only way out of the loop.
            return count;
        }
    }

    /** An acceptor on a free port answering through handler. */
    public static UdpMsgAcceptor acceptor(IMsgHandler handler) {
        // Port 0 picks a free port; read it back with port().
        UdpMsgAcceptor acceptor = new UdpMsgAcceptor(0);
        acceptor.setMsgHandler(handler);
        return acceptor;
    }

    public static int port(UdpMsgAcceptor acceptor) {
        // The port the MINA acceptor is bound to, needed when it was built on port 0.
        return acceptor.getAcceptor().getLocalAddress().getPort();
    }

    /** A connector to 127.0.0.1:port, once it reported onConnectSuccess. */
    public static ByUdpConnector connect(int port, Events events) throws InterruptedException {
        ByUdpConnector connector = new ByUdpConnector("127.0.0.1", port, events);
        // Fails the test unless the connect succeeds within 15 s.
        assertTrue("connected", events.await("success", 1));
        return connector;
    }

    /** Records every message; as a handler it answers "echo:" + message. */
    public static class Recorder implements IMsgHandler, IMsgReader {
        public final List<ByUdpMsgInfo> got = new CopyOnWriteArrayList<>();

        @Override
        public String onHandleData(InetSocketAddress address, int sequence, int type, int id, String message) {
            // Recorded before answering, so a test that sees the reply can also see the request.
            onMsgRead(sequence, type, id, message);
            return "echo:" + message;
        }

        @Override
        public void onMsgRead(int sequence, int type, int id, String message) {
            ByUdpMsgInfo info = new ByUdpMsgInfo();
            info.setSequence(sequence);
            info.setType(type);
            info.setId(id);
            info.setJson(message);
            got.add(info);
        }

        public long count(int id) {
            // Counts requests and responses alike.
            return got.stream().filter(info -> info.getId() == id).count();
        }

        /** The first message with this id, waiting at most 5 s; null if none came. */
        public ByUdpMsgInfo await(int id) throws InterruptedException {
            // The result is ignored: the lookup below returns null after a timeout.
            waitUntil(() -> count(id) > 0, 5000);
            return got.stream().filter(info -> info.getId() == id).findFirst().orElse(null);
        }
    }

    /** Records the connector's events by name, in order. */
    public static class Events implements IConnectorCallback {
        /**
         * Library threads add events while the test thread reads them.
         */
        public final List<String> names = new CopyOnWriteArrayList<>();

        @Override
        public void onSessionOpened() {
            names.add("opened");
        }

        @Override
        public void onSessionClosed() {
            names.add("closed");
        }

        @Override
        public void onHeartTimeoutMaxCount() {
            names.add("heartTimeout");
        }

        @Override
        public void onConnectError(Exception e) {
            names.add("error");
        }

        @Override
        public void onConnectSuccess() {
            names.add("success");
        }

        public int count(String name) {
            return Collections.frequency(names, name);
        }

        /** Waits at most 15 s for the n-th event of that name. */
        public boolean await(String name, int n) throws InterruptedException {
            // Counts, not positions: waiting for the second "opened" means a second session
            // opened.
            return waitUntil(() -> count(name) >= n, 15000);
        }
    }
}
