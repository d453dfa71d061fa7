/*
 * Sends requests to an ip and port, sends responses over a given request session with its sequence
 * and request id, and looks up sessions by address.
 */
package com.pelrovik.boyaonetlib.interfaces;

import org.apache.mina.core.session.IoSession;

public interface IMsgSender {
    /**
     * 发送请求
     */
    void sendRequestMsg(String ip, int port, int id, String data);

    /**
     * 发送请求响应response
     */
    void sendResponseMsg(IoSession requestSession, int sequence, int requestId, String data);

    IoSession getRequestSession(String ip, int port);
}
