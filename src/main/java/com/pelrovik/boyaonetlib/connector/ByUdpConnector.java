/*
 * Connects to one UDP server through MINA's NioDatagramConnector and exchanges messages over the
 * single resulting session. The constructor configures the connector and submits the first connect
 * to an executor. The outcome arrives through IConnectorCallback, and with autoReConnect a failed
 * connect or a closed session triggers another attempt. Each received datagram is decoded and
 * passed to every registered IMsgReader. It is then passed to receivedMsg if it is a response,
 * handed to the IMsgHandler, and answered if it is a request. An optional AbstractHeartFactoryImpl
 * is bound to this connector and sends heartbeats over the same session.
 */
package com.pelrovik.boyaonetlib.connector;

import com.pelrovik.boyaonetlib.AbstractIoHandler;
import com.pelrovik.boyaonetlib.MsgSendImpl;
import com.pelrovik.boyaonetlib.beans.ByUdpMsgInfo;
import com.pelrovik.boyaonetlib.beans.UdpPacket;
import com.pelrovik.boyaonetlib.format.MsgFormatUtil;
import com.pelrovik.boyaonetlib.interfaces.IConnectorCallback;
import com.pelrovik.boyaonetlib.interfaces.IMsgHandler;
import com.pelrovik.boyaonetlib.interfaces.IMsgReader;
import com.pelrovik.boyaonetlib.util.Log;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.mina.core.buffer.AbstractIoBuffer;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioDatagramConnector;

public class ByUdpConnector extends MsgSendImpl {
    private final String TAG = ByUdpConnector.class.getSimpleName();
    private NioDatagramConnector connector;
    /**
     * Set by each connect attempt, and read by every send method and by getRequestSession to
     * decide whether a session is connected.
     */
    private ConnectFuture future = null;
    private IMsgHandler msgHandler = null;
    private ExecutorService executor = Executors.newCachedThreadPool();
    private IConnectorCallback callback;
    /**
     * Copy-on-write, so readers can be registered or removed (as the heart factory does) while
     * messageReceived iterates.
     */
    private List<IMsgReader> msgReaders = new CopyOnWriteArrayList<>();
    private boolean autoReConnect = false;
    /**
     * 心跳工厂
     */
    private AbstractHeartFactoryImpl heartFactory = null;


    private final int CONNECT_TIMEOUT = 5 * 1000;

    private boolean isConnecting = false;//是否正在连接
    private final Object connectLock = new Object();


    /**
     * The connect task is submitted before resend is enabled, so it may already be running when
     * setResendAble is called.
     */
    public ByUdpConnector(String host,int port,IConnectorCallback callback){
        this.callback = callback;
        initConnector(host,port);
        doConnect();
        setResendAble(true);
    }

    private void initConnector(String host,int port){
        connector = new NioDatagramConnector();
        connector.setHandler(ioHandler);
        //设置接收的缓存大小//udp数据包默认20K
        connector.getSessionConfig().setReadBufferSize(20480);

        connector.getSessionConfig().setReuseAddress(true);//设置地址重用
        // Storing the remote address here lets doConnect call connect() with no arguments.
        connector.setDefaultRemoteAddress(new InetSocketAddress(host,port));//设置ip、端口
        connector.setConnectTimeoutMillis(CONNECT_TIMEOUT);//设置连接超时【5 * 1000】

    }

    /**
     * 设置心跳
     * @param heartFac
     */
    public void setHeartFactory(AbstractHeartFactoryImpl heartFac){
        // The previous factory is released first. Passing null only removes heartbeats.
        if (heartFactory != null){
            heartFactory.release();
        }
        this.heartFactory = heartFac;
        if (heartFactory == null){
            return;
        }
        heartFactory.init(this);
    }

    public void doConnect(){
        // Returns while isConnecting is true. That flag is set inside the submitted task, so a
        // call during a running attempt is ignored.
        if (isConnecting){
            return;
        }
        executor.submit(new Runnable() {//线程池submit任务
            @Override
            public void run() {
                Log.i(TAG,"doConnect()");

                boolean needReconnect = false;
                isConnecting = true;//【是否连接标志】
                synchronized (connectLock) {//线程加锁，同步代码块【connector连接】
                    if (connector == null){
                        Log.i(TAG,"is Connector inited?");
                        return;
                    }
                    try {
                        // connect() is asynchronous, and success is checked through future after
                        // the wait below.
                        future = connector.connect();
                    }catch (Exception e){
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onConnectError(e);//【callback回调onConnectError】
                        }
                        // On an exception with autoReConnect, the task sleeps two seconds, still
                        // holding connectLock, before asking for a retry. Without autoReConnect,
                        // only onConnectError is reported.
                        if (autoReConnect){
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            isConnecting = false;
                            needReconnect = true;
                        }
                    }
                }


                if (!needReconnect) {
                    synchronized (connectLock) {
                        try {
                            // wait releases connectLock and returns after CONNECT_TIMEOUT + 500
                            // ms, that is 5500 ms, unless notified earlier.
                            connectLock.wait(CONNECT_TIMEOUT + 500);//连接阻塞锁上，准备连接【连接时长】
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Success needs a non-null, connected future whose session is non-null and
                    // connected. Anything else counts as a failure.
                    if (future == null || !future.isConnected() || future.getSession() == null || !future.getSession().isConnected()) {//重新判断连接是否成功【重连标志重置】
                        isConnecting = false;
                        if (autoReConnect) {
                            needReconnect = true;
                        } else if (callback != null) {
                            callback.onConnectError(new Exception("connect failed"));
                        }
                    } else {//成功之后
                        Log.i(TAG, "connect success");
                        isConnecting = false;//【是否连接标志】
                        if (callback != null) {
                            callback.onConnectSuccess();
                        }

                    }
                }
                // doConnect only submits a new task, so the retry runs on another executor thread
                // while this one finishes. connectCount counts retries: failures one to three give
                // 1, 2 and 3, and the third reports a "3 times" error and resets the count to 0,
                // while retries keep going.
                if (needReconnect) {
                    Log.i(TAG,"try reConnect");
                    isConnecting = false;
                    doConnect();
                    connectCount++;
                    if (connectCount >= 3){//尝试3次，失败
                        if (callback != null) {
                            callback.onConnectError(new Exception(" 3 times connect failed"));//【callback回调onConnectError】
                        }
                        connectCount = 0;
                    }
                }
            }
        });
    }

    public void send(int id,String json){
        if (future == null || !future.isConnected()) {//判断是否连接【null】
            Log.i(TAG,"is connected ?");
            return;
        }
        // A null host and zero port are fine, because getRequestSession here ignores both.
        sendRequestMsg(null, 0,id,json);
    }

    public void sendMsg(UdpPacket msg){
        if (future == null || !future.isConnected()) {
            Log.i(TAG,"is connected ?");
            return;
        }
        safeSendMsg(msg);
    }

    public void unSafeSend(UdpPacket msg){
        if (future == null || !future.isConnected()) {
            Log.i(TAG,"is connected ?");
            return;
        }
        // getRequestSession ignores msg's IP and port, so the packet always goes over the
        // connector's one session.
        unSafeSendMsg(getRequestSession(msg.getIp(), msg.getPort()),msg);
    }

    public void setMsgHandler(IMsgHandler msgHandler) {
        this.msgHandler = msgHandler;
    }

    public void sendResponseMsg(int sequence,int id,String json){
        // Replies over the current session, which is null while disconnected.
        sendResponseMsg(getRequestSession(null, 0), sequence, id,json);
    }
    public void registMsgReader(IMsgReader msgReader){
        msgReaders.add(msgReader);
    }
    public void unRegistMsgReader(IMsgReader msgReader){
        msgReaders.remove(msgReader);
    }

    public void setAutoReConnect(boolean b){//自动连接
        this.autoReConnect = b;
    }

    @Override
    public IoSession getRequestSession(String host, int port) {
        // Returns the one connected session, or null; host and port are not used.
        return (future == null || !future.isConnected() ? null : future.getSession());
    }

    private AbstractIoHandler ioHandler = new AbstractIoHandler() {//IoHanlder监听
        @Override
        public void messageReceived(IoSession session, Object message) {
            super.messageReceived(session, message);
            AbstractIoBuffer buffer = (AbstractIoBuffer) message;//收到的数据
            ByUdpMsgInfo info = (ByUdpMsgInfo) MsgFormatUtil.getFormat().formatDataToBean(buffer);//格式化数据到ByUdpMsgInfo
            if (info != null) {
                Log.i(TAG, "\nsequence :" + info.getSequence() + "\nid : " + info.getId() + "\ntype : " + info.getType() + " \njson : " + info.getJson());
                // msgReaders is checked for null because release sets it to null. Readers run
                // first, so the heart reader sees a reply before the handler does.
                if (msgReaders != null && msgReaders.size() > 0) {
                    for (IMsgReader msgReader : msgReaders) {
                        msgReader.onMsgRead(info.getSequence(), info.getType(), info.getId(), info.getJson());
                    }

                }
                if (info.getType() == ByUdpMsgInfo.TYPE_RESPONSE) {
                    receivedMsg(info.getSequence());
                }

                String json = null;
                if (msgHandler != null) {
                    InetSocketAddress address = (InetSocketAddress) session.getRemoteAddress();
                    json = msgHandler.onHandleData(address, info.getSequence(),info.getType(),
                            info.getId(), info.getJson());
                }
                // json is null when no handler is set, and a request is still answered with it.
                if (info.getType() == ByUdpMsgInfo.TYPE_REQUEST) {
                    sendResponseMsg(session, info.getSequence(), info.getId(), json);
                }
            }
        }

        @Override
        public void sessionOpened(IoSession session) {
            super.sessionOpened(session);
            if (callback != null) {
                callback.onSessionOpened();
            }
        }

        @Override
        public void sessionClosed(IoSession session) {
            super.sessionClosed(session);
            if (callback != null) {
                callback.onSessionClosed();
            }
            // The one-second pause runs on the thread delivering sessionClosed, before the
            // reconnect is submitted.
            if (autoReConnect && ! isReleased) {//断开连接
                try {//延时1000ms
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                doConnect();//【重连接】
            }
        }


    };

    /**
     * Consecutive retry count, kept across tasks and reset only after three retries.
     */
    private int connectCount = 0;

    @Override
    public void release() {
        // super.release() sets isReleased before the session is closed, so sessionClosed starts no
        // reconnect while the executor shuts down.
        super.release();
        // Only a connected session is closed. executor.shutdown lets an already running connect
        // task finish, but any later submit from doConnect is rejected.
        if (future != null && future.isConnected()){
            IoSession conSession = future.getSession();
            if (conSession != null){
                conSession.closeNow();
            }
        }
        msgHandler = null;
        executor.shutdown();
        if (connector != null) {
            connector.dispose();//释放
        }
        if (msgReaders != null) {
            msgReaders.clear();
        }
        msgReaders = null;
        if (heartFactory != null){
            heartFactory.release();
        }
        isReleased = true;
    }

    /**
     * Read by the heart factory's timeout task to report onHeartTimeoutMaxCount.
     */
    public IConnectorCallback getCallback() {
        return callback;
    }
}
