/*
 * Takes one decoded message with its sender address and header fields, and returns a String.
 */
package com.pelrovik.boyaonetlib.interfaces;

import java.net.InetSocketAddress;

public interface IMsgHandler {

    String onHandleData(InetSocketAddress sessionAddress, int sequence, int type, int id, String message);

}
