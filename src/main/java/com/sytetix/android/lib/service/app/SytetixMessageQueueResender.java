/*
 * Holds up to 100 outgoing messages to be resent to the server through the proxy.
 * queuePendingMessage adds one message, refusing the same object twice and waiting up to five
 * seconds for room. sendPendingMessagesAndRemoveFromQueue drains the queue into proxy.send. clear
 * drops everything.
 */
package com.sytetix.android.lib.service.app;

import android.os.Message;

import com.sytetix.android.lib.service.SytetixServiceProxy;
import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.vap.message.VapMessage;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class SytetixMessageQueueResender {
    /**
     * These are static and package-visible, so changing them affects every resender created
     * afterwards; capacity is fixed when the queue is built.
     */
    static int PENDING_QUEUE_MAX_CAPACITY = 100;
    static long PENDING_QUEUE_OFFER_TIMEOUT_MILLIS = 5000;
    static Logger log = Logger.getLogger(SytetixMessageQueueResender.class.getSimpleName());
    private SytetixServiceProxy proxy;

    // outgoing messages waiting to be resent to the server
    private LinkedBlockingQueue<Message> pendingOutgoingQueue;

    public SytetixMessageQueueResender(SytetixServiceProxy proxy) {
        log.info(getClass().getName() + " initialized");
        this.proxy = proxy;
        pendingOutgoingQueue = new LinkedBlockingQueue<Message>(
                PENDING_QUEUE_MAX_CAPACITY);
    }

    public boolean queuePendingMessage(Message msg) {
        // msg.obj must be a VapMessage or null; any other type throws ClassCastException before
        // anything is queued.
        VapMessage vapMsg = (VapMessage) msg.obj;

        boolean success = false;
        try {
            // Message does not override equals, so contains only rejects the very same Message
            // object.
            if (pendingOutgoingQueue.contains(msg)) {
                log.severe("Attemped to add a messages that is already on the queue");
                return false;
            }
            // Blocks the caller for up to the timeout while the queue is full; false means the
            // message was dropped.
            success = pendingOutgoingQueue.offer(msg,
                    PENDING_QUEUE_OFFER_TIMEOUT_MILLIS,
                    TimeUnit.MILLISECONDS);
            if (vapMsg != null) {
                if (!success)
                    log.warning("Message " + vapMsg.getMsgType() + "("
                            + vapMsg.getMsgKey()
                            + ") dropped as pending queue was full");
                else
                    log.info("Message " + vapMsg.getMsgType() + "("
                            + vapMsg.getMsgKey() + ") queued for resend");
            } else
                log.info("Message "
                        + msg.what
                        + " was "
                        + (success ? "queued for resend "
                        : "dropped as pending queue was full"));
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; success stays false.
            Thread.currentThread().interrupt();
            if (vapMsg != null)
                log.warning("Message " + vapMsg.getMsgType() + "("
                        + vapMsg.getMsgKey()
                        + ") dropped as pending queue insertion was interrupted");
        }
        return success;
    }

    /**
     * Sends every message queued at the start of the call, in queue order, taking each off the
     * queue before it is sent. Messages are removed
     * whether or not sending worked.
     */
    public void sendPendingMessagesAndRemoveFromQueue() {
        if (!CollectionUtil.isNullOrEmpty(pendingOutgoingQueue)) {
            log.info(pendingOutgoingQueue.size()
                    + " pending messages to be resent to server");
            // The loop is counted from the starting size, so messages added while it runs cannot
            // keep it going.
            for (int i = pendingOutgoingQueue.size(); i > 0; i--) {
                Message msg = pendingOutgoingQueue.poll();
                if (msg == null)
                    break;
                log.info("Attempt resend of message : "
                        + ((VapMessage) msg.obj).getMsgKey());
                proxy.send(msg);
            }
        } else
            log.info("No pending messages to be resent to server");
    }

    public void clear() {
        log.info("Clearing pending queue");
        this.pendingOutgoingQueue.clear();
    }
}
