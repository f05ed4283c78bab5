package com.sytetix.protocol.vcp;

import com.sytetix.protocol.util.ExceptionUtil;
import com.sytetix.protocol.util.Pair;
import com.sytetix.protocol.vcp.messaging.Ack;
import com.sytetix.protocol.vcp.messaging.Fin;
import com.sytetix.protocol.vcp.messaging.Psh;
import com.sytetix.protocol.vcp.messaging.Syn;
import com.sytetix.protocol.vcp.messaging.VcpMessage;
import com.sytetix.protocol.vcp.messaging.ZLibUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;

/**
 * This class keeps track of messages that have been sent, received, and acknowledged. It also
 * maintains state variables such as the connection ID and the current sequence number. This data
 * allows the VCP protocol to be reliable: detecting duplicated, lost, and out-of-order messages.
 */
public class VcpState {
    
    private static Logger log = Logger.getLogger(VcpState.class.getName());
    
    private long remoteConnectionId;
    private long localConnectionId;
    
    /**
     * The sequence number of the last message taken from the received queue.
     */
    private int currentRemoteSeqNum;
    
    /**
     * The last sequence number sent. Sequence numbers are used to organize the messages that are
     * sent over a connection, separate from the messages' timestamps.
     */
    private int currentLocalSeqNum;
    
    /**
     * The last of our sequence numbers acknowledged by the peer. Messages up to this number have
     * been removed from the sent queue.
     */
    private int currentLocalAckNum;
    
    private VcpMessage[] receivedMessagesQueue;
    
    volatile private VcpMessage[] sentMessagesQueue;
    
    private TimeoutManager timeoutMgr;
    
    private boolean localVcpCompression;
    
    private boolean remoteVcpCompression;
    
    /**
     * Creates the received and sent queues, one slot per sequence number (256), marks the
     * sequence and acknowledgment numbers as uninitialized (-1) and sets whether local VCP
     * compression is enabled.
     * 
     * @param timeoutMgr
     */
    public VcpState(TimeoutManager timeoutMgr, boolean localVcpCompression) {
        // Sequence numbers wrap at 256 and index these arrays directly, so each number owns
        // exactly one slot in each queue.
        this.receivedMessagesQueue = new VcpMessage[256];
        this.sentMessagesQueue = new VcpMessage[256];
        
        this.timeoutMgr = timeoutMgr;
        
        // -1 marks "not yet initialized". getAckGap returns 0 while either local number is still
        // -1.
        this.currentLocalAckNum = -1;
        this.currentLocalSeqNum = -1;
        this.currentRemoteSeqNum = -1;
        
        this.localVcpCompression = localVcpCompression;
    }
    
    /**
     * Handles an incoming message for this connection: initializes the remote sequence number on
     * the first message, processes the message's acknowledgment number and stores PSH, SYN and
     * FIN messages in the receivedMessagesQueue.
     * 
     * @param message
     */
    public void received(VcpMessage message) {
        if (validateIncomingMessage(message)) {
            // makes an exception to the local/remote sequence number initialization process,
            // and sets the remote sequence number to be our first-received message
            if (this.currentRemoteSeqNum == -1) {
                // Set one below the first seen number so that getNextReceivedMessage, which
                // increments before reading, lands on this message's slot.
                this.currentRemoteSeqNum = message.getSeqNumber() - 1;
            }
            // updates the local ACK number with the acknowledgment carried by the message
            updateCurrentLocalAckNumber(message);
            
            // queue slots come from the messages' seq numbers.
            if (!isSequenceNumberInRange(message.getSeqNumber())) {
                log.warning("Received sequence number out of range: " + message.getSeqNumber());
                return;
            }
            if (message instanceof Psh || message instanceof Syn) {
                this.receivedMessagesQueue[message.getSeqNumber()] = message;
            } else if (message instanceof Fin) {
                // FIN carries the sender's current (last used) sequence number, not the next one,
                // so it is stored one slot ahead, after the last data message.
                this.receivedMessagesQueue[incrementSequenceNumber(message.getSeqNumber())] = message;
            }
        }
    }
    
    /**
     * Marks a message as sent and starts the timeout timer. ACK messages and FIN messages are never
     * stored in the sentMessagesQueue and don't have timeouts started, whereas other message types
     * are stored and given timeouts.
     * 
     * @param message
     *            The sent message
     */
    public void sent(VcpMessage message) {
        log.fine("Marking msg with local seq num " + message.getSeqNumber() + " as sent");
        
        // we need to check whether we are sending out of order messages, that is to say,
        // messages whose seqnum is not the next one after the one we've most recently used.
        if (!(message instanceof Ack || message instanceof Fin)) {
            // Only the exact successor of the last used number is accepted, e.g. after 255 only 0.
            // Anything else throws below.
            int nextSeqNum = getNextSeqNum();
            if (message.getSeqNumber() == nextSeqNum) {
                this.currentLocalSeqNum = nextSeqNum;
                this.sentMessagesQueue[currentLocalSeqNum] = message;
                log.fine("Msg with local seq num " + message.getSeqNumber()
                    + " is in the sent queue");
                this.timeoutMgr.sent(message);
                
                int ackGap = getAckGap();
                // The >= 0 guard is needed because getAckGap returns 0 while nothing has been
                // acked yet.
                if (this.currentLocalAckNum >= 0 && ackGap <= 0) {
                    throw new RuntimeException("Somehow, the peer "
                        + "has ACKed a sequence number (" + getCurrentLocalAckNum()
                        + ") greater or equal to the one we just sent out ("
                        + getCurrentLocalSeqNum() + ")");
                } else if (ackGap > 16) {
                    log.warning("Peer is falling behind ACKing VCP messages: currently " + ackGap
                        + " behind. Last sent was #" + getCurrentLocalSeqNum()
                        + "; last ACKed was #" + getCurrentLocalAckNum());
                }
            } else {
                throw new RuntimeException("Message sent out of order: " + "the next "
                    + "message's sequence number should have been " + nextSeqNum
                    + ", but it actually was " + message.getSeqNumber());
            }
        } else {
            
            // ACK and FIN reuse the current sequence number, so they must equal it rather than the
            // next one.
            if (message.getSeqNumber() != this.currentLocalSeqNum) {
                throw new RuntimeException("ACK sent out of order: the ACK's sequence "
                    + "number should have been " + this.currentLocalAckNum
                    + ", but it actually was " + message.getSeqNumber());
            }
        }
    }
    
    /**
     * Validates that the incoming message is intended to be received by this connection. More
     * information on how the VCP connection ID is used is given in {@link VcpMessage}.
     */
    private boolean validateIncomingMessage(VcpMessage message) {
        // Messages for another connection are dropped whole, including any acknowledgment they
        // carry.
        if (message.getConnectionId() != this.getLocalConnectionId()) {
            log.warning("Received incorrect connection ID: " + message.getConnectionId()
                + " instead of " + this.getLocalConnectionId() + ". " + "In message:\n" + message);
            return false;
        }
        return true;
    }
    
    /**
     * Setting the last known ACK number of the peer (also known as "currentLocalAckNum"). This is
     * useful for performance monitoring and for handling timeouts. Note: any previously acked
     * messages won't be processed by future calls to this method unless we receive more acks.
     * 
     * @param message
     *            The received message
     */
    private void updateCurrentLocalAckNumber(final VcpMessage message) {
        
        // On the first ack only the single slot named by the ack number is released, not the ones
        // before it. If that slot is empty, the ack number stays -1.
        if (getCurrentLocalAckNum() == -1) {
            if (!isSequenceNumberInRange(message.getAckNumber())) {
                log.warning("Received acknowledgment number out of range: "
                    + message.getAckNumber());
                return;
            }
            VcpMessage acked = sentMessagesQueue[message.getAckNumber()];
            if (acked != null) {
                messageAcked(acked);
                this.currentLocalAckNum = message.getAckNumber();
            }
        } else if (isGreaterThan(message.getAckNumber(), this.getCurrentLocalAckNum())) {
            
            log.fine("Processing ack for messages between local ack "
                + getCurrentLocalAckNum() + " and " + message.getAckNumber());
            
            // every newly acknowledged message has to be in the sentMessagesQueue
            for (int i = incrementSequenceNumber(getCurrentLocalAckNum()); isGreaterThanOrEqualTo(
                message.getAckNumber(), i); i = incrementSequenceNumber(i)) {
                VcpMessage msg = sentMessagesQueue[i];
                if (msg == null) {
                    throw new RuntimeException("Received message acknowledging number " + i
                        + ", which is not in the " + "sent queue. The current local ACK number is "
                        + getCurrentLocalAckNum() + ", the current local sequence "
                        + "number is " + getCurrentLocalSeqNum()
                        + ", and the msg ACK number is " + message.getAckNumber() + ". " + "Message:\n"
                        + message);
                }
                
                log.fine("Marking message " + i + " as acked by peer");
                messageAcked(msg);
            }
            
            // Assigned only after the loop, so the getAckGap calls made inside messageAcked still
            // see the old ack number.
            this.currentLocalAckNum = message.getAckNumber();
        } else {
            // already acknowledged, just log it
            log.fine("Received an acknowledgment for a sequence number already "
                + "acknowledged. The last sequence number acknowledged was "
                + getCurrentLocalAckNum() + ", but this message acknowledged "
                + message.getAckNumber());
        }
    }
    
    /**
     * Sets the specified sent message as acknowledged, removes it from the queue and recycles it.
     * 
     * @param message
     *            the message that was acknowledged
     */
    private void messageAcked(VcpMessage message) {
        // The slot is cleared before recycle so that the queue keeps no reference to a recycled
        // message.
        this.sentMessagesQueue[message.getSeqNumber()] = null;
        this.timeoutMgr.ackedByPeer(getAckGap());
        message.recycle();
    }
    
    /**
     * Helper method to assign the local connection fields, used when SYN request/response have to
     * be sent
     */
    private void setLocalConnectionFields(Syn syn) {
        this.localConnectionId = syn.getSenderConnectionId();
        // One below the SYN's number, so sending the SYN itself passes the ordering check in
        // sent().
        this.currentLocalSeqNum = syn.getSeqNumber() - 1;
    }
    
    private void setRemoteConnectionFields(Syn syn) {
        this.remoteConnectionId = syn.getSenderConnectionId();
        // This only holds once the peer's SYN has been received and taken from the queue by
        // getNextReceivedMessage.
        if (this.currentRemoteSeqNum != syn.getSeqNumber()) {
            throw new RuntimeException("currentRemoteSeqNum (" + currentRemoteSeqNum
                + ") does not match the " + "incoming SYN's sequence number of "
                + syn.getSeqNumber() + ", " + "with which it should have been initialized");
        }
    }
    
    /**
     * Updates certain fields of VcpState when a SYN-response has arrived from server
     * 
     * @param syn
     */
    public void receiveSynResponseFromServer(Syn syn) {
        
        if (syn.validateAsResponse()) {
            setRemoteConnectionFields(syn);
            log.fine("Received syn response from server, set remote compression as "
                + syn.isMessageCompressionEnabled());
            // Remote compression is set only from a valid response and otherwise keeps its default
            // of false.
            this.remoteVcpCompression = syn.isMessageCompressionEnabled();
        } else {
            ExceptionUtil.generate("Invalid SYN response: " + syn);
        }
    }
    
    public VcpMessage getNextReceivedMessage() {
        // The number advances only if the slot is filled. With current 4, an empty slot 5 and a
        // filled slot 6, this returns null until 5 arrives, so delivery is strictly in order.
        int previousRemoteSeqNum = this.currentRemoteSeqNum;
        this.currentRemoteSeqNum = incrementSequenceNumber(this.currentRemoteSeqNum);
        
        VcpMessage result = receivedMessagesQueue[this.currentRemoteSeqNum];
        log.fine("getting next received message: receivedMessagesQueue["
            + this.currentRemoteSeqNum + "]: " + result);
        
        if (result != null) {
            receivedMessagesQueue[currentRemoteSeqNum] = null;
            timeoutMgr.received(result);
        } else {
            // if it returns null, nothing has changed, and we can set the
            // currentRemoteSeqNum back now
            this.currentRemoteSeqNum = previousRemoteSeqNum;
        }
        
        return result;
    }
    
    /**
     * Collects all unacknowledged sent messages together with the (decompressed) data of the
     * unacknowledged PSH messages, to find out which messages the remote host never received.
     * 
     * @return A Pair of the data of the unacknowledged PSH messages and the unacknowledged
     *         messages themselves.
     */
    public Pair<List<byte[]>, List<VcpMessage>> getUnacknowledgedMessages() {
        List<byte[]> retPayloads = new ArrayList<byte[]>();
        List<VcpMessage> msgs = new ArrayList<VcpMessage>();
        Pair<List<byte[]>, List<VcpMessage>> ret = new Pair<List<byte[]>, List<VcpMessage>>(
            retPayloads, msgs);
        
        // Before any ack, only the latest sent message is reported, and no payload is collected
        // for it.
        if (getCurrentLocalAckNum() == -1) {
            if (getCurrentLocalSeqNum() != -1) {
                msgs.add(sentMessagesQueue[currentLocalSeqNum]);
            }
            return ret;
        } else {
            
            // Covers ack + 1 through the current sequence number inclusive. It is empty when the
            // two are equal.
            for (int i = incrementSequenceNumber(currentLocalAckNum); isGreaterThanOrEqualTo(
                currentLocalSeqNum, i); i = incrementSequenceNumber(i)) {
                VcpMessage vm = sentMessagesQueue[i];
                
                msgs.add(vm);
                byte[] payload = null;
                if (vm instanceof Psh) {
                    try {
                        // If decompression fails, the error is logged and the payload is skipped,
                        // but the message is still listed.
                        payload = vm.isMessageCompressionEnabled() ? ZLibUtil
                            .deCompress(((Psh)vm).getData()) : ((Psh)vm).getData();
                    } catch (DataFormatException e) {
                        log.info("Data Format Error decompressing PSH data : " + e.getMessage());
                    } catch (IOException e) {
                        log.info("IO Error decompressing PSH data : " + e.getMessage());
                    }
                    if (payload != null) retPayloads.add(payload);
                }
            }
        }
        
        return ret;
    }
    
    /**
     * Calculates the gap between the most recent acknowledgment number (returned by
     * {@link #getCurrentLocalAckNum()}) and the most recently sent sequence number (returned by
     * {@link #getCurrentLocalSeqNum()}).
     * 
     * @return The difference between the current local sequence number and the current local ack
     *         number. If either of these is negative (i.e., is uninitialized), 0 is returned.
     */
    public int getAckGap() {
        if (getCurrentLocalAckNum() < 0 || getCurrentLocalSeqNum() < 0) {
            return 0;
        }
        // For example, seq 2 and ack 250 give 2 + (256 - 250) = 8.
        return snaDifference(getCurrentLocalSeqNum(), getCurrentLocalAckNum());
    }
    
    /**
     * Returns the next available sequence number
     */
    public int getNextSeqNum() {
        return incrementSequenceNumber(getCurrentLocalSeqNum());
    }
    
    /**
     * Increments by 1 the given sequence number, wrapping around at 256.
     */
    private int incrementSequenceNumber(int seqNum) {
        // -1 becomes 0 and 255 becomes 0.
        return (seqNum + 1) % 256;
    }
    
    private static boolean isSequenceNumberInRange(int seqNum) {
        return seqNum >= 0 && seqNum < 256;
    }
    
    public Syn borrowSynRequest() {
        Syn syn = VcpMessage.borrowSynRequest(this.localVcpCompression);
        setLocalConnectionFields(syn);
        
        return syn;
    }
    
    public Syn borrowSynResponse(Syn request) {
        if (!request.validateAsRequest()) {
            throw new RuntimeException("Invalid SYN request: " + request);
        }
        
        // Throws unless the request has already been received and dequeued, because the remote
        // sequence number must match it.
        setRemoteConnectionFields(request);
        
        Syn response = VcpMessage.borrowSynResponse(getRemoteConnectionId(),
            getCurrentRemoteSeqNum(), this.localVcpCompression);
        // The local fields come from the response so that sending it passes the ordering check in
        // sent().
        setLocalConnectionFields(response);
        
        return response;
    }
    
    public Ack borrowAck() {
        // ACK and FIN reuse the current local number, while PSH takes the next one. This is why
        // sent() and received() handle them differently.
        return VcpMessage.borrowAck(getRemoteConnectionId(), getCurrentLocalSeqNum(),
            getCurrentRemoteSeqNum());
    }
    
    public Psh borrowPsh(byte[] data, boolean compressed) {
        return VcpMessage.borrowPsh(getRemoteConnectionId(), getNextSeqNum(),
            getCurrentRemoteSeqNum(), compressed ? VcpMessage.FLAG_ON_ZLIB_COMPRESSION : 0, data);
    }
    
    public Fin borrowFin() {
        return VcpMessage.borrowFin(getRemoteConnectionId(), getCurrentLocalSeqNum(),
            getCurrentRemoteSeqNum());
    }
    
    public List<byte[]> close() {
        Pair<List<byte[]>, List<VcpMessage>> unacked = getUnacknowledgedMessages();
        
        // The timeout manager gets the unacknowledged messages. The caller gets their payloads.
        timeoutMgr.close(unacked.second());
        
        return unacked.first();
    }
    
    /**
     * Returns true if a is greater than b in the circular sequence number space [0, 255], and
     * false otherwise.
     * 
     * @throws IllegalArgumentException
     *             if a or b is outside [0, 255].
     * @throws RuntimeException
     *             if a and b differ by exactly 128.
     */
    public static boolean isGreaterThan(int a, int b) {
        if (a > 255 || a < 0 || b > 255 || b < 0) throw new IllegalArgumentException(
            "Arguments have to be in the range [0, 255]: a=" + a + ", b=" + b);
        
        // handle the degenerate case and warn user accordingly.
        if (a - b == 128 || b - a == 128) throw new RuntimeException(
            "Undefined result for pairs whose difference is 128: " + a + " and " + b);
        
        // For example, a=3 and b=250 gives true: 3 follows 250 after the wrap.
        return (a < b && b - a > 128) || (a > b && a - b < 128);
    }
    
    /**
     * Calculates the signed circular distance from b to a in the sequence number space.
     */
    public static int snaDifference(int a, int b) {
        if (isGreaterThan(a, b)) {
            if (a > b) {
                return a - b;
            } else {
                // For example, a=3 and b=250 gives 3 + 6 = 9.
                return a + (256 - b);
            }
        } else if (a == b) {
            return 0;
        } else if (isGreaterThan(b, a)) {
            // The result is negative when a is behind b.
            return -1 * snaDifference(b, a);
        }
        // should not get here
        throw new RuntimeException("Somehow, " + a + " is not greater than, equal " + "to, or less "
            + "than " + b + "???");
    }
    
    /**
     * Returns true if a is greater than or equal to b, and false otherwise. isGreaterThanOrEqualTo
     * uses isGreaterThan to determine if a is greater than b, but also returns true in the case
     * of a=b.
     */
    public static boolean isGreaterThanOrEqualTo(int a, int b) {
        // Equality is checked first because isGreaterThan returns false for equal arguments.
        if (a == b) return true;
        return isGreaterThan(a, b);
    }
    
    public long getLocalConnectionId() {
        return localConnectionId;
    }
    
    public long getRemoteConnectionId() {
        return remoteConnectionId;
    }
    
    public int getCurrentLocalSeqNum() {
        return currentLocalSeqNum;
    }
    
    public int getCurrentLocalAckNum() {
        return currentLocalAckNum;
    }
    
    public int getCurrentRemoteSeqNum() {
        return currentRemoteSeqNum;
    }
    
    public boolean isLocalVcpCompression() {
        return localVcpCompression;
    }
    
    public boolean isRemoteVcpCompression() {
        return remoteVcpCompression;
    }
    
    /**
     * Returns true if compression is enabled on both the local and the remote side; false otherwise.
     */
    public boolean shouldCompressData() {
        // Data is compressed only when both sides announced compression in their SYNs.
        return this.localVcpCompression && this.remoteVcpCompression;
    }
}
