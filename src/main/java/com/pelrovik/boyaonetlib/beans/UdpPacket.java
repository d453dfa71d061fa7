package com.pelrovik.boyaonetlib.beans;

/**
 * A packet that may be resent, together with the peer it goes to.
 */
public class UdpPacket extends ResendPacket {
    /**
     * Peer the packet is addressed to, kept on the packet so it goes with any resend.
     */
    private String ip;
    private int port;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
