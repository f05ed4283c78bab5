/*
 * Tracks the app's connection lifecycle across five states and turns server, screen, foreground
 * and timer events into ActionHandler calls. Each event method checks the current state, asks the
 * handler to start or cancel the suspension timer, suspend or resume the service connection, or
 * continue a session, and then moves state through a goTo method. Each goTo method logs the
 * transition, assigns the new state and notifies the optional StateListener synchronously. Events
 * that do not apply to the current state leave it unchanged.
 */
package com.sytetix.android.me.app;

import static com.sytetix.android.me.app.SytetixMeAppStateMachine.SytetixMeAppState.*;

import java.util.logging.Logger;

public class SytetixMeAppStateMachine {
    private static final Logger log = Logger.getLogger(SytetixMeAppStateMachine.class.getName());
    /**
     * Every instance begins here, before any event arrives.
     */
    private SytetixMeAppState state = STOPPED;
    private final ActionHandler actionHandler;
    /**
     * Optional; while it is null, transitions are only logged.
     */
    private StateListener stateListener;

    public enum SytetixMeAppState {
        STOPPED, READY, RECONNECTING, IDLE, SUSPENDED
    }

    public SytetixMeAppStateMachine(ActionHandler actionHandler) {
        this.actionHandler = actionHandler;
    }

    /**
     * Moves to READY from any state, including STOPPED. The reconnect check must run before
     * goToReady, because afterwards isReconnecting is false and continueSession would never be
     * called.
     */
    public void connectedToServer(boolean isSessionContinued) {
        if (isReconnecting() && isSessionContinued) {
            actionHandler.continueSession();
        }
        actionHandler.cancelSuspensionTimer();
        goToReady();
    }

    /**
     * From READY it moves to RECONNECTING. From IDLE it cancels the timer, suspends and moves to
     * SUSPENDED. Any other state is left unchanged.
     */
    public void disconnectedFromServer() {
        if (isReady()) {
            goToReconnecting();
        } else if (isIdle()) {
            actionHandler.cancelSuspensionTimer();
            actionHandler.suspendServiceConnection();
            goToSuspended();
        }
    }

    /**
     * The two checks are sequential, not else-if, so one call can make two transitions. With READY
     * and powerSaveMode true, the first block moves to IDLE without a timer, then the second sees
     * IDLE and moves straight on to SUSPENDED, notifying the listener twice.
     */
    public void screenTurnedOff(boolean powerSaveMode) {
        log.info("Screen off and power saving mode " + powerSaveMode);

        if (isReady()) {
            goToIdle();
            if (!powerSaveMode) {
                actionHandler.startSuspensionTimer();
            }
        }

        // Because && binds tighter than ||, this reads (IDLE and power save) or RECONNECTING. A
        // RECONNECTING machine is suspended whatever powerSaveMode is.
        if (isIdle() && powerSaveMode || isReconnecting()) {
            actionHandler.cancelSuspensionTimer();
            goToSuspended();
            actionHandler.suspendServiceConnection();
        }
    }

    /**
     * From IDLE it cancels the timer and returns to READY. From SUSPENDED it resumes the
     * connection and waits in RECONNECTING, not READY, until connectedToServer arrives.
     */
    public void screenTurnedOn() {
        if (isIdle()) {
            actionHandler.cancelSuspensionTimer();
            goToReady();
        } else if (isSuspended()) {
            actionHandler.resumeServiceConnection();
            goToReconnecting();
        }
    }

    /**
     * Same transitions as screenTurnedOn, checked in the opposite order.
     */
    public void activityForegrounded() {
        if (isSuspended()) {
            actionHandler.resumeServiceConnection();
            goToReconnecting();
        } else if (isIdle()) {
            actionHandler.cancelSuspensionTimer();
            goToReady();
        }
    }

    /**
     * From READY it starts the timer and moves to IDLE. From RECONNECTING it suspends at once.
     * Other states are unchanged.
     */
    public void activityBackgrounded() {
        if (isReady()) {
            actionHandler.startSuspensionTimer();
            goToIdle();
        } else if (isReconnecting()) {
            actionHandler.suspendServiceConnection();
            goToSuspended();
        }
    }

    /**
     * Has no state check: in any state it suspends the connection and sets SUSPENDED.
     */
    public void suspensionTimerExpired() {
        log.info("Suspend background timer expired");
        actionHandler.suspendServiceConnection();
        goToSuspended();
    }

    private void goToReady() {
        logTransition("READY");
        state = READY;
        notifyStateListener();
    }

    private void goToReconnecting() {
        logTransition("RECONNECTING");
        state = RECONNECTING;
        notifyStateListener();
    }

    private void goToIdle() {
        logTransition("IDLE");
        state = IDLE;
        notifyStateListener();
    }

    private void goToSuspended() {
        logTransition("SUSPENDED");
        state = SUSPENDED;
        notifyStateListener();
    }

    private void goToStopped() {
        logTransition("STOPPED");
        state = STOPPED;
        notifyStateListener();
    }

    /**
     * Must run before the assignment, since it reads the still-current state; logging afterwards
     * would print the same state on both sides.
     */
    private void logTransition(String newState) {
        log.info("Sytetix Me App State transition request : " + state.toString() + " -> " + newState);
    }

    /**
     * The listener runs after the assignment, so getCurrentState inside onStateChange already
     * returns the new state.
     */
    private void notifyStateListener() {
        if (stateListener != null) {
            stateListener.onStateChange(state);
        }
    }

    public boolean isReady() {
        return state.equals(READY);
    }

    public boolean isReconnecting() {
        return state.equals(RECONNECTING);
    }

    public boolean isIdle() {
        return state.equals(IDLE);
    }

    public boolean isSuspended() {
        return state.equals(SUSPENDED);
    }

    public boolean isStopped() {
        return state.equals(STOPPED);
    }

    public SytetixMeAppState getCurrentState() {
        return state;
    }

    /**
     * True only for IDLE or SUSPENDED, although connectedToServer moves any state to READY.
     */
    public boolean canGoToReady() {
        return isIdle() || isSuspended();
    }

    /**
     * Holds a single listener; a new call replaces the previous one, and null stops notifications.
     */
    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * Receives each new state right after it is assigned.
     */
    public interface StateListener {
        void onStateChange(SytetixMeAppState newState);
    }

    /**
     * Side effects the machine requests. They run on the caller's thread inside the event methods,
     * some before and some after the state change, depending on the method.
     */
    public interface ActionHandler {
        void resetServerConnection();

        void suspendServiceConnection();

        void resumeServiceConnection();

        void continueSession();

        void startSuspensionTimer();

        void cancelSuspensionTimer();
    }
}
