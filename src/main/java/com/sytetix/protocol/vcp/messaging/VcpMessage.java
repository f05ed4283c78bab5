package com.sytetix.protocol.vcp.messaging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

/**
 * POJO that represents a VCP message.
 * 
 */
public abstract class VcpMessage {

    /**
     * Mask that clears bit 0 and every bit above 7. For example, 0x03 & 0xFE = 0x02 and 0x101 &
     * 0xFE = 0x00.
     */
    public final static int FLAG_OFF_ZLIB_COMPRESSION  = 0xFE;
    public final static int FLAG_ON_ZLIB_COMPRESSION   = 0x01;

    /**
     * Map keys on the wire. They are bytes so that they box to Byte and match the decoded
     * Map<Byte, Value>. Changing a value changes the encoded format.
     */
    public final static byte CONNECTION_ID_KEY = 2;
    public final static byte SENDER_CONNECTION_ID_KEY = 7;

    public final static byte SEQUENCE_KEY      = 3;
    public final static byte ACKNOWLEDGE_KEY   = 4;

    public final static byte TIMESTAMP_KEY     = 5;

    public final static byte TYPE_KEY          = 1;

    public final static byte FLAGS_KEY = 8;
    public final static byte DATA_KEY = 6;
    /**
     * Type codes written under TYPE_KEY. validate() checks nothing for any other value.
     */
    public final static byte SYN_MSG_TYPE = 1;
    public final static byte ACK_MSG_TYPE = 2;
    public final static byte PSH_MSG_TYPE = 3;
    public final static byte FIN_MSG_TYPE = 4;
    public static final int COMPRESS_MIN_SIZE_BYTES = 40;

    private int msgType;
    private long connectionId;
    private long senderConnectionId;
    private int seqNumber;
    private int ackNumber;
    private long timestamp;
    private int flags;

    private byte[] data;

    /**
     * Pending timeout for this message. reset() cancels it so that a reused instance does not fire
     * an old timeout.
     */
    private ScheduledFuture<?> future;
    private TimeoutTask timeoutTask;
    private TimeoutHandler timeoutHandler;
    
    /**
     * Allocated by reset(). On an instance that was never reset it is null, and validate() throws
     * NullPointerException.
     */
    List<String> validationErrors;
    
    /**
     * Leaves every field unset. Pooled instances become usable only through reset().
     */
    protected VcpMessage() { }

    /**
     * Constructor.
     * @param msgType The message type - one of the static "*_MSG_TYPE" elements of this
     * VcpMessage class.
     * @param connectionId The connectionId of this message.
     * @param senderConnectionId The connection ID associated with the entity that sent this message
     * and to which the receiver is to direct any responses.
     * @param seqNumber The sequence number of this message.
     * @param ackNumber The acknowledge number of this message.
     * @param timestamp The timestamp of this message.
     * @param data The data segment of this message.
     * @param flags The flags of this message.
     */
    protected VcpMessage(int msgType, long connectionId, long senderConnectionId,
            int seqNumber, int ackNumber, long timestamp, byte[] data, int flags) {
        this.reset(msgType, connectionId, senderConnectionId, seqNumber, ackNumber,
                timestamp, data, flags);
    }

    /**
     * Constructor.
     * @param msgType The message type - one of the static "*_MSG_TYPE" elements of this
     * VcpMessage class.
     * @param connectionId The connectionId of this message.
     * @param seqNumber The sequence number of this message.
     * @param ackNumber The acknowledge number of this message.
     * @param timestamp The timestamp of this message.
     */
    protected VcpMessage(int msgType, long connectionId, int seqNumber, int ackNumber,
            long timestamp) {
        // No Sender connection id in this constructor.
        this(msgType, connectionId, 0L, seqNumber, ackNumber, timestamp, null, 0);
    }

    /**
     * Resets the instance so it appears like a newly constructed instance with the provided data.
     * @param msgType The message type - one of the static "*_MSG_TYPE" elements of this
     * VcpMessage class.
     * @param connectionId The connectionId of this message.
     * @param seqNumber The sequence number of this message.
     * @param ackNumber The acknowledge number of this message.
     * @param timestamp The timestamp of this message.
     */
    protected void reset(int msgType, long connectionId, int seqNumber, int ackNumber,
            long timestamp) {
        // No Sender connection id in this init method.
        this.reset(msgType, connectionId, 0L, seqNumber, ackNumber, timestamp, null, 0);
    }

    /**
     * Resets the instance so it appears like a newly constructed instance with the provided data.
     * @param msgType The message type - one of the static "*_MSG_TYPE" elements of this
     * VcpMessage class.
     * @param connectionId The connectionId of this message.
     * @param senderConnectionId The connection ID associated with the entity that sent this message
     * and to which the receiver is to direct any responses.
     * @param seqNumber The sequence number of this message.
     * @param ackNumber The acknowledge number of this message.
     * @param timestamp The timestamp of this message.
     * @param data The data segment of this message.
     * @param flags The flags of this message.
     */
    protected void reset(int msgType, long connectionId, long senderConnectionId,
            int seqNumber, int ackNumber, long timestamp, byte[] data, int flags) {
        // Fields are assigned before validation, so on a throw the instance keeps the rejected
        // values.
        this.msgType = msgType;
        this.connectionId = connectionId;
        this.senderConnectionId = senderConnectionId;
        this.seqNumber = seqNumber;
        this.ackNumber = ackNumber;
        this.timestamp = timestamp;
        this.data = data;
        this.flags = flags;
        // cancel(false) lets a timeout task that is already running finish, whereas cancelTimeout
        // interrupts it.
        if (future != null) {
            future.cancel(false);
        }
        
        // A list must exist before validate(), which clears it and then adds errors.
        validationErrors = new ArrayList<String>();
        validate();
        if ( !validationErrors.isEmpty() ) {
            throw new RuntimeException(validationErrors.toString() + " for " + this);
        }
    }
    
    /**
     * Validates the content of this instance.
     * @return the list of validation errors, empty if valid
     */
    public List<String> validate() {
        // The returned list belongs to this instance and is cleared by the next validate(). A
        // caller keeping the errors must copy them.
        validationErrors.clear();
        if ( getMsgType() == SYN_MSG_TYPE ) {
            validateSyn(validationErrors);
        } else if ( getMsgType() == ACK_MSG_TYPE ) {
            validateConnectionId(validationErrors);
        } else if ( getMsgType() == PSH_MSG_TYPE ) {
            validatePsh(validationErrors);
        } else if ( getMsgType() == FIN_MSG_TYPE ) {
            validateConnectionId(validationErrors);
        }
        return validationErrors;
    }

    private void validateSyn(List<String> errors) {
        if ( (senderConnectionId == 0) ) {
            errors.add("senderConnectionId = 0 in a SYN");
        }
        // A request SYN has connectionId 0 and must then have ackNumber 0. A response SYN may
        // carry any ackNumber.
        if ( (connectionId == 0) && (ackNumber != 0) ) {
            errors.add("ackNumber != 0 in a request SYN");
        }
    }

    private void validatePsh(List<String> errors) {
        validateConnectionId(errors);
        // An empty array is rejected the same as null.
        if ( data == null || data.length == 0 ) {
            errors.add("data = null or 0 in a PSH");
        }
    }

    private void validateConnectionId(List<String> errors) {
        if ( connectionId == 0 ) {
            errors.add("connectionId = 0 in a PSH");
        }
    }

    /**
     * Reclaims any resources associated with this instance by cancelling its timeout and
     * returning it to the appropriate pool.
     */
    public void recycle() {
        // Cancel before returning to the pool so that no timeout fires for a message about to be
        // reused. The instance must not be used afterwards.
        cancelTimeout();
        VcpMessagePool.returnMessage(this);
    }

    /**
     * Cancels any timeouts associated with this message.
     */
    public void cancelTimeout() {
        if (future != null) {
            // Interrupts a running task. Clearing the field makes repeated calls no-ops.
            future.cancel(true);
            future = null;
        }
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(this.getClass().getSimpleName()).append("{");
        buf.append("msgType: ").append(msgType).append(" | ");
        buf.append("connectionId: ").append(connectionId).append(" | ");
        buf.append("senderConnectionId: ").append(senderConnectionId).append(" | ");
        buf.append("seqNumber: ").append(seqNumber).append(" | ");
        buf.append("ackNumber: ").append(ackNumber).append(" | ");
        buf.append("timestamp: ").append(timestamp).append(" | ");
        buf.append("flags: ").append(flags).append(" | ");
        buf.append("data: ");
        // Only the data length is logged, never its bytes.
        if (data != null) {
            buf.append("[").append(data.length).append(" bytes]").append(" ");
        } else {
            buf.append("null");
        }
        buf.append("}");
        return buf.toString();
    }

    @Override
    public int hashCode() {
        final int prime1 = 37;
        final int prime2 = 41;
        int result = prime2 + getAckNumber();
        result = prime2 * result + getSeqNumber() + (int)getConnectionId();
        result = result + prime1 * getMsgType();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // The exact class must match. Data arrays compare by content, and null equals only null.
        if (o instanceof VcpMessage) {
            VcpMessage other = (VcpMessage) o;
            byte[] thisData = this.getData();
            byte[] otherData = other.getData();

            return 
                this.getClass().equals(other.getClass()) &&
                this.getAckNumber() == other.getAckNumber() &&
                this.getSeqNumber() == other.getSeqNumber() &&
                this.getConnectionId() == other.getConnectionId() &&
                this.getMsgType() == other.getMsgType() &&
                this.getSenderConnectionId() == other.getSenderConnectionId() &&
                this.getTimestamp() == other.getTimestamp() &&
                (
                    (thisData == null && otherData == null) ||
                    (
                        thisData != null && otherData != null && thisData.length == otherData.length
                        && Arrays.equals(thisData, otherData)
                    )
                );
        } else {
            return false;
        }
    }

    /**
     * Returns the current system time as recognized by this class.
     * @return The current system time in milliseconds since 1/1/1970.
     */
    protected static long now() {
        // The single clock for every reset that takes no timestamp.
        return System.currentTimeMillis();
    }

    /**
     * Get a Syn message from the pool, populated as a Syn request.
     * @return a Syn instances that conforms to the VCP protocol
     */
    public static Syn borrowSynRequest() {
        return borrowSynRequest(false);
    }

    /**
     * Get a Syn message from the pool, populated as a Syn request.
     * @param enableMessageCompression if true, indicates this VCP client is capable of
     * ZLib data compression, otherwise not.
     * @return a Syn instances that conforms to the VCP protocol
     */
    public static Syn borrowSynRequest(boolean enableMessageCompression) {
        Syn syn = VcpMessagePool.borrowSyn();
        // Compression is set after the reset because the reset writes flags 0, which would clear
        // the bit.
        syn.resetAsRequest();
        syn.setCompressionCapability(enableMessageCompression);
        return syn;
    }

    /** 
     * Get a Syn Message from the pool, populated as a Syn response.
     * @param connectionId The senderConnectionId from the initial Syn request.
     * @param ackNumber The seqNumber from the initial Syn request
     */
    public static Syn borrowSynResponse(long connectionId, int ackNumber) {
        return borrowSynResponse(connectionId, ackNumber, false);
    }

    /** 
     * Get a Syn Message from the pool, populated as a Syn response.
     * @param connectionId The senderConnectionId from the initial Syn request.
     * @param ackNumber The seqNumber from the initial Syn request
     * @param enableMessageCompression if true, indicates this VCP client is capable of
     * ZLib data compression, otherwise not.
     */
    public static Syn borrowSynResponse(long connectionId, int ackNumber, boolean enableMessageCompression) {
        Syn syn = VcpMessagePool.borrowSyn();
        // The request's sender ID becomes this response's connectionId, and its sequence number
        // becomes the ackNumber.
        syn.resetAsResponse(connectionId, ackNumber);
        syn.setCompressionCapability(enableMessageCompression);
        return syn;
    }

    /** Get an Ack Message from the pool. */
    public static Ack borrowAck(long connectionId, int seqNumber, int ackNumber) {
        Ack ack = VcpMessagePool.borrowAck();
        ack.reset(connectionId, seqNumber, ackNumber);
        return ack;
    }

    /** Get a Psh Message from the pool. */
    public static Psh borrowPsh(long connectionId, int seqNumber, int ackNumber,
            int flags, byte[] data) {
        Psh psh = VcpMessagePool.borrowPsh();
        // The argument order here is flags, then data.
        psh.reset(connectionId, seqNumber, ackNumber, flags, data);
        return psh;
    }

    /** Get a Fin Message from the pool. */
    public static Fin borrowFin(long connectionId, int seqNumber, int ackNumber) {
        Fin fin = VcpMessagePool.borrowFin();
        fin.reset(connectionId, seqNumber, ackNumber);
        return fin;
    }
    
    public TimeoutTask getTimeoutTask() {
        return timeoutTask;
    }
    
    private void setTimeoutTask() {
        // The task is built only when a handler is present and captures seqNumber at this moment.
        // The handler therefore goes on after reset, and a later reset does not rebuild the task.
        if ( timeoutHandler != null ) {
            this.timeoutTask = new TimeoutTask(timeoutHandler, this.seqNumber);
        }
    }

    public TimeoutHandler getTimeoutHandler() {
        return timeoutHandler;
    }
    
    public void setTimeoutHandler(TimeoutHandler timeoutHandler) {
        this.timeoutHandler = timeoutHandler;
        setTimeoutTask();
    }
    
    /**
     * Set the ScheduledFuture associated with this message
     * @param future the ScheduledFuture associated with this message
     */
    public void setFuture(ScheduledFuture<?> future) {
        this.future = future;
    }
    
    public int getMsgType() {
        return msgType;
    }
    /**
     * Setters bypass validation; only reset() checks the fields.
     */
    protected void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public long getConnectionId() {
        return connectionId;
    }
    protected void setConnectionId(long connectionId) {
        this.connectionId = connectionId;
    }

    /**
     * Package-private here; Syn widens it to public.
     */
    long getSenderConnectionId() {
        return senderConnectionId;
    }
    protected void setSenderConnectionId(long senderConnectionId) {
        this.senderConnectionId = senderConnectionId;
    }

    public int getSeqNumber() {
        return seqNumber;
    }
    protected void setSeqNumber(int seqNumber) {
        this.seqNumber = seqNumber;
    }

    public int getAckNumber() {
        return ackNumber;
    }
    protected void setAckNumber(int ackNumber) {
        this.ackNumber = ackNumber;
    }

    public long getTimestamp() {
        return timestamp;
    }
    protected void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    byte[] getData() {
        return data;
    }
    protected void setData(byte[] data) {
        this.data = data;
    }
    
    public int getFlags() {
        return flags;
    }
    protected void setFlags(int flags) {
        this.flags = flags;
    }
    
    protected void setCompressionCapability(boolean enableMessageCompression) {
        // For example, flags 0x02 with compression on give 0x03, and 0x03 with compression off
        // give 0x02.
        if (enableMessageCompression) {
            this.flags = (this.flags | VcpMessage.FLAG_ON_ZLIB_COMPRESSION);
        } else {
            this.flags = (this.flags & VcpMessage.FLAG_OFF_ZLIB_COMPRESSION);
        }
    }
    public boolean isMessageCompressionEnabled() {
        // Only bit 0 counts, so flags 3 report true and flags 2 report false.
        return (this.flags & VcpMessage.FLAG_ON_ZLIB_COMPRESSION) == VcpMessage.FLAG_ON_ZLIB_COMPRESSION;
    }
}
