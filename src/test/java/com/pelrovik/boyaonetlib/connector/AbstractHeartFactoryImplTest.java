/*
 * Checks heartbeat handling with Example.Heart, which beats every second and allows one second for
 * each answer. Against an acceptor that answers, eight beats are served with no timeout event.
 * Against a socket that never answers, the connector reports onHeartTimeoutMaxCount once enough
 * beats went unanswered.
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
import com.pelrovik.boyaonetlib.example.Example;

import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;

public class AbstractHeartFactoryImplTest {

    @Test
    public void answeredBeatsNeverTimeOut() throws Exception {
        Recorder served = new Recorder();
        UdpMsgAcceptor acceptor = acceptor(served);
        Events events = new Events();
        ByUdpConnector connector = connect(port(acceptor), events);
        // Beats begin only once a heart factory is set on the connected connector.
        connector.setHeartFactory(new Example.Heart());
        // three misses in a row would be reported within about six beats
        assertTrue(waitUntil(() -> served.count(Example.HEART_ID) >= 8, 15000));
        assertEquals(0, events.count("heartTimeout"));
        connector.release();
        acceptor.release();
    }

    @Test
    public void unansweredBeatsReportTimeoutAfterMaxCount() throws Exception {
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            Events events = new Events();
            ByUdpConnector connector = connect(silent.getLocalPort(), events);
            Example.Heart heart = new Example.Heart();
            connector.setHeartFactory(heart);
            // The socket never answers, so every beat misses and the timeout event must come.
            assertTrue(events.await("heartTimeout", 1));
            // Before the timeout was reported, at least as many beats as the allowed missed count
            // must be waiting unread in the socket.
            assertTrue(Peers.drain(silent) >= heart.getMaxTimeoutCount());
            connector.release();
        }
    }
}
