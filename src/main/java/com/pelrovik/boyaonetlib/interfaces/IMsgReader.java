package com.pelrovik.boyaonetlib.interfaces;

public interface IMsgReader {
    /**
     * 当接收到消息的时候回调
     *
     * @param sequence 序号
     * @param type     数据类型
     * @param id       消息id
     * @param message  消息内容
     */
    void onMsgRead(int sequence, int type, int id, String message);
}
