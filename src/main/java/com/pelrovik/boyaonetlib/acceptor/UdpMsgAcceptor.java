/*
 * Runs a UDP server on one local port with MINA's NioDatagramAcceptor and keeps one session per
 * peer IP so that replies can go back over that session. Incoming datagrams pass through
 * ioHandler. Each is decoded into ByUdpMsgInfo, and the sender's session is recorded in
 * connectorSessionMap unless it came from PORT.BROAST_PORT. Response acknowledgements go to
 * receivedMsg, and requests are answered with whatever the IMsgHandler returns. Outgoing sends
 * either reuse a stored session or open a new one from the acceptor, and getRequestSession picks
 * or creates that session for a host. The handler callbacks and the public send methods share the
 * map, and release empties it and disposes the acceptor.
 */
package com.pelrovik.boyaonetlib.acceptor;

import com.pelrovik.boyaonetlib.AbstractIoHandler;
import com.pelrovik.boyaonetlib.MsgSendImpl;
import com.pelrovik.boyaonetlib.beans.ByUdpMsgInfo;
import com.pelrovik.boyaonetlib.beans.PORT;
import com.pelrovik.boyaonetlib.beans.UdpPacket;
import com.pelrovik.boyaonetlib.format.MsgFormatUtil;
import com.pelrovik.boyaonetlib.interfaces.IMsgHandler;
import com.pelrovik.boyaonetlib.util.Log;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.buffer.AbstractIoBuffer;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioDatagramAcceptor;

public class UdpMsgAcceptor extends MsgSendImpl {
    private final String TAG = UdpMsgAcceptor.class.getSimpleName();
    private NioDatagramAcceptor acceptor;
    /**
     * Keyed by the peer's textual IP from getHostAddress, so a host has at most one stored session
     * whatever its port. It is a ConcurrentHashMap because handler callbacks and public methods
     * both read and write it.
     */
    private Map<String,IoSession> connectorSessionMap = new ConcurrentHashMap<>();
    private IMsgHandler msgHandler = null;
    private int localPort;

    public UdpMsgAcceptor(int port){
        localPort = port;
        acceptor = new NioDatagramAcceptor();
        // Sessions count as idle after 10 seconds without reads or writes. Broadcast is enabled so
        // sends to a broadcast address are allowed.
        acceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, 10);
        acceptor.getSessionConfig().setBroadcast(true);
        acceptor.getSessionConfig().setReuseAddress(true);
        try {
            acceptor.setHandler(ioHandler);
            // The handler is set before bind so no datagram can arrive without it; a bind failure
            // is thrown to the caller, after the unbound acceptor's threads are disposed.
            acceptor.bind(new InetSocketAddress(port));
        } catch (IOException e) {
            acceptor.dispose();
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reuses the one msg object, overwriting its IP with each stored host before sending it. An
     * empty map sends nothing.
     */
    public void sendMsgToAllConnectorSession(UdpPacket msg){
        if (connectorSessionMap !=null) {
            Iterator<Map.Entry<String, IoSession>> iterator = connectorSessionMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, IoSession> entry = iterator.next();
                msg.setIp(entry.getKey());
                safeSendMsg(msg);
            }
        }
    }

    public void sendBroastMsg(String host,int port, int sequence, int id, int type, String json){
        // A stored session for the host is used whatever its port, so port only matters when none
        // is stored. A session created here is not put in the map.
        IoSession ioSession = connectorSessionMap.get(host);
        if (ioSession == null) {
            ioSession = acceptor.newSession(new InetSocketAddress(host,port), new InetSocketAddress(localPort));
        }
        unSafeSendMsg(ioSession, sequence, id, type, json);
    }

    public NioDatagramAcceptor getAcceptor(){
        return acceptor;
    }

    public void sendMsg(String host,int sequence,int id,int type,String json){
        if(isReleased){
            return;
        }
        // Always targets PORT.BROAST_PORT on host, and does nothing after release.
        super.safeSendMsg(host,PORT.BROAST_PORT,sequence,id,type,json);
    }

    public void setMsgHandler(IMsgHandler msgHandler) {
        this.msgHandler = msgHandler;
    }

    public IoSession findConnector(String host){
        return connectorSessionMap.get(host);
    }


    public void orginalSend(String host,int port,byte[] datas){
        if(isReleased) {
            return;
        }
        // Opens a fresh session from the acceptor's bound address on every call. It writes datas
        // as given, rather than building a packet from sequence, id and type.
        IoSession ioSession = acceptor.newSession(new InetSocketAddress(host,port), acceptor.getLocalAddress());
        try {
            Log.i(TAG, "unSafeSendMsg -- address : " + host + " port " + port);
            if (ioSession != null && ioSession.isConnected()) {
                ioSession.write(IoBuffer.wrap(datas,0,datas.length));
            }else{
                Log.i(TAG, "send failed , closed !!!");
            }
        }catch (Exception e){
            Log.i(TAG, "send failed , "+e.toString());
            e.printStackTrace();
        }finally {
            // closeOnFlush lets the pending write go out before this one-off session closes, and
            // the session is never stored in the map.
            if (ioSession != null) ioSession.closeOnFlush();
        }

    }

    @Override
    public IoSession getRequestSession(String host, int port) {
        IoSession ioSession = connectorSessionMap.get(host);
        // A stored but disconnected session is replaced, and its old remote port is used instead
        // of the port argument. Example: the host's stored session on 7654 has closed and the call
        // passes 7655. The new session targets 7654, but because the argument equals BROAST_PORT
        // it is not stored.
        if (ioSession == null || !ioSession.isConnected()){
            //不存在或者未连接
            Log.i(TAG, "newSession() host : "+host+" port : " + port);
            int remotePort = port;
            if (ioSession != null){
               remotePort = ((InetSocketAddress)ioSession.getRemoteAddress()).getPort();
            }
            ioSession = acceptor.newSession(new InetSocketAddress(host,remotePort), acceptor.getLocalAddress());
            //如果不是广播,保存session
            if (port != PORT.BROAST_PORT){
                Log.i(TAG, "putSession");
                connectorSessionMap.put(host,ioSession);
            }
        }else{
            Log.i(TAG, "useSession");
        }
        return ioSession;
    }

    private AbstractIoHandler ioHandler = new AbstractIoHandler() {
        @Override
        public void sessionOpened(IoSession session) {
            Log.i(TAG,"sessionOpened");
            // Only peers whose source port differs from BROAST_PORT are tracked. In both branches
            // the opened session replaces any stored one for that IP.
            InetSocketAddress address = (InetSocketAddress) session.getRemoteAddress();
            String ip = address.getAddress().getHostAddress();
            //地址
            if (address.getPort() != PORT.BROAST_PORT){
                //是连接者
                if (connectorSessionMap.containsKey(ip)){
                    connectorSessionMap.remove(ip);
                    Log.i(TAG,"putSession");
                    connectorSessionMap.put(ip,session);
                }else{
                    Log.i(TAG,"putSession");
                    connectorSessionMap.put(ip,session);
                }
            }
        }

        @Override
        public void sessionClosed(IoSession session) {
            Log.i(TAG,"sessionClosed");
            // Removes whatever session is stored for the IP, not only this session.
            InetSocketAddress address = (InetSocketAddress) session.getRemoteAddress();
            String ip = address.getAddress().getHostAddress();
            //地址
            if (address.getPort() != PORT.BROAST_PORT) {
                //是连接者
                if (connectorSessionMap.containsKey(ip)) {
                    connectorSessionMap.remove(ip);
                }
            }
        }

        @Override
        public void messageReceived(IoSession session, Object message) {
            AbstractIoBuffer buffer = (AbstractIoBuffer) message;
            Log.i(TAG,"received bufferSize " + buffer.limit());
            // When formatDataToBean returns null, the datagram is dropped without any reply.
            ByUdpMsgInfo info = (ByUdpMsgInfo) MsgFormatUtil.getFormat().formatDataToBean(buffer);
            if (info != null) {
                Log.i(TAG, "\nsequence :" + info.getSequence() + "\nid : " + info.getId() + "\ntype : " + info.getType() + " \njson : " + info.getJson());
                //有请求，保存session，供长连接响应，不能是广播session
                InetSocketAddress address = (InetSocketAddress) session.getRemoteAddress();
                String ip = address.getAddress().getHostAddress();
                //如果不是广播进来的信息
                if (address.getPort() != PORT.BROAST_PORT){
                    // The sender's session replaces the stored one only when none is stored, the
                    // stored one points at BROAST_PORT, or it is disconnected. A live stored
                    // session to another port stays.
                    IoSession s = connectorSessionMap.get(ip);
                    if (s != null){
                        InetSocketAddress remoteAddress = (InetSocketAddress) s.getRemoteAddress();
                        int port = remoteAddress.getPort();
                        //如果为广播端口
                        if (port == PORT.BROAST_PORT || !s.isConnected()){
                            Log.i(TAG, "putSession");
                            connectorSessionMap.put(ip,session);
                        }
                    }else{
                        Log.i(TAG, "putSession");
                        connectorSessionMap.put(ip,session);
                    }
                }
                if (info.getType() == ByUdpMsgInfo.TYPE_RESPONSE) {
                    receivedMsg(info.getSequence());
                }
                // Without a handler, json stays null and a request is still answered with it.
                String json = null;
                if (msgHandler != null) {
                    json = msgHandler.onHandleData(address, info.getSequence(),info.getType(),
                            info.getId(), info.getJson());
                }
                Log.i(TAG, "response is ready");
                if (info.getType() == ByUdpMsgInfo.TYPE_REQUEST) {
                    // The reply goes out on the session the request arrived on, not on the stored
                    // one.
                    sendResponseMsg(session, info.getSequence(), info.getId(), json);
                }
                Log.i(TAG, "response is sended");
            }
        }


    };


    @Override
    public void release() {
        // The handler and map are cleared before the acceptor is disposed, so callbacks during
        // shutdown reach no handler.
        super.release();
        msgHandler = null;
        connectorSessionMap.clear();
        if (acceptor != null) {
            acceptor.dispose();
        }
    }

    public void closeSession(String host,int port) {

        if (acceptor != null) {
           // getRequestSession returns the stored session or opens one, so for a host with no live
           // session a new session is created and then closed at once.
           IoSession session = this.getRequestSession(host,port);
            if (session != null) {
                session.closeNow();
            }
        }
    }
}
