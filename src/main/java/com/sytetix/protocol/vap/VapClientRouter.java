/*
 * Client-side message router: queued messages wait in an unbounded pending queue, and a processor
 * thread sends them one at a time. Before sending, it places each message in a bounded unconfirmed
 * queue unless the message is both transient and asynchronous. The controller callbacks confirm,
 * that is remove, entries when responses or errors arrive. A timer confirms asynchronous messages,
 * and multi-response requests are confirmed only after their last response. A server-busy error
 * switches to busy mode: the rejected message goes back to pending and is resent after exponential
 * backoff until a confirmation restores normal mode. On disconnect, pending and unconfirmed
 * messages are handed back as undelivered with transient ones dropped, and responses reach
 * handlers keyed by the pair of sent and received types.
 */
package com.sytetix.protocol.vap;

import com.sytetix.protocol.util.ExceptionUtil;
import com.sytetix.protocol.util.QueueProcessorThread;
import com.sytetix.protocol.util.RandomUtil;
import com.sytetix.protocol.vap.codecs.AppDataCodec;
import com.sytetix.protocol.vap.datamodel.ServerErrorCodes;
import com.sytetix.protocol.vap.message.Ack;
import com.sytetix.protocol.vap.message.ErrorMessage;
import com.sytetix.protocol.vap.message.MultiResponseVapMessage;
import com.sytetix.protocol.vap.message.NullMessage;
import com.sytetix.protocol.vap.message.VapMessage;
import com.sytetix.protocol.vcp.VcpConnection;
import com.sytetix.protocol.vcp.VcpController;

import java.lang.reflect.Type;
import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class VapClientRouter extends VapMessageRouter {

    /**
     * Added to the response timeout to get the delay before an asynchronous, non-transient message
     * is confirmed automatically; with a 2000 ms response timeout the confirmation runs after 2500
     * ms.
     */
    public static final int ASYNC_CONFIRMATION_PADDING_MILLIS = 500;
    /**
     * Interval at which the processor thread, after a busy-mode resend, checks whether the resent
     * message was answered or normal mode returned.
     */
    public static final int BUSY_CONFIRMATION_POLLING_MILLIS = 5;
    private final static Logger log = Logger.getLogger(VapClientRouter.class.getName());
    /**
     * Sentinel returned as the queue processor's poison pill; process() discards it without
     * sending or tracking it.
     */
    private final static Ack POISON_PILL = new Ack("Poison");
    /**
     * Message currently being resent in busy mode; set by the processor thread and cleared by
     * messageReceived or connectionClosed, which ends the processor's polling loop.
     */
    private volatile VapMessage busyResendMessage;
    /**
     * For superseded multi-response message types, the keys sent so far in send order; the final
     * response for one key also confirms every earlier key in the list.
     */
    private Map<Type, List<String>> multiResponseSupercededTypeToSentKeysMap = new ConcurrentHashMap<>();
    /**
     * Responses still expected per multi-response message key; the entry is removed when the last
     * one arrives.
     */
    private Map<String, Integer> multiResponseKeyToPendingCountMap = new ConcurrentHashMap<>();

    private UnconfirmedMessageManager unconfirmedMessageManager;

    /**
     * Handlers per pair of sent and received message type; a pair may have several handlers.
     */
    protected Map<SendReceiveType, List<VapMessageHandler<?, ?>>> sendReceiveTypeToHandlerMap;
    private PendingQueueProcessor pendingQueueProcessor;


    /**
     * Both constructors build the same chain: the unconfirmed message manager wraps a new
     * controller, the messenger receives that manager, and the pending queue processor owns the
     * messenger.
     */
    public VapClientRouter(VapMonitor monitor, AppDataCodec codec, String url, long connectTimeoutMillis, long responseTimeoutMillis, long heartbeatTimeoutMillis, boolean useVcpCompression, boolean sendHeartbeats, int maxUnconfirmedMessages, int maxBackoffExponent, int backoffMultiplier) {
        super(monitor);
        // The capacity bounds how many sent messages can await confirmation at once.
        this.unconfirmedMessageManager = new UnconfirmedMessageManager(new VapControllerImpl(), maxUnconfirmedMessages, responseTimeoutMillis + ASYNC_CONFIRMATION_PADDING_MILLIS);
        this.sendReceiveTypeToHandlerMap = new HashMap<>();
        this.multiResponseSupercededTypeToSentKeysMap = new ConcurrentHashMap<>();
        this.multiResponseKeyToPendingCountMap = new ConcurrentHashMap<>();
        // The manager implements VapController, and each of its callbacks updates the queues
        // before forwarding to the wrapped controller.
        VapClientMessenger messenger = new VapClientMessenger(this.unconfirmedMessageManager, codec, url, connectTimeoutMillis, responseTimeoutMillis, heartbeatTimeoutMillis, useVcpCompression, sendHeartbeats);
        this.pendingQueueProcessor = new PendingQueueProcessor(messenger, this.unconfirmedMessageManager, maxBackoffExponent, backoffMultiplier);
    }

    /**
     * Same as the URL constructor, but the server is reached by address and port and no connect
     * timeout is passed.
     */
    public VapClientRouter(VapMonitor monitor, AppDataCodec codec, InetAddress address, int port, long responseTimeoutMillis, long heartbeatTimeoutMillis, boolean useVcpCompression, boolean sendHeartbeats, int maxUnconfirmedMessages, int maxBackoffExponent, int backoffMultiplier) {
        super(monitor);
        this.unconfirmedMessageManager = new UnconfirmedMessageManager(new VapControllerImpl(), maxUnconfirmedMessages, responseTimeoutMillis + ASYNC_CONFIRMATION_PADDING_MILLIS);
        this.sendReceiveTypeToHandlerMap = new HashMap<>();
        this.multiResponseSupercededTypeToSentKeysMap = new ConcurrentHashMap<>();
        this.multiResponseKeyToPendingCountMap = new ConcurrentHashMap<>();
        VapClientMessenger messenger = new VapClientMessenger(this.unconfirmedMessageManager, codec, address, port, responseTimeoutMillis, heartbeatTimeoutMillis, useVcpCompression, sendHeartbeats);
        this.pendingQueueProcessor = new PendingQueueProcessor(messenger, this.unconfirmedMessageManager, maxBackoffExponent, backoffMultiplier);
    }

    @Override
    protected <R extends VapMessage> void handleResponseMessage(R message, long nanoTime) {
        // The send type is found only while the request is still unconfirmed; after it is
        // confirmed the lookup falls back to NullMessage.
        Type sendType = getSendTypeFromUnconfirmedQueue(message);
        Type receiveType = message.getClass();
        notifyHandlers(message, nanoTime, sendType, receiveType);
    }

    @Override
    protected <S extends VapMessage, R extends VapMessage> void notifyHandlerOfError(VapMessageHandler<S, R> handler, ErrorMessage message, long nanoTime) {
        // The sent message is looked up by the error's key and is null when no matching request is
        // unconfirmed; the cast to S is unchecked.
        handler.receivedError(message, (S) findMessageFromUnconfirmedQueue(message.getMsgKey()), nanoTime);
    }


    /**
     * The send type is the class of the unconfirmed message with the same key; NullMessage.class
     * marks a response with no matching request, so only handlers registered for that pair receive
     * it.
     */
    private Type getSendTypeFromUnconfirmedQueue(VapMessage message) {
        Type sendType;
        VapMessage uncMsg = this.unconfirmedMessageManager.getUnconfirmed(message.getMsgKey());
        if (uncMsg != null) {
            sendType = uncMsg.getClass();
            log.fine("Response of type " + message.getMsgType() + " received with key " + message.getMsgKey() + " and send type must be " + sendType + " as found in unconfirmed queue");
        } else {
            sendType = NullMessage.class;
            log.fine("Response received with key " + message.getMsgKey() + " but no corresponding request is in the unconfirmed queue");
        }
        return sendType;
    }

    /**
     * Returns the first unconfirmed message with this key, or null.
     */
    public VapMessage findMessageFromUnconfirmedQueue(String msgKey) {
        return this.unconfirmedMessageManager.getUnconfirmed(msgKey);
    }

    @Override
    protected List<VapMessageHandler<?, ?>> getReceivingHandlers(Type sendType, Type receiveType) {
        // A new SendReceiveType is built for the lookup, so matches depend on its equality over
        // both types.
        List<VapMessageHandler<?, ?>> handlers = this.sendReceiveTypeToHandlerMap.get(new SendReceiveType(sendType, receiveType));
        if (handlers == null) {
            // An unmatched pair gets a fresh empty list that is not stored, so callers iterate
            // over nothing.
            handlers = new ArrayList<>();
            log.warning("No receiving handler registered for send type " + sendType + " receive type " + receiveType);
        }
        return handlers;
    }

    /**
     * Adds a handler for messages received with the given send type.
     * A send type may be followed by multiple handlers.
     *
     * @param handler
     */
    @Override
    protected void registerReceivingHandler(VapMessageHandler<?, ?> handler) {
        Type sendType = handler.getSendingType();
        Type receiveType = handler.getReceivingType();
        SendReceiveType sendReceiveKey = new SendReceiveType(sendType, receiveType);
        // Handlers whose receiving type is NullMessage are never added, so getReceivingHandlers
        // never returns them.
        if (!receiveType.equals(NullMessage.class)) {
            // The first handler for a pair creates its list; later ones, including the same
            // handler again, are appended in registration order.
            if (!sendReceiveTypeToHandlerMap.containsKey(sendReceiveKey)) {
                final List<VapMessageHandler<?, ?>> handlers = new ArrayList<>();
                handlers.add(handler);
                sendReceiveTypeToHandlerMap.put(sendReceiveKey, handlers);
            } else {
                sendReceiveTypeToHandlerMap.get(sendReceiveKey).add(handler);
            }
        }
    }

    public void queueMessage(VapMessage message) {
        if (message == null) {
            log.severe("Not queueing null message");
            return;
        }

        // The pending queue is created without a capacity, so the add below does not block for
        // size.
        log.fine("Queueing message:" + message.getMsgKey() + " | queue size: " + unconfirmedMessageManager.pendingQueue.size());
        // the pending queue processor takes it from here and sends it
        unconfirmedMessageManager.pendingQueue.add(message);
    }

    /**
     * Connection queries and reconnects delegate to the messenger held by the pending queue
     * processor.
     */
    public boolean isConnected() {
        return pendingQueueProcessor.getMessenger().isConnected();
    }

    public VcpConnection.State getConnectionState() {
        return pendingQueueProcessor.getMessenger().getConnectionState();
    }

    public void reconnect() {
        log.info("Reconnecting messenger");
        pendingQueueProcessor.getMessenger().reconnectVcpClient();
    }

    public void suspend() {
    	log.info("Suspend messenger");
        pendingQueueProcessor.getMessenger().suspendVcpClient();
    }

    public void reconnect(InetAddress address, int port) {
        pendingQueueProcessor.getMessenger().reconnectVcpClient(address, port);
    }

    public void reconnect(String host) {
        pendingQueueProcessor.getMessenger().reconnectVcpClient(host);
    }

    @Override
    public void close() {
        // The confirmation scheduler is shut down before the processor thread, whose close also
        // closes the messenger.
        log.info("Closing router");
        unconfirmedMessageManager.close();
        pendingQueueProcessor.close();
    }

    /**
     * Scheduled by messageSent for asynchronous, non-transient messages; after the async timeout
     * it confirms the key, which only logs if the message was already removed.
     */
    private class AsyncConfirmator implements Runnable {
        private UnconfirmedMessageManager umm;
        private VapMessage msg;

        public AsyncConfirmator(UnconfirmedMessageManager umm, VapMessage msg) {
            this.umm = umm;
            this.msg = msg;
        }

        @Override
        public void run() {
            log.info("Confirming async message " + msg.getMsgKey());
            umm.confirm(msg.getMsgKey());
        }
    }

    /**
     * Handles pending messages one at a time on the processor thread; in busy mode each message
     * holds this thread through the backoff wait and until its resend is answered.
     */
    private class PendingQueueProcessor extends QueueProcessorThread<VapMessage> {
        private UnconfirmedMessageManager umm;
        private VapClientMessenger messenger;
        private int maxExponent;
        private int multiplierMillis;

        public PendingQueueProcessor(VapClientMessenger messenger, UnconfirmedMessageManager umm, int maxBackoffExponent, int backoffMultiplierMillis) {
            super(umm.getPendingQueue());
            this.umm = umm;
            this.messenger = messenger;
            this.maxExponent = maxBackoffExponent;
            this.multiplierMillis = backoffMultiplierMillis;
        }

        @Override
        public void process(VapMessage message) {
            // The poison pill is neither sent nor tracked.
            if(message.equals(POISON_PILL)) {
                return;
            }
            // Normal mode means backoffAttempt is below zero; a busy error raises it to zero or
            // more.
            if(umm.isNormalMode()) {
                processNormalMode(message);
            } else {
                processBusyMode(message);
            }
        }

        /**
         * Reports running only while the messenger's connection is CONNECTED.
         */
        @Override
        public boolean isRunning(){
            return messenger.getConnectionState() == VcpConnection.State.CONNECTED;
        }

        private boolean processNormalMode(VapMessage message) {
            try {
                // Only messages that are both transient and asynchronous skip the unconfirmed
                // queue; all others stay tracked until a response, an error, the async timer or a
                // disconnect removes them.
                if (!message.isTransient() || !message.isAsynchronous()) {
                    log.fine("Adding message " + message.getMsgKey() + " to unconfirmed list of size " + umm.getUnconfirmedMessages().size());
                    // put waits while the unconfirmed queue holds maxUnconfirmedMessages entries,
                    // which stalls sending until a confirmation frees a slot.
                    umm.getUnconfirmedMessages().put(message);
                    log.fine("Message " + message.getMsgKey() + " added to unconfirmed list; sending");
                }
                messenger.send(message);
                return true;
            } catch (InterruptedException e) {
                // If interrupted while waiting for room, the message is neither tracked nor sent,
                // and the interruption is rethrown unchecked.
                throw new RuntimeException("Error placing VapMessage " + message.getMsgKey() + " into unconfirmedMessages queue: " + e);
            }
        }

        private void processBusyMode(VapMessage message){
            try {
                //remember the message so it can be returned to pending if the connection drops
                busyResendMessage = message;
                //when in busy mode, messages are resent after an exponential back off wait
                int backoffAttempt = umm.incrementBackoffAttempt();
                // Attempt numbers start at 1 here, because the busy error already raised the
                // counter from -1 to 0; RandomUtil derives the wait for this attempt.
                long backoffMillis = RandomUtil.exponentialBackoff(maxExponent, multiplierMillis, backoffAttempt);
                log.warning("EXPONENTIAL BACKOFF #" + backoffAttempt + ": waiting " + backoffMillis + "ms before sending message " + message.getMsgKey() + ":" + message.getMsgType());
                Thread.sleep(backoffMillis);
                //after backoff delay, check there is still a message to send and still connected
                if(busyResendMessage != null && getConnectionState() == VcpConnection.State.CONNECTED){
                    log.warning("SERVER BUSY ATTEMPT #" + backoffAttempt + ": delay expired so resending " + message.getMsgKey());
                    // The resend goes through the normal path, so the message re-enters the
                    // unconfirmed queue.
                    processNormalMode(message);
                    // Waits until messageReceived or connectionClosed clears busyResendMessage, or
                    // a confirmation restores normal mode; a fresh busy error for this key also
                    // clears it, with the message already back in pending for the next attempt.
                    while(busyResendMessage != null && !umm.isNormalMode()) {
                        Thread.sleep(BUSY_CONFIRMATION_POLLING_MILLIS);
                    }
                } else {
                    // Nothing is sent if the connection is down or busyResendMessage was cleared
                    // meanwhile; returning the message to pending is left to connectionClosed.
                    log.warning("SERVER BUSY ATTEMPT #" + backoffAttempt + ": delay expired and not resending " + message.getMsgType() + " returned to pending upon disconnect");
                }
            } catch (InterruptedException e) {
                // An interrupted sleep is reported through ExceptionUtil, and this call does not
                // resend the message.
                ExceptionUtil.handle(new RuntimeException("Exception sleeping in busy mode: "+e, e));
            }
        }

        @Override
        public VapMessage getPoisonPill(){
            return POISON_PILL;
        }

        @Override
        public void close(){
            // Stops the processor thread before closing the messenger.
            super.close();
            messenger.close();
        }

        public VapClientMessenger getMessenger() {
            return messenger;
        }
    }

    /**
     * Wraps the real controller: each callback updates the pending and unconfirmed queues and the
     * busy state, then forwards to vapController.
     */
    public class UnconfirmedMessageManager implements VapMonitor.VapController {

        /**
         * -1 means normal mode; 0 or more means busy mode and counts backoff attempts since the
         * server first reported busy.
         */
        private volatile int backoffAttempt = -1;
        private VapMonitor.VapController vapController;
        /**
         * Delay in milliseconds before an asynchronous message is confirmed automatically.
         */
        private long asyncTimeout;
        /**
         * A single thread runs the delayed AsyncConfirmator tasks.
         */
        private ScheduledThreadPoolExecutor asyncConfirmationScheduler;
        /**
         * Messages waiting to be taken and sent by the pending queue processor.
         */
        private final LinkedBlockingDeque<VapMessage> pendingQueue;
        /**
         * Messages are added to this queue when they are sent.  They must be confirmed
         * as received before they can be removed.
         */
        private final LinkedBlockingDeque<VapMessage> unconfirmedMessages;

        public UnconfirmedMessageManager(VapMonitor.VapController vapController, int capacity, long asyncTimeout) {
            this.vapController = vapController;
            this.asyncTimeout = asyncTimeout;
            this.asyncConfirmationScheduler = new ScheduledThreadPoolExecutor(1);
            this.pendingQueue = new LinkedBlockingDeque<>();
            // Bounded by maxUnconfirmedMessages, which makes put in processNormalMode wait when
            // the queue is full.
            this.unconfirmedMessages = new LinkedBlockingDeque<>(capacity);
        }

        /**
         * Removes the first message with the key; in busy mode any successful confirmation ends
         * busy mode and reports serverBusy(-1) to the controller.
         */
        public void confirm(String msgKey) {
            if (removeUnconfirmed(msgKey) != null) {
                log.info("Message " + msgKey + " confirmed; unconfirmed list size " + unconfirmedMessages.size());
                if (!isNormalMode()) {
                    log.warning("SERVER NO LONGER BUSY: confirmed " + msgKey);
                    backoffAttempt = -1;
                    serverBusy(backoffAttempt);
                }
            } else {
                log.info("Message " + msgKey + " not found in unconfirmed list size " + unconfirmedMessages.size());
            }
        }

        /**
         * Moves a busy rejected message from the unconfirmed to pending queue
         * @param msgKey
         */
        private void moveUnconfirmedToPending(String msgKey) {
            // Takes pendingQueue's lock before unconfirmedMessages', the same order
            // connectionClosed uses, so these paths never wait on each other in opposite orders.
            synchronized (pendingQueue) {
                synchronized (unconfirmedMessages) {
                    VapMessage msg = removeUnconfirmed(msgKey);
                    if (msg != null) {
                        // Reinserted by message time rather than at the tail, so the rejected
                        // message keeps its place relative to newer pending messages.
                        pushInPlace(pendingQueue, msg);
                    }
                }
            }
        }

        @Override
        public void messageReceived(VapMessage message, long nanoTime) {
            // The wrapped controller sees every message before any confirmation or busy handling.
            vapController.messageReceived(message, nanoTime);
            VapMessage unc = null;
            boolean busyResend = false;
            if(message instanceof ErrorMessage){
                ErrorMessage error = (ErrorMessage)message;
                if(error.getErrorCode() == ServerErrorCodes.ERROR_10506_SERVER_BUSY) {
                    unc = unconfirmedMessageManager.getUnconfirmed(message.getMsgKey());
                    // A busy reply for a key not in the unconfirmed queue, such as a transient
                    // asynchronous message, is ignored.
                    if(unc != null){
                        // Only the first busy error from normal mode raises the counter to 0 and
                        // sets busyResend; in busy mode, processBusyMode raises the counter
                        // instead.
                        if (isNormalMode()) {
                            incrementBackoffAttempt();
                            busyResend = true;
                        }
                        serverBusy(backoffAttempt);
                        // The rejected message leaves the unconfirmed queue and returns to
                        // pending, where the processor handles it in busy mode.
                        moveUnconfirmedToPending(message.getMsgKey());
                    } else {
                        log.info("Ignoring BUSY response to async transient message");
                    }
                } else {
                    // Any other error confirms the request it answers.
                    confirm(message.getMsgKey());
                }
            } else {
                
                // Check if this is for a multi-response one and has all responses
                Integer pendingCount = multiResponseKeyToPendingCountMap.get(message.getMsgKey());
                // Example: a message sent expecting 3 responses stores 3; the first two responses
                // store 2 and 1, and the third reaches 0, removes the entry and confirms. Keys
                // with no entry, or an entry of 0, confirm at once.
                if (pendingCount != null && pendingCount > 0) {
                    Integer pendCount = pendingCount - 1;
                    if (pendCount > 0) {
                        // Expecting further responses, do not confirm
                        log.info("Cannot confirm " + message.getMsgKey() + ", yet to receive " + pendCount + " responses");
                        multiResponseKeyToPendingCountMap.put(message.getMsgKey(), pendCount);
                    }
                    else {
                        // this is the final response remove the entry from pending map
                        multiResponseKeyToPendingCountMap.remove(message.getMsgKey());
                        // Looked up before any confirm below, while this request is still in the
                        // unconfirmed queue.
                        Type sendType = getSendTypeFromUnconfirmedQueue(message);
                        log.info("All responses received for message " + message.getMsgKey() + ", can proceed to confirm");
                        // if this message type is superseded by any other, 
                        // confirm the sent keys for those as well
                        List<String> supercedingKeys = multiResponseSupercededTypeToSentKeysMap.get(sendType);
                        if (supercedingKeys != null) {
                            // Keys are confirmed in send order up to and including this one: with
                            // [a, b, c] and the final response for b, a and b are confirmed and
                            // removed and c stays. If this key is absent, every listed key is
                            // confirmed.
                            for (String key: supercedingKeys) {
                                confirm(key);
                                // Removing during the loop is allowed because a
                                // CopyOnWriteArrayList iterator walks a snapshot.
                                supercedingKeys.remove(key);
                                if (key.equals(message.getMsgKey())) {
                                    break;
                                }   
                            }
                        }
                        else {  
                            // no keys superceded, so confirm only self
                            confirm(message.getMsgKey());
                        }
                    }
                }
                else {
                    confirm(message.getMsgKey());
                }
            }
            //if we were in busy mode but didn't backoff again since a normal message has been confirmed
            if(!busyResend && busyResendMessage != null && busyResendMessage.getMsgKey().equals(message.getMsgKey())){
                // Clearing the marker when the resent key is answered ends the polling loop in
                // processBusyMode; this is skipped when this very message has just switched the
                // router into busy mode.
                log.info("Clearing busy resend message");
                busyResendMessage = null;
            }
        }

        @Override
        public void messageSent(VapMessage message, long nanoTime) {
            // These messages are tracked but get no response that would confirm them, so a timer
            // confirms them after asyncTimeout.
            if (message.isAsynchronous() && !message.isTransient()) {
                asyncConfirmationScheduler.schedule(new AsyncConfirmator(this, message), asyncTimeout, TimeUnit.MILLISECONDS);
            }
            if (message instanceof MultiResponseVapMessage) {
                MultiResponseVapMessage mrMsg = (MultiResponseVapMessage) message;
                if (mrMsg.isSuperseded()) {
                    // get the class for this message type
                    Type msgType = VapMessage.getClassForMessageType(message.getMsgType());
                    // request being sent, so just add this send key for that class
                    if (!multiResponseSupercededTypeToSentKeysMap.containsKey(msgType)) {
                        // Superseded keys are grouped by the class for the message type, in send
                        // order.
                        List<String> sentKeys = new CopyOnWriteArrayList<String>(Arrays.asList(message.getMsgKey()));
                        multiResponseSupercededTypeToSentKeysMap.put(msgType, sentKeys);
                    }
                    else {
                        List<String> sentKeys = multiResponseSupercededTypeToSentKeysMap.get(msgType);
                        sentKeys.add(message.getMsgKey());
                    }
                }
                // Records how many responses must arrive before this key is confirmed; sending the
                // same key again resets the count.
                multiResponseKeyToPendingCountMap.put(message.getMsgKey(), mrMsg.getResponseCount());
                log.info("MultiResponseVapMessage " + message.getMsgKey() + " is sent, awaiting " + mrMsg.getResponseCount() + " responses");
            }
            // The wrapped controller is told only after the bookkeeping above.
            vapController.messageSent(message, nanoTime);
        }

        @Override
        public void connectionClosed(VcpController.VcpClosingReason reason, Throwable t, List<VapMessage> undeliveredMsgs, long time) {
            // Everything below runs under pendingQueue's lock, so moveUnconfirmedToPending cannot
            // insert while the queue is drained.
            log.info("Connection closed | unconfirmed " + unconfirmedMessages.size() + " | pending " + pendingQueue.size() + " | undelivered " + undeliveredMsgs.size());
            synchronized (pendingQueue) {
                VapMessage busyMsg = busyResendMessage;
                // The busy message is returned only if it is non-transient and in neither queue.
                if(busyMsg != null && !busyMsg.isTransient() && !unconfirmedMessages.contains(busyMsg) && !pendingQueue.contains(busyMsg)) {
                    //don't forget that the connection may close either while the resend is processing so again check we haven't got any response
                    pushInPlace(pendingQueue, busyMsg);
                    log.info("Returning busy resend message " + busyMsg.getMsgKey() + " to undelivered list");
                }
                // Resetting the counter to -1 puts the router back in normal mode for the next
                // connection.
                busyResendMessage = null;
                backoffAttempt = -1;
                // The undelivered list ends up ordered as the caller's entries, then pending
                // messages, then unconfirmed messages not already listed.
                pendingQueue.drainTo(undeliveredMsgs);
                addUnconfirmedMessages(undeliveredMsgs);
                //remove all transient messages otherwise they get resent
                Iterator<VapMessage> iter = undeliveredMsgs.iterator();
                // Filtering runs after both queues were added, so the controller receives only
                // non-transient messages.
                while(iter.hasNext()){
                    VapMessage m = iter.next();
                    if(m.isTransient()){
                        log.info("Removing transient "+m.getMsgKey()+":"+m.getMsgType()+" from undelivered list");
                        iter.remove();
                    }
                }
                // Both queues are empty at this point.
                vapController.connectionClosed(reason, t, undeliveredMsgs, time);
            }
        }

        /**
         * Appends each unconfirmed message missing from the list, compared with equals, then
         * empties the unconfirmed queue under its lock.
         */
        private void addUnconfirmedMessages(List<VapMessage> undeliveredMsgs){
        	// only add messages if they are not already there
            synchronized (unconfirmedMessages) {
            	for(VapMessage msg : unconfirmedMessages) {
            		if (!undeliveredMsgs.contains(msg)) {
            			undeliveredMsgs.add(msg);
            		}
            	}
            	unconfirmedMessages.clear();
            }
        }

        @Override
        public void connecting() {
            vapController.connecting();
        }

        @Override
        public void serverBusy(int retryTime) {
            vapController.serverBusy(retryTime);
        }

        @Override
        public void connectionEstablished(long time, List<VapMessage> recoveredMsgs) {
            //don't forget unconfirmed.
            addUnconfirmedMessages(recoveredMsgs);
            // The recovered list now also holds the former unconfirmed messages, which are no
            // longer tracked.
            vapController.connectionEstablished(time, recoveredMsgs);
        }

        /**
         * Linear scan in queue order; returns the first message with an equal key, or null.
         */
        private VapMessage getUnconfirmed(String msgKey) {
            VapMessage unc = null;
            for(VapMessage msg : unconfirmedMessages) {
                if (msg.getMsgKey().equals(msgKey)){
                    unc = msg;
                    break;
                }
            }
            return unc;
        }

        private VapMessage removeUnconfirmed(String msgKey) {
            VapMessage unc = getUnconfirmed(msgKey);
            if (unc != null) {
                 // Returns null if another thread removed the message between lookup and removal,
                 // so only one caller gets it.
                 if(!unconfirmedMessages.remove(unc)) {
                     unc = null;
                     log.warning("Unconfirmed message " + msgKey + " could not be removed");
                 }
            }
            return unc;
        }

        /**
         * Inserts before the first message whose time is after this one's, keeping time order with
         * ties placed after existing entries. Example: times [1, 2, 5] and message time 3: 1 and 2
         * move to the stack, 3 is added at the front, then 2 and 1 are put back, giving [1, 2, 3,
         * 5].
         */
        private void pushInPlace(Deque<VapMessage> queue, VapMessage message){
            Deque<VapMessage> middle = new ArrayDeque<>();
            while(!queue.isEmpty() && !queue.peekFirst().getMsgTime().after(message.getMsgTime())){
                middle.push(queue.removeFirst());
            }
            queue.addFirst(message);
            while(!middle.isEmpty()){
                queue.addFirst(middle.pop());
            }
        }

        @Override
        public void handleError(Throwable t) {
            vapController.handleError(t);
        }

        public void close() {
            // Stops the single confirmation thread from accepting new tasks.
            asyncConfirmationScheduler.shutdown();
        }

        public LinkedBlockingDeque<VapMessage> getUnconfirmedMessages(){
            return this.unconfirmedMessages;
        }

        public LinkedBlockingDeque<VapMessage> getPendingQueue() {
            return this.pendingQueue;
        }

        /**
         * Called from both the receive path and the processor thread; returns the new value.
         */
        public int incrementBackoffAttempt(){
            return ++backoffAttempt;
        }

        public boolean isNormalMode(){
            return backoffAttempt<0;
        }
    }
}
