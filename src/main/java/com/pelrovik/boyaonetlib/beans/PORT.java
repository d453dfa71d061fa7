package com.pelrovik.boyaonetlib.beans;

public interface PORT {
    //定义 绑定广播 port
    int BROAST_PORT = 7655;
    //udp服务端口
    int ACCEPT_PORT = 7654;
}
