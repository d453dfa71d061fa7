/*
 * Sends a heartbeat through a ByUdpConnector on a fixed schedule and counts heartbeats left
 * unanswered. When the count reaches getMaxTimeoutCount, it reports onHeartTimeoutMaxCount to the
 * connector's callback. The schedule starts in the constructor but does nothing until init
 * attaches a connector. init also registers heartReader and starts a fresh TimerThread that runs
 * the per-beat timeout check. A reply matching isHeartResponse resets the count and the
 * TimerThread.
 */
package com.pelrovik.boyaonetlib.connector;

import com.pelrovik.boyaonetlib.TimerThread;
import com.pelrovik.boyaonetlib.beans.UdpPacket;
import com.pelrovik.boyaonetlib.interfaces.IConnectorCallback;
import com.pelrovik.boyaonetlib.interfaces.IMsgReader;
import com.pelrovik.boyaonetlib.util.Log;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class AbstractHeartFactoryImpl {

    private ScheduledThreadPoolExecutor heartTimer = new ScheduledThreadPoolExecutor(1);
    private ByUdpConnector connector;
    private TimerThread timeThread;
    private int timeoutCount = 0;//超时计数

    public AbstractHeartFactoryImpl(){
        // getRequestInterval is called here, in the constructor, before a subclass's own fields
        // are initialised, so it must not depend on them. It gives both the first delay and the
        // period, in seconds.
        heartTimer.scheduleAtFixedRate(new Runnable() {//按心跳间隔循环执行心跳定时器
            @Override
            public void run() {
                if (connector != null) {
                    connector.unSafeSendMsg(connector.getRequestSession(null, 0),getHeartData());//发送心跳消息
                    if (timeThread != null && timeThread.isFree()) {//当前为空闲
                        timeThread.runTaskDelay(timeOutTask,getRequestTimeout());//开启一个延时的心跳超时检测任务
                    }
                }
            }
        },getRequestInterval(),getRequestInterval(), TimeUnit.SECONDS);
    }

    public void init(ByUdpConnector connector){
        this.connector = connector;
        // Unregistering first keeps heartReader from being registered twice when init is called
        // again on the same connector.
        this.connector.unRegistMsgReader(heartReader);
        this.connector.registMsgReader(heartReader);//注册监听心跳消息返回
        if (timeThread != null){
            timeThread.reset();
            timeThread.stopSelf();
        }
        timeThread = new TimerThread();
        timeThread.start();//开启一个心跳超时检测的线程
        timeoutCount = 0;
    }

    private IMsgReader heartReader = new IMsgReader() {
        @Override
        public void onMsgRead(int sequence, int type, int id, String json) {
            if (isHeartResponse(sequence, type, id, json)){
                timeoutCount = 0;//接收到心跳后，超时次数清空
                if (timeThread != null){
                    timeThread.reset();//接收到服务器响应，停止这一轮的超时检测
                }
            }
        }
    };

    public void release(){
        if (timeThread != null) {
            timeThread.stopSelf();
        }
        timeThread = null;
        // heartTimer is only created at construction, so after release no more beats are sent even
        // if init is called again.
        if (heartTimer != null){
            heartTimer.shutdownNow();
        }
        heartTimer = null;
    }

    protected abstract UdpPacket getHeartData();//需要抽象出 获取心跳信息

    protected abstract boolean isHeartResponse(int sequence, int type, int id, String json);//需要抽象出 判断是否是心跳

    /**
     * With the default maximum of 3, three timeout runs with no heart response between them count
     * 1, 2 and 3, fire the callback, and restart from 0.
     */
    private Runnable timeOutTask = new Runnable() {//超时任务
        @Override
        public void run() {
            timeoutCount ++;//心跳没回应，超时计数增加
            if (timeoutCount >= getMaxTimeoutCount()){//超出最大超时计数
                Log.i("heart timeout max count !!! ");
                timeoutCount = 0;
                IConnectorCallback callback = connector.getCallback();//回调onHeartTimeoutMaxCount
                if (callback != null) {
                    callback.onHeartTimeoutMaxCount();
                }
            }
        }
    };

    public abstract int getRequestTimeout();//获取超时时间【外部实现】
    public abstract int getRequestInterval();//获取循环发送心跳的秒数【外部实现】

    public int getMaxTimeoutCount(){
        return 3;
    }



}
