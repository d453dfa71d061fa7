/*
 * Callbacks a connector calls on session open and close, connect success or failure, and repeated
 * missed heartbeats.
 */
package com.pelrovik.boyaonetlib.interfaces;

public interface IConnectorCallback {

    /**
     * 连接成功后回调
     */
    void onSessionOpened();

    /**
     * session关闭后回调
     */
    void onSessionClosed();

    /**
     * 心跳连续没收到才回调
     */
    void onHeartTimeoutMaxCount();

    /**
     * 连接失败回调
     */
    void onConnectError(Exception e);

    void onConnectSuccess();
}
