/*
 * Gives MINA's IoHandler a base in which every session, message and filter callback only writes
 * its own name to the log under this class's tag, so subclasses override just the events they act
 * on.
 */
package com.pelrovik.boyaonetlib;

import com.pelrovik.boyaonetlib.util.Log;

import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.FilterEvent;

public abstract class AbstractIoHandler implements IoHandler{

    /**
     * Log tag shared by every callback below, taken from this base class even when a subclass is
     * the running handler.
     */
    private final String TAG = AbstractIoHandler.class.getSimpleName();

    @Override
    public void sessionCreated(IoSession session) {
        Log.i(TAG,"sessionCreated ");
    }

    @Override
    public void sessionOpened(IoSession session) {
        Log.i(TAG,"sessionOpened ");
    }

    @Override
    public void sessionClosed(IoSession session) {
        Log.i(TAG,"sessionClosed ");
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status) {
        Log.i(TAG,"sessionIdle");
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) {
        Log.i(TAG,"exceptionCaught ");
        // Besides the log line, the cause's stack trace is printed; nothing is rethrown here and
        // the session is not closed.
        cause.printStackTrace();
    }

    @Override
    public void messageReceived(IoSession session, Object message) {
        // Incoming messages are only logged and dropped here; a subclass must override this to
        // read them.
        Log.i(TAG,"messageReceived");
    }

    @Override
    public void messageSent(IoSession session, Object message) {
        Log.i(TAG,"messageSent");
    }

    @Override
    public void inputClosed(IoSession session) {
        Log.i(TAG,"inputClosed");
    }

    @Override
    public void event(IoSession session, FilterEvent event) {
        Log.i(TAG,"event");
    }
}
