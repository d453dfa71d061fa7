/*
 * Checks resending on an acceptor used as a sender. The acceptor is set to resend every 300 ms at
 * most twice, and its listener collects each message it gives up on. One test aims at a socket
 * that never answers and counts the datagrams it holds. The other aims at an answering peer and
 * checks that the request arrived only once.
 */
package com.pelrovik.boyaonetlib;

import static com.pelrovik.boyaonetlib.Peers.acceptor;
import static com.pelrovik.boyaonetlib.Peers.port;
import static com.pelrovik.boyaonetlib.Peers.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelrovik.boyaonetlib.Peers.Recorder;
import com.pelrovik.boyaonetlib.acceptor.UdpMsgAcceptor;
import com.pelrovik.boyaonetlib.beans.ByUdpMsgInfo;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** Resending: a request goes out again until answered, and is given up after count resends. */
public class MsgSendImplTest {

    /**
     * Filled by the listener while the test thread polls it, so the list is copy-on-write.
     */
    private final List<ByUdpMsgInfo> givenUp = new CopyOnWriteArrayList<>();

    private UdpMsgAcceptor resendingSender(Recorder replies) {
        UdpMsgAcceptor sender = acceptor(replies);
        // Resending is on, with a 300 ms timeout and 2 resends. One request can therefore go out
        // at most 3 times before it is given up.
        sender.setResendAble(true, 300, 2);
        sender.setListener(givenUp::add);
        return sender;
    }

    @Test
    public void unansweredRequestIsResentThenGivenUp() throws Exception {
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            UdpMsgAcceptor sender = resendingSender(new Recorder());
            // The bound socket never replies, so nothing ever answers request 7.
            sender.sendRequestMsg("127.0.0.1", silent.getLocalPort(), 7, "hi");
            assertTrue(waitUntil(() -> !givenUp.isEmpty(), 5000));
            assertEquals(7, givenUp.get(0).getId());
            assertEquals("hi", givenUp.get(0).getJson());
            // The original send plus 2 resends make 3 datagrams waiting in the socket.
            assertEquals(3, Peers.drain(silent));
            sender.release();
        }
    }

    @Test
    public void answeredRequestGoesOutOnce() throws Exception {
        Recorder answering = new Recorder();
        UdpMsgAcceptor peer = acceptor(answering);
        Recorder replies = new Recorder();
        UdpMsgAcceptor sender = resendingSender(replies);
        sender.sendRequestMsg("127.0.0.1", port(peer), 7, "hi");
        assertEquals("echo:hi", replies.await(7).getJson());
        Thread.sleep(1500); // well past three timeouts of 300 ms
        // The answer came within the first timeout, so the peer saw request 7 exactly once.
        assertEquals(1, answering.count(7));
        assertTrue(givenUp.isEmpty());
        sender.release();
        peer.release();
    }
}
