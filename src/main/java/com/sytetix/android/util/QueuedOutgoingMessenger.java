/*
 * Buffers outgoing Messages in one unbounded queue and hands them to a QueuedMessengerThread bound
 * to the current Messenger. The queue outlives restarts: start closes any earlier thread and
 * builds a new one over the same queue. Messages queued before or between starts therefore stay
 * queued.
 */
package com.sytetix.android.util;

import android.os.Message;
import android.os.Messenger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

public class QueuedOutgoingMessenger {
    private static Logger log = Logger.getLogger(QueuedOutgoingMessenger.class.getName());
    private BlockingQueue<Message> outgoingMessageQueue = new LinkedBlockingQueue<Message>();
    private QueuedMessengerThread outgoingMessenger;

    public QueuedOutgoingMessenger() {
    }

    public void start(Messenger messenger) {
        // Close any previously started messenger thread
        stop();

        outgoingMessenger = new QueuedMessengerThread(outgoingMessageQueue, messenger);
    }

    public void enqueueOutgoingMessage(int what, Object obj) {
        log.info("Queueing message type " + what + " to send to app");
        Message msg = Message.obtain(null, what, obj);
        enqueueOutgoingMessage(msg);
    }

    public void enqueueOutgoingMessage(Message msg) {
        outgoingMessageQueue.add(msg);
    }

    public void stop() {
        if(isStarted()) {
            outgoingMessenger.close();
            outgoingMessenger = null;
        }
    }

    public boolean isStarted() {
        return outgoingMessenger != null;
    }

    /**
     * Requires a prior start. Unlike stop, it keeps the reference, so isStarted stays true.
     */
    public void shutdown() {
        outgoingMessenger.close();
    }
}
