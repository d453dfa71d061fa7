/*
 * A plain mutable message holding a sequence, a type, an id and a JSON body. It extends UdpPacket,
 * so it also carries the peer address and resend state. The type holds TYPE_REQUEST or
 * TYPE_RESPONSE, and each field is written and read through its own getter and setter.
 */
package com.pelrovik.boyaonetlib.beans;

/**
 * One message: sequence, type (request or response), id and JSON body.
 */
public class ByUdpMsgInfo extends UdpPacket {
    //请求
    public static final int TYPE_REQUEST = 1;
    //响应
    public static final int TYPE_RESPONSE = 2;

    private int sequence;
    private int type;
    private int id;
    private String json;

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }
}
