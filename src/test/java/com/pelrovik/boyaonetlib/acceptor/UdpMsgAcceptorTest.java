package com.pelrovik.boyaonetlib.acceptor;

import static com.pelrovik.boyaonetlib.Peers.acceptor;
import static com.pelrovik.boyaonetlib.Peers.connect;
import static com.pelrovik.boyaonetlib.Peers.port;
import static com.pelrovik.boyaonetlib.Peers.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelrovik.boyaonetlib.Peers.Events;
import com.pelrovik.boyaonetlib.Peers.Recorder;
import com.pelrovik.boyaonetlib.beans.ByUdpMsgInfo;
import com.pelrovik.boyaonetlib.beans.PORT;
import com.pelrovik.boyaonetlib.connector.ByUdpConnector;
import com.pelrovik.boyaonetlib.format.MsgFormatUtil;
import com.pelrovik.boyaonetlib.util.SequenceUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.junit.Test;

public class UdpMsgAcceptorTest {

    /**
     * Builds a request with a fresh sequence, ready to encode or send as a bean.
     */
    private static ByUdpMsgInfo request(int id, String json) {
        ByUdpMsgInfo msg = new ByUdpMsgInfo();
        msg.setSequence(SequenceUtil.getNewSequence());
        msg.setType(ByUdpMsgInfo.TYPE_REQUEST);
        msg.setId(id);
        msg.setJson(json);
        return msg;
    }

    @Test
    public void servesBackToBackRequests() throws Exception {
        Recorder served = new Recorder();
        UdpMsgAcceptor acceptor = acceptor((address, sequence, type, id, message) -> {
            served.onMsgRead(sequence, type, id, message);
            // A null answer for id 3 still produces a response, with an empty body, as the
            // expected answers below show.
            return id == 3 ? null : "echo:" + message;
        });
        ByUdpConnector connector = connect(port(acceptor), new Events());
        Recorder replies = new Recorder();
        connector.registMsgReader(replies);
        // All three requests go out without waiting for replies in between.
        connector.send(1, "{\"a\":1}");
        connector.send(2, "hello");
        connector.send(3, "no answer");

        // each datagram carries its own message, so each request arrives once, without a resend
        String[] texts = {"{\"a\":1}", "hello", "no answer"};
        // The empty string is the body of the reply to id 3, whose handler returned null.
        String[] answers = {"echo:{\"a\":1}", "echo:hello", ""};
        for (int id = 1; id <= 3; id++) {
            ByUdpMsgInfo request = served.await(id);
            ByUdpMsgInfo reply = replies.await(id);
            assertEquals(texts[id - 1], request.getJson());
            assertEquals(ByUdpMsgInfo.TYPE_REQUEST, request.getType());
            assertEquals(ByUdpMsgInfo.TYPE_RESPONSE, reply.getType());
            // The reply reuses the request's sequence, which is how the two are paired.
            assertEquals(request.getSequence(), reply.getSequence());
            assertEquals(answers[id - 1], reply.getJson());
            // Exactly one arrival per id shows that none of the requests went out twice.
            assertEquals(1, served.count(id));
        }
        connector.release();
        acceptor.release();
    }

    @Test
    public void sendsRequestsToAConnector() throws Exception {
        Recorder atAcceptor = new Recorder();
        UdpMsgAcceptor acceptor = acceptor(atAcceptor);
        ByUdpConnector connector = connect(port(acceptor), new Events());
        Recorder atConnector = new Recorder();
        // With a handler set, the connector answers incoming requests, and each answer reaches the
        // acceptor as a response.
        connector.setMsgHandler(atConnector);
        connector.send(1, "hello");
        // The acceptor must receive from the connector before it sends toward it.
        assertNotNull(atAcceptor.await(1));

        // The session's local address gives the port the connector receives on. It is the target
        // for the two sends that follow.
        int connectorPort = ((InetSocketAddress) connector.getRequestSession(null, 0).getLocalAddress()).getPort();
        acceptor.sendRequestMsg("127.0.0.1", connectorPort, 10, "to one");
        ByUdpMsgInfo toAll = request(11, "to all");
        toAll.setPort(connectorPort);
        acceptor.sendMsgToAllConnectorSession(toAll);
        // A response with the arbitrary sequence 500 is sent without a matching request. The
        // acceptor's handler still records it, with the sequence unchanged.
        connector.sendResponseMsg(500, 12, "unasked");

        assertEquals("to one", atConnector.await(10).getJson());
        assertEquals("to all", atConnector.await(11).getJson());
        for (int id = 10; id <= 11; id++) {
            ByUdpMsgInfo answer = atAcceptor.await(id);
            assertEquals(ByUdpMsgInfo.TYPE_RESPONSE, answer.getType());
            assertEquals("echo:" + atConnector.await(id).getJson(), answer.getJson());
        }
        ByUdpMsgInfo unasked = atAcceptor.await(12);
        assertEquals(500, unasked.getSequence());
        assertEquals(ByUdpMsgInfo.TYPE_RESPONSE, unasked.getType());
        assertEquals("unasked", unasked.getJson());
        connector.release();
        acceptor.release();
    }

    @Test
    public void reachesTheBroadcastPortAndKeepsOnlyConnectors() throws Exception {
        Recorder second = new Recorder();
        // Both acceptors bind the fixed ports, so these ports must be free when this test runs.
        UdpMsgAcceptor first = new UdpMsgAcceptor(PORT.ACCEPT_PORT);
        UdpMsgAcceptor broadcast = new UdpMsgAcceptor(PORT.BROAST_PORT);
        first.setMsgHandler(new Recorder());
        broadcast.setMsgHandler(second);

        // sendMsg takes no port, and the message still reaches the acceptor bound to
        // PORT.BROAST_PORT.
        first.sendMsg("127.0.0.1", 1, 21, ByUdpMsgInfo.TYPE_REQUEST, "by sendMsg");
        first.sendBroastMsg("127.0.0.1", PORT.BROAST_PORT, 2, 22, ByUdpMsgInfo.TYPE_REQUEST, "by sendBroastMsg");
        byte[] data = new byte[64];
        @SuppressWarnings("unchecked")
        int length = MsgFormatUtil.getFormat().formatBeanToData(request(23, "raw"), data, 0);
        // Only the encoded length is sent, so the bytes after the message in the 64-byte array
        // stay out.
        first.orginalSend("127.0.0.1", PORT.BROAST_PORT, Arrays.copyOf(data, length));

        assertEquals("by sendMsg", second.await(21).getJson());
        assertEquals("by sendBroastMsg", second.await(22).getJson());
        assertEquals("raw", second.await(23).getJson());
        // The broadcast acceptor, which received requests, keeps an entry for 127.0.0.1. The first
        // one, which only got answers back, keeps none.
        assertNotNull(broadcast.findConnector("127.0.0.1"));
        assertNull(first.findConnector("127.0.0.1"));

        broadcast.closeSession("127.0.0.1", PORT.ACCEPT_PORT);
        // The entry disappears only after the session close completes, so the check polls instead
        // of asserting at once.
        assertTrue(waitUntil(() -> broadcast.findConnector("127.0.0.1") == null, 5000));
        first.release();
        broadcast.release();
    }

    @Test
    public void releaseFreesThePortAndStopsSends() throws Exception {
        UdpMsgAcceptor acceptor = acceptor(new Recorder());
        int port = port(acceptor);
        ByUdpConnector connector = connect(port, new Events());
        connector.release();
        acceptor.release();
        // Binding the acceptor's old port succeeds only because release freed it; otherwise the
        // constructor would throw.
        try (DatagramSocket socket = new DatagramSocket(port)) {
            socket.setSoTimeout(500);
            connector.send(1, "after release");
            acceptor.sendRequestMsg("127.0.0.1", port, 2, "after release");
            // Both sends happened after release, so the receive must hit the 500 ms timeout.
            socket.receive(new DatagramPacket(new byte[64], 64));
            fail("a released endpoint sent");
        } catch (SocketTimeoutException expected) {
            // nothing came
        }
    }
}
