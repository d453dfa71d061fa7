/*
 * Checks the connector's life cycle. It covers the order of open and success events, reader
 * registration, requests sent before the connect finishes, reconnect after a closed session, a
 * connect error on an unresolvable host, and that release leaves no non-daemon thread behind.
 * Events and Recorder record what happened, and bounded waits avoid any fixed timing except where
 * noted.
 */
package com.pelrovik.boyaonetlib.connector;

import static com.pelrovik.boyaonetlib.Peers.acceptor;
import static com.pelrovik.boyaonetlib.Peers.connect;
import static com.pelrovik.boyaonetlib.Peers.port;
import static com.pelrovik.boyaonetlib.Peers.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelrovik.boyaonetlib.Peers;
import com.pelrovik.boyaonetlib.Peers.Events;
import com.pelrovik.boyaonetlib.Peers.Recorder;
import com.pelrovik.boyaonetlib.acceptor.UdpMsgAcceptor;
import com.pelrovik.boyaonetlib.beans.PORT;

import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ByUdpConnectorTest {

    @Test
    public void connectsAndHandsRepliesToItsReaders() throws Exception {
        Recorder served = new Recorder();
        UdpMsgAcceptor acceptor = acceptor(served);
        // onSessionOpened may run before the constructor returns. The latch holds the callback
        // until connector[0] is assigned.
        CountDownLatch built = new CountDownLatch(1);
        ByUdpConnector[] connector = new ByUdpConnector[1];
        Events events = new Events() {
            @Override
            public void onSessionOpened() {
                super.onSessionOpened();
                try {
                    if (built.await(5, TimeUnit.SECONDS)) {
                        connector[0].send(99, "too early"); // the connect future is not done yet
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        };
        connector[0] = new ByUdpConnector("127.0.0.1", port(acceptor), events);
        built.countDown();
        assertTrue(events.await("success", 1));
        // The session opens before the connect is reported as successful.
        assertEquals("opened", events.names.get(0));
        assertEquals("success", events.names.get(1));

        Recorder kept = new Recorder();
        Recorder removed = new Recorder();
        connector[0].registMsgReader(kept);
        connector[0].registMsgReader(removed);
        // A reader removed before any message arrives must receive nothing.
        connector[0].unRegistMsgReader(removed);
        connector[0].send(1, "ping");
        assertEquals("echo:ping", kept.await(1).getJson());
        assertTrue(removed.got.isEmpty());
        // The early request 99 never reached the acceptor; it was dropped while the connect was
        // still pending.
        assertEquals(0, served.count(99));
        connector[0].release();
        acceptor.release();
    }

    @Test
    public void reconnectsAfterItsSessionCloses() throws Exception {
        Events events = new Events();
        ByUdpConnector connector = connect(Peers.freePort(), events);
        // Reconnect is switched on after connecting, so it applies only to the close caused by the
        // send below.
        connector.setAutoReConnect(true);
        connector.send(1, "nobody listens"); // port unreachable closes the session
        assertTrue(events.await("closed", 1));
        // A second "opened" event shows that a new session was set up after the close.
        assertTrue(events.await("opened", 2));
        connector.release();
    }

    @Test
    public void failedConnectWithoutReconnectIsReported() throws Exception {
        Events events = new Events();
        // The reserved .invalid domain never resolves, so the connect fails and onConnectError is
        // called.
        ByUdpConnector connector = new ByUdpConnector("no-such-host.invalid", PORT.ACCEPT_PORT, events);
        assertTrue(events.await("error", 1));
        connector.release();
    }

    @Test
    public void releaseAfterAFailedConnectStopsEverything() throws Exception {
        // A snapshot of the threads that existed before the connector, so the check below looks
        // only at threads it started.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ByUdpConnector connector = new ByUdpConnector("no-such-host.invalid", PORT.ACCEPT_PORT, new Events());
        connector.setAutoReConnect(true);
        Thread.sleep(1000); // the connect fails at once: the host does not resolve
        connector.release();
        // Every non-daemon thread started since the snapshot must end, including any reconnect
        // attempts.
        assertTrue(waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> !before.contains(t) && !t.isDaemon()), 15000));
    }
}
