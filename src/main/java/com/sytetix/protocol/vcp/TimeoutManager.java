package com.sytetix.protocol.vcp;

import com.sytetix.protocol.vcp.messaging.Ack;
import com.sytetix.protocol.vcp.messaging.Psh;
import com.sytetix.protocol.vcp.messaging.TimeoutHandler;
import com.sytetix.protocol.vcp.messaging.TimeoutTask;
import com.sytetix.protocol.vcp.messaging.VcpMessage;

import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import statemap.StateUndefinedException;

/**
 * Manager of response timeout futures for the VCP.
 * <p>
 * Futures are used so that a pending timeout can be cancelled once a valid response comes in.
 * <p>
 * This timeout design works as follows:
 * <ul>
 * <li>Schedule a new future whenever a non-ACK message is sent.
 * <li>Cancel the future once the response has been received.
 * <li>If the task runs, no response was received in time and the timeout handler is called.
 * </ul>
 */
public class TimeoutManager implements TimeoutHandler {
    /** Default send timeout in milliseconds. */
    public static final long SEND_TIMEOUT_DEFAULT_MILLIS = 3 * 1000;

    /** Default receive timeout in milliseconds. */
    public static final long RECEIVE_TIMEOUT_DEFAULT_MILLIS = 6 * 1000;

    /** The maximum Send Acknowledgement counter. */
    public static final int MAX_SEND_COUNTER = (1 << 3); // 2 ^ 3 == 8

    /** The maximum Receive Acknowledgement counter. */
    public static final int MAX_RECEIVE_COUNTER = (1 << 7) - 1; // 2 ^ 7 - 1 == 127

    /** The amount of time in milliseconds to wait for a response. */
    public static final long TRANSPORT_TIMEOUT_DEFAULT_MILLIS = 3 * 1000;

    /** The core pool size of the timer executor. */
    public static final int EXECUTOR_CORE_THREAD_POOL_SIZE = 1;

    private static Logger log = Logger.getLogger(TimeoutManager.class.getName());

    /**
     * These defaults are overwritten in the constructor by setReceiveAndSendTimeoutMillis.
     */
    private long receiveTimeoutMillis = RECEIVE_TIMEOUT_DEFAULT_MILLIS;
    private long sendTimeoutMillis = SEND_TIMEOUT_DEFAULT_MILLIS;

    private VcpConnectionContext fsm;

    private TimeoutTask sendTimeoutTask;
    private TimeoutTask transportTimeoutTask;

    /**
     * Counts PSH messages received since this side last sent anything; sent() resets it to 0.
     */
    private int sendCounter;

    /**
     * Incremented for each PSH sent and overwritten with the peer's ack number by ackedByPeer.
     */
    private int receiveCounter;

    private ScheduledThreadPoolExecutor timer;

    /**
     * Null means the send timer is not running; setSendTimer and cancelSendTimer keep this rule.
     */
    private ScheduledFuture<?> sendFuture;

    private ScheduledFuture<?> transportFuture;

    public TimeoutManager(VcpConnectionContext fsm, long timeoutMillis) {
        this.fsm = fsm;

        // Example: 6000 ms gives a 6000 ms receive timeout and a 3000 ms send timeout.
        this.setReceiveAndSendTimeoutMillis(timeoutMillis);

        this.sendCounter = 0;
        this.receiveCounter = 0;
        // One core thread, so timeout callbacks run one at a time and a slow handler delays the
        // next.
        this.timer = new ScheduledThreadPoolExecutor(EXECUTOR_CORE_THREAD_POOL_SIZE);
        this.sendTimeoutTask = new TimeoutTask(this);
        this.transportTimeoutTask = new TimeoutTask(this, TimeoutTask.TimeoutType.TRANSPORT, 0);
    }

    /**
     * Callback used to manage response timers when a message was received.
     *
     * @param message
     *            The VCP message that was received
     */
    public void received(VcpMessage message) {
        if (message instanceof Psh) {
            // More than 8 PSH received in a row without any local send triggers SendAckTimeout.
            this.incrementSendCounter();
        }

        if (!(message instanceof Ack)) {
            // A non-ACK needs a response. If nothing is sent within sendTimeoutMillis, the FSM
            // gets SendAckTimeout.
            this.setSendTimer();
        }
    }

    /**
     * Callback to notify us that the peer acknowledged VCP messages up to the given {@code ackNumber}.
     *
     * @param ackNumber
     *            The local send sequence number that the peer has currently acknowledged
     */
    public void ackedByPeer(int ackNumber) {
        this.receiveCounter = ackNumber;
    }

    /**
     * Callback used to manage response timers when a message was sent. Schedules a receive timeout for every
     * message that is not an ACK.
     *
     * @param message
     *            The message that was sent
     */
    public <T extends VcpMessage> void sent(T message) {
        this.sendCounter = 0; // reset peer Send counter on Send and stop the timer
        // Any outgoing message counts as the response, so the pending send deadline no longer
        // applies.
        this.cancelSendTimer();

        if (message instanceof Psh) {
            this.incrementReceiveCounter();
        }

        if (!(message instanceof Ack)) {
            // Set before scheduling so that a fired task can report back through receiveTimedOut.
            message.setTimeoutHandler(this);

			try {
				ScheduledFuture<?> future = this.timer.schedule(message.getTimeoutTask(),
						this.receiveTimeoutMillis,
						TimeUnit.MILLISECONDS);

				log.fine("Set a receive timeout for: " + message);
				// Kept on the message so the pending timeout can be cancelled when the response
				// arrives.
				message.setFuture(future);
			} catch (RejectedExecutionException e) {
				// The timer no longer accepts tasks, so close the connection
		        try {
		            log.fine("Closing VCP FSM: failed to schedule timeout for " + message);
		            // Scheduling is rejected once close() has shut the timer down, so a send after
		            // close ends the FSM with ERROR.
		            fsm.Close(VcpController.VcpClosingReason.ERROR.toString());
		        } catch (StateUndefinedException ex) {
		        	log.fine("Tried to close a VCP FSM that was already closed");
		        }
			}
        }
    }

    /** Increment the Receive Number (mistakenly called Receive Counter) */
    private void incrementReceiveCounter() {
        this.receiveCounter++;

        // The 128th unacknowledged PSH triggers ReceiveAckTimeout, and so does every later
        // increment until ackedByPeer lowers the counter.
        if (this.receiveCounter > MAX_RECEIVE_COUNTER) {
            log.warning("Receive counter exceeded maximum of " + MAX_RECEIVE_COUNTER);
            this.fsm.ReceiveAckTimeout();
        }
    }

    /** Increment the Send Counter */
    private void incrementSendCounter() {
        this.sendCounter++;

        // Triggers on the ninth received PSH without a local send in between.
        if (this.sendCounter > MAX_SEND_COUNTER) {
            log.warning("Send Counter exceeded maximum of " + MAX_SEND_COUNTER);
            this.fsm.SendAckTimeout();
        }
    }

    /**
     * Starts the send timer unless it is already running
     */
    void setSendTimer() {
        // A running timer is not restarted, so the deadline counts from the first unanswered
        // message.
        if (this.sendFuture == null) {
            this.sendFuture =
                    this.timer.schedule(this.sendTimeoutTask, this.sendTimeoutMillis, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Cancels the send timer if it is running
     */
    void cancelSendTimer() {
        if (this.sendFuture != null) {
            // cancel(false) does not interrupt a timeout that is already running; such a timeout
            // still reaches the FSM.
            this.sendFuture.cancel(false);
            // Cleared so that the next setSendTimer schedules a fresh timer.
            this.sendFuture = null;
        }
    }

    /**
     * Starts the transport timer.
     */
    void startTransportTimer() {
        this.transportFuture =
                this.timer.schedule(this.transportTimeoutTask, TRANSPORT_TIMEOUT_DEFAULT_MILLIS, TimeUnit.MILLISECONDS);
    }

    /**
     * Cancels the transport timer.
     */
    void cancelTransportTimer() {
        this.transportFuture.cancel(false);
    }

    /**
     * Stop all the timers and ensure that the threads get cleaned up. This method assumes that all the messages in the
     * given list should be recycled, too.
     *
     * @param messages
     *            The list of Message objects to be destroyed
     */
    void close(List<VcpMessage> messages) {
        // shutdown() rejects new tasks. Under the executor's default policy, delayed timeouts that
        // are already scheduled still run.
        this.timer.shutdown();

        // Recycle all the messages
        for (VcpMessage message : messages) {
            // Null entries in the list are skipped.
            if (message != null) {
                log.info("Recycling local seq num " + message.getSeqNumber());
                message.recycle();
            }
        }
    }

    /**
     * Callback when the send timer expires
     */
    @Override
    public void sendTimedOut() {
        log.fine("Send timed out");
        this.fsm.SendAckTimeout();
    }

    /**
     * Callback when a sent message was not acknowledged before the receive timeout
     */
    @Override
    public void receiveTimedOut(int localSeqNumber) {
        log.warning("Receive timed out on local sequence number " + localSeqNumber);
        this.fsm.ReceiveAckTimeout();
    }

    @Override
    public void transportTimedOut() {
        log.warning("Transport timed out");
        this.fsm.TransportTimeout();
    }

    /**
     * Sets the receive timeout; the send timeout is half of it.
     */
    private void setReceiveAndSendTimeoutMillis(long receiveTimeoutMillis) {
        this.receiveTimeoutMillis = receiveTimeoutMillis;
        // Integer division: 6000 gives 3000, and 5 gives 2.
        this.sendTimeoutMillis = receiveTimeoutMillis / 2;
    }
}
