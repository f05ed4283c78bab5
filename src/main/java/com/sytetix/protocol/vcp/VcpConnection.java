package com.sytetix.protocol.vcp;

import com.sytetix.protocol.util.ExceptionUtil;
import com.sytetix.protocol.util.SytetixThread;
import com.sytetix.protocol.vcp.messaging.Ack;
import com.sytetix.protocol.vcp.messaging.Fin;
import com.sytetix.protocol.vcp.messaging.Psh;
import com.sytetix.protocol.vcp.messaging.Syn;
import com.sytetix.protocol.vcp.messaging.VcpMessage;
import com.sytetix.protocol.vcp.messaging.VcpTransceiver;
import com.sytetix.protocol.vcp.messaging.ZLibUtil;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;

/**
 * This class represents a VCP connection, established by some type of {@link VcpTransceiver}.
 * <p>Once a new connection is established, use the {@link #send(byte[])} method to send application payloads and
 * the {@link #close()} or {@link #close(VcpController.VcpClosingReason)} methods to close the connection with the 
 * connected entity.</p>
 * <p>Messages originating from the connected entity that are error free will appear in the provided
 * {@link VcpController}. Errors in the receipt of those messages will cause the connection to be closed.</p>
 */
public class VcpConnection implements Closeable, Flushable {

    /**
     * The states a {@code VcpConnection} may be in.
     */
    public enum State {
        /** All VCP connections must begin as in this state until the initial SYN messages are exchanged successfully. */
        CONNECTING,
        /** All VCP connections are defined to be in this state once the initial SYN messages have been both sent and received. */
        CONNECTED,
        /** Once the connection is initialized and then closed (via either end or a timeout), it may not be re-used. */
        CLOSED
    }

    private static Logger log = Logger.getLogger(VcpConnection.class.getName());

    /**
     * Queued by stopRunning behind the payloads already received; the notification thread stops
     * when it takes it, and it never reaches the controller.
     */
    private static final String POISON_PILL = "VcpConnection stopping";

    /**
     * Only closeConnection sets CLOSED, and it returns early if the state is already CLOSED.
     */
    private State connectionState = State.CONNECTING;

    private VcpTransceiver transceiver;
    private VcpController controller;

    private VcpConnectionContext fsm;
    private VcpState state;
    /**
     * Stays 0 until the SYN exchange. The client takes the id from the server's response; the
     * server takes the sender id from the request.
     */
    private long id;

    /**
     * Unbounded, so add() never blocks the thread that receives messages.
     */
    private LinkedBlockingQueue<byte[]> incomingDataQueue = new LinkedBlockingQueue<byte[]>();
    /**
     * The thread starts during field initialization, so it is already waiting on the queue before
     * the state machine starts.
     */
    private VcpControllerNotificationThread controllerNotificationThread = new VcpControllerNotificationThread();

    /**
     * Creates the connection and starts the VCP state machine as client or server. Received payloads are passed to
     * the {@link VcpController} from a separate notification thread.
     * 
     * @param transceiver The lower-level raw message handler
     * @param controller callback
     * @param isServer true if this is being established from server side
     * @param responseTimeoutMillis to receive VCP response
     * @param vcpCompression whether the local side supports VCP compression
     */
    public VcpConnection(VcpTransceiver transceiver, VcpController controller, boolean isServer, long responseTimeoutMillis, boolean vcpCompression) {
        // Created first because the TimeoutManager needs the state machine.
        this.fsm = new VcpConnectionContext(this);
        this.state = new VcpState(new TimeoutManager(fsm, responseTimeoutMillis), vcpCompression);
        this.transceiver = transceiver;
        this.controller = controller;

        // Called before the state machine starts, so the controller learns of the connection
        // before any establishment or close callback.
        this.controller.connecting(this);

        // The FSM must be started on first construction.
        try {
            if(isServer) {
                // StartServer and StartClient start the transceiver; a failed start surfaces here as a
                // RuntimeException.
                fsm.StartServer();
            } else {
                fsm.StartClient();
            }
        } catch (RuntimeException e) {
            if (this.controllerNotificationThread != null)
                this.controllerNotificationThread.close();
            throw e;
        }
    }

    /**
     * Forces the transport mechanism to flush all queued data.
     */
    @Override
    public void flush() {
    	this.transceiver.flush();
    }

    /**
     * Closes the connection with {@link VcpController.VcpClosingReason#LOCAL_REQUEST}.
     */
    @Override
    public void close() {
        this.close(VcpController.VcpClosingReason.LOCAL_REQUEST);
    }

    /**
     * Closes the connection through the VCP state machine.
     * 
     * @param reason The reason (cause) to explain why will connection will be closed.
     */
    public void close(VcpController.VcpClosingReason reason) {
        // reason must not be null. Its string is mapped back to the enum by
        // convertStringReasonToEnum. A connection already closed (an error closes it without the
        // state machine) sends no FIN.
        if (!this.getState().equals(State.CLOSED))
            this.fsm.Close(reason.toString());
    }

    /**
     * Sends data as VCP payload.
     * 
     * @param data
     *            The data to be sent as VCP payload
     * @throws IllegalStateException if the connection is not connected
     */
    public void send(byte[] data) {
        // CONNECTING and CLOSED both reject sends.
        if(this.getState().equals(State.CONNECTED)) {
        	this.fsm.Send(data);
        } else {
            throw new IllegalStateException("Attempted to send message while not connected. Current connection state: " + this.getState());
        }
    }

    /**
     * After successful VCP connection negotiation, each connection is defined with a specific ID. If 0, this 
     * VCP connection is not yet established.
     * 
     * @return connection ID
     */
    public long getId() {
        return id;
    }

    public State getState() {
        return connectionState;
    }

    /**
     * Not a public API. For signaling that the connection established.
     */
    public void connectionEstablished() {
    	synchronized (this.connectionState) {
    		if (this.connectionState.equals(State.CLOSED)) {
    			log.info("Connection established ignored because already closed");
    			return;
    		}
    		this.connectionState = State.CONNECTED;
    	}
    	
    	log.info("CONNECTED TO SERVER client cid: " + state.getLocalConnectionId() + " server cid: " + state.getRemoteConnectionId());
    	// Runs on the thread that drove the state machine, not on the notification thread.
    	controller.connectionEstablished();
    }

    /**
     * Not a public API. For VcpConnectionContext to kick off the transceiver.
     */
    void startClient() {
    	log.info("Starting client connection");
    	this.startTransceiver();
    }

    /**
     * Not a public API. For VcpConnectionContext to kick off the transceiver.
     */
    void startServer() {
    	log.info("Starting server connection");
    	this.startTransceiver();
    }

    /**
     * For VcpConnectionContext to kick off the transceiver. 
     */
    private void startTransceiver() {
    	try {
			// Every received message goes to receive(), and every handler error goes to
			// closeConnection.
			transceiver.startTransceiver(new VcpMessageHandlerImpl());
		} catch (IOException e) {
			// Let the calling code decide how to handle a failed start
			throw new RuntimeException(e);
		}
    }

    void closeConnection(String cause) {
        // cause must be one of the strings known to convertStringReasonToEnum; any other value
        // throws.
        this.closeConnection(this.convertStringReasonToEnum(cause), null);
    }

    /**
     * Not a public API. Used when an unexpected Exception occurs.
     */
    void closeConnection(Throwable t) {
    	log.fine(ExceptionUtil.toString(t));

    	// The error may arrive after the connection has already been closed (by another thread)
    	if (this.getState().equals(State.CLOSED) == false) {
            // The controller sees "Connection error: " plus the original error, which is kept as
            // the cause.
            Throwable throwable = new RuntimeException("Connection error: " + String.valueOf(t), t);
            this.closeConnection(VcpController.VcpClosingReason.ERROR, throwable);
    	} else {
    		log.warning("Connection was already closed when the error happened");
    	}
    }

    /**
     * Closes the transport, cleans up the state and notifies the controller. Does nothing if already closed.
     */
    private void closeConnection(VcpController.VcpClosingReason reason, Throwable t) {

    	// If we're closing down, mark the object as being CLOSED as soon as possible
    	synchronized (this.connectionState) {
			// A repeated close returns here without touching the transport or notifying the
			// controller again.
			if (this.connectionState.equals(State.CLOSED)) {
				log.info("Close connection ignored because already closed");
				return;
			}

			this.connectionState = State.CLOSED;
		}
    	
        log.info("Closing connection " + id + " due to " + reason);

        // Flushed before closing so that queued data is written out first.
        this.flush();
        this.transceiver.close();

        // First clean up the queues and timers, then all the object recycling
        List<byte[]> messages = this.state.close();

        if (this.controllerNotificationThread != null) {
            // Queues the poison pill, and waits (up to two seconds, unless this is that thread)
            // until the payloads received before it reach the controller, ahead of connectionClosed.
            this.controllerNotificationThread.close();
            try {
                if (Thread.currentThread() != this.controllerNotificationThread)
                    this.controllerNotificationThread.join(2000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            this.controllerNotificationThread = null;
        }

        // Only notify the controller if it holds a connection
        if (this.controller.getConnection() != null) {
            // messages and t go to the controller as they are; t is null for closes requested by
            // the state machine.
            this.controller.connectionClosed(reason, t, messages);
        }
        
        log.info("Connection closed");
    }

    
    //**********************************
    // VcpConnectionContext callback
    //**********************************
    
    /**
     * Default action of the state machine while listening for SYN requests.
     */
    void defaultTransitionWhileListening() {
        // Unexpected transitions in any state close the connection with reason ERROR.
        this.closeConnection(new RuntimeException("Unexpected state transition while listening for SYN requests"));
    }

    /**
     * Default action of the state machine while waiting for a SYN response.
     */
    void defaultTransitionWhileSynWaiting() {
        this.closeConnection(new RuntimeException("Unexpected state transition while waiting for SYN response"));
    }

    /**
     * This method is for default actions that occur inside the State Machine when the connection is established
     */
    void defaultTransitionWhileEstablished() {
        this.closeConnection(new RuntimeException("Unexpected state transition while connection established"));
    }

    /**
     * A translation of the reason (message) that the VCP message state machine had to close the connection.
     * 
     * @param reason The reason (cause) to explain why will connection will be closed.
     * @return The reason, translated into an enumerated type
     */
    private VcpController.VcpClosingReason convertStringReasonToEnum(String reason) {
        VcpController.VcpClosingReason result;

        // These strings must match the close causes used by the state machine. Example: "received
        // FIN" maps to REMOTE_REQUEST.
        if (reason.equals(VcpController.VcpClosingReason.LOCAL_REQUEST.toString())) {
            result = VcpController.VcpClosingReason.LOCAL_REQUEST;
        } else if (reason.equals(VcpController.VcpClosingReason.LOCAL_SUSPEND_REQUEST.toString())) {
			result = VcpController.VcpClosingReason.LOCAL_SUSPEND_REQUEST;
		} else if (reason.equals("received FIN")) {
            result = VcpController.VcpClosingReason.REMOTE_REQUEST;
        } else if (reason.equals("receive acknowledge timeout")) {
            result = VcpController.VcpClosingReason.COMMUNICATION_TIMEOUT;
        } else if (reason.equals("transport timeout")) {
            result = VcpController.VcpClosingReason.TRANSPORT_TIMEOUT;
        } else if (reason.equals(VcpController.VcpClosingReason.ERROR.toString())) {
        	result = VcpController.VcpClosingReason.ERROR;
		} else {
            throw new RuntimeException("Unsupported connection closing reason: " + reason);
        }

        return result;
    }

    
    //*****************
    // MESSAGING 
    //*****************
    
    /**
     * The final step in the messaging process: writes the message via the {@link VcpTransceiver} and records it as
     * sent.
     */
    private void send(VcpMessage message) {
        try {
            log.fine("Sending message: " + message);
            this.transceiver.write(message);
            // Recorded as sent only after write returns. A write IOException skips this and is
            // rethrown unchecked.
            this.state.sent(message);
        } catch(IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The first step in the received message processing. This method passes the message to the {@link #state} object,
     * which handles IO timeouts and received/sent sequencing. Then every message that can be pulled out of the 
     * receive sequence queue is processed (using the VCP Finite State Machine).
     */
    private void receive(VcpMessage message) {
        log.fine("Received message: " + message);

        // The state buffers messages by sequence number, so the loop below may process none, one
        // or several messages. It runs under the state machine's lock, which every send holds, so
        // a send never sees the sequence numbers half updated and an ACK never overtakes the
        // recording of the message it acknowledges.
        synchronized (this.fsm) {
            // A closed connection has recycled its unacknowledged messages, so an ACK must not
            // recycle them again; it takes in nothing more.
            if (this.getState().equals(State.CLOSED)) {
                return;
            }
            this.state.received(message);

            // Process messages in the order of their sequence numbers
            for(VcpMessage nextMessageToProcess = this.state.getNextReceivedMessage(); nextMessageToProcess != null; 
                    nextMessageToProcess = this.state.getNextReceivedMessage()) {

                // Stops when the next expected sequence number has not arrived yet.
                this.routeIncomingMessage(nextMessageToProcess);
            }
        }
    }

    /**
     * A "handler" step in the message receipt process. Informs the {@link VcpConnectionContext} that a new incoming
     * message is ready for processing.
     * 
     * @param message
     *            The VCP message
     */
    private void routeIncomingMessage(VcpMessage message) {
        log.fine("routing " + message.getClass().getName());

        if(message instanceof Syn) {
        	this.fsm.ProcessSyn((Syn) message);
        } else if(message instanceof Ack) {
        	this.fsm.ProcessAck((Ack) message);
        } else if(message instanceof Psh) {
        	this.fsm.ProcessPsh((Psh) message);
        } else if(message instanceof Fin) {
        	this.fsm.ProcessFin((Fin) message);
        } else {
        	// Any other message type is handed to the state machine as unexpected.
        	this.fsm.ProcessUnexpectedMessage(message);
        }
    }


    /**
     * Sends a SYN request over VCP at the connection setup state
     */
    void sendSynRequest() {
        log.fine("Sending SYN request");
        this.send(this.state.borrowSynRequest());
    }

    void receiveSynResponse(Syn message) {
        this.state.receiveSynResponseFromServer(message);
        // Read before recycle, because recycling may reuse the message.
        this.id = message.getConnectionId();
        message.recycle();
    }

    /**
     * Sends a SYN response over VCP at the connection setup state
     */
    void sendSynResponse(Syn requestMessage) {
        log.fine("Sending SYN response");
        this.send(this.state.borrowSynResponse(requestMessage));
        // Read before the request is recycled below.
        this.id = requestMessage.getSenderConnectionId();
        requestMessage.recycle();
    }

	/**
	 * Nothing in the ACK is read here, so it is recycled at once.
	 */
	void receiveAck(Ack message) {
		// Recycle as soon as possible
        message.recycle();
	}

    /**
     * Sends an ACK message
     */
    void sendAck() {
        log.fine("Sending ACK");
        this.send(this.state.borrowAck());
    }

    void receiveFin(Fin message) {
        log.info("Received FIN");
        // Recycle as soon as possible
        message.recycle();
    }

    void sendFin() {
        log.fine("Sending FIN");
        this.send(this.state.borrowFin());
    }

    void receivePsh(Psh message) {
        log.fine("Received PSH");
        byte[] data = message.getData();
        // Decompression failures become RuntimeExceptions, which handleMessage turns into a close
        // with reason ERROR.
        if(message.isMessageCompressionEnabled()) {
            try {
                data = ZLibUtil.deCompress(message.getData());
                log.fine("Received PSH data decompressed from " + message.getData().length + " bytes " + "to " + data.length + " bytes");
            } catch (DataFormatException e) {
                throw new RuntimeException(e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }            
        }
        // Put the data to be processed in the incomingDataQueue
        this.incomingDataQueue.add(data);
        // Recycled only after the payload has been taken out of it.
        message.recycle();
    }

    void sendPsh(byte[] data) {
        // Borrow a PSH and send the data, compressed if both sides support it
        log.fine("VCP State compression capabilities : " +
                "Local : " + state.isLocalVcpCompression() +
                " Remote : " + state.isRemoteVcpCompression());
        // Compresses only when both sides support it and the payload is over 40 bytes. A 40-byte
        // payload is sent uncompressed.
        boolean compressData = state.shouldCompressData() && data.length > VcpMessage.COMPRESS_MIN_SIZE_BYTES; 
        if (compressData) {
            try {
                data = ZLibUtil.compress(data);
            } catch(IOException e) {
                log.info("Error compressing PSH data : " + e.getMessage());
                // data still holds the original bytes because compress threw before the
                // assignment, so the payload goes out uncompressed.
                compressData = false;
            }
        }

        log.fine("Sending PSH");
        // The flag tells the peer whether to decompress the payload.
        this.send(this.state.borrowPsh(data, compressData));
    }

    public byte[] getPoisonPill() {
        // Returns a new array on each call, encoded with the platform default charset.
        return POISON_PILL.getBytes();
    }

    /** Logs and recycles a message that was not expected in the current state.
     * 
     * @param message
     *            The message
     * @param currentState
     *            The current state that received a message it wasn't expecting
     */
    void receiveUnexpectedMessage(VcpMessage message, String currentState) {
        log.warning("Received unexpected message in the '" + currentState + "' state: " + message);
        // Recycled so that the dropped message is still returned.
        message.recycle();
    }

    
    //*******************************
    // CALLBACK CLASSES 
    //*******************************
    
    /** A thread that passes received payloads to the controller, so the callback does not block the receiving thread.
     */
    private class VcpControllerNotificationThread extends SytetixThread {
        private final byte[] poisonPill = VcpConnection.this.getPoisonPill();

        public VcpControllerNotificationThread() {
            super.start();
        }

        @Override
        public void stopRunning() {
            // Add poison to the queue; the thread stops when it takes it.
            VcpConnection.this.incomingDataQueue.add(poisonPill);
        }

        @Override
        public void loop() {
            try {
                // Blocks until data is available on the incomingDataQueue
                byte[] result = VcpConnection.this.incomingDataQueue.take();

                // The poison pill must not reach the controller
                if(result == poisonPill) {
                    super.stopRunning();
                } else {
                    // Controller callbacks for payloads run only on this thread, never on the
                    // receiving thread.
                    VcpConnection.this.controller.messageReceived(result);
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private class VcpMessageHandlerImpl implements VcpTransceiver.VcpMessageHandler {

        @Override
        public void handleMessage(VcpMessage vcpMessage) {
            try {
                // Exceptions from sequencing or the state machine close the connection instead of
                // reaching the transceiver.
                receive(vcpMessage);
            } catch(Exception e) {
                // Catch exceptions from the message handling code and close the connection on error
                handleError("Error while processing incoming message: " + vcpMessage, e);
            }
        }

        @Override
        public void handleError(String diagnosticMessage, Throwable cause) {
            log.severe(diagnosticMessage);
            // Does nothing more than log if the connection is already CLOSED.
            closeConnection(cause);
        }
    }
}
