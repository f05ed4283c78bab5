/*
 * Tracks a call's media status through a fixed table of allowed transitions and reports each
 * accepted change to a handler. Each public input method passes an input to processInput, which
 * looks up the next state for the current state and input. If a next state is found, moveToState
 * stores it and calls the matching handler callback; otherwise nothing changes and false is
 * returned. The machine starts in IN_PROGRESS, and no transition leads back to it.
 */
package com.sytetix.android.lib.voice;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class MediaStatusStateMachine {

    private static final Logger log = Logger.getLogger(MediaStatusStateMachine.class.getName());

    /**
     * IN_PROGRESS is only the starting state; no entry in the table moves into it, so moveToState
     * needs no case for it.
     */
    private enum MediaState {
        IN_PROGRESS,
        ACTIVE,
        REQUESTING_HOLD,
        ON_HOLD,
        REQUESTING_RESUME,
    }

    private enum MediaInput {
        MEDIA_RESUMED,
        HOLD_REQUESTED,
        HOLD_RECEIVED,
        RESUME_REQUESTED,
        ERROR,
    }

    /**
     * Keyed by current state, then input; an absent pair means the input is rejected in that
     * state. Every state has an inner map, so the outer lookup in processInput never yields null.
     */
    private static final Map<MediaState, Map<MediaInput, MediaState>> validTransactions;

    static {
        Map<MediaState, Map<MediaInput, MediaState>> transactions = new HashMap<>();

        Map<MediaInput, MediaState> inProgress = new HashMap<>();
        inProgress.put(MediaInput.MEDIA_RESUMED, MediaState.ACTIVE);
        transactions.put(MediaState.IN_PROGRESS, inProgress);

        Map<MediaInput, MediaState> active = new HashMap<>();
        active.put(MediaInput.HOLD_REQUESTED, MediaState.REQUESTING_HOLD);
        // A hold received while ACTIVE goes straight to ON_HOLD without passing through
        // REQUESTING_HOLD.
        active.put(MediaInput.HOLD_RECEIVED, MediaState.ON_HOLD);
        transactions.put(MediaState.ACTIVE, active);

        Map<MediaInput, MediaState> requestingHold = new HashMap<>();
        requestingHold.put(MediaInput.HOLD_RECEIVED, MediaState.ON_HOLD);
        // ERROR undoes a pending request by returning to the state before it: REQUESTING_HOLD goes
        // back to ACTIVE, and REQUESTING_RESUME goes back to ON_HOLD. In the other states ERROR is
        // ignored.
        requestingHold.put(MediaInput.ERROR, MediaState.ACTIVE);
        transactions.put(MediaState.REQUESTING_HOLD, requestingHold);

        Map<MediaInput, MediaState> onHold = new HashMap<>();
        onHold.put(MediaInput.RESUME_REQUESTED, MediaState.REQUESTING_RESUME);
        onHold.put(MediaInput.MEDIA_RESUMED, MediaState.ACTIVE);
        transactions.put(MediaState.ON_HOLD, onHold);

        Map<MediaInput, MediaState> requestingResume = new HashMap<>();
        requestingResume.put(MediaInput.MEDIA_RESUMED, MediaState.ACTIVE);
        requestingResume.put(MediaInput.ERROR, MediaState.ON_HOLD);
        transactions.put(MediaState.REQUESTING_RESUME, requestingResume);

        validTransactions = Collections.unmodifiableMap(transactions);
    }

    /**
     * Because this starts as IN_PROGRESS, the first accepted MEDIA_RESUMED reports
     * mediaActive(true).
     */
    private MediaState state = MediaState.IN_PROGRESS;

    public interface MediaStatusStateHandler {
        void mediaActive(boolean isFirstPacket);
        void requestingHold();
        void onHold();
        void requestingResume();
    }

    private MediaStatusStateHandler mediaStatusStateHandler;

    public MediaStatusStateMachine(MediaStatusStateHandler mediaStatusStateHandler) {
        this.mediaStatusStateHandler = mediaStatusStateHandler;
    }

    private void moveToState(MediaState newState) {

        log.info("Transitioning media status from: " + state.toString() + " -> " + newState.toString());

        // The state is set before the callback so handler code that queries isMediaActive and
        // similar methods sees the new state. The old state decides the flag: IN_PROGRESS to
        // ACTIVE passes true, while ON_HOLD or REQUESTING_RESUME to ACTIVE passes false.
        final MediaState oldState = state;
        state = newState;

        switch (state) {
            case ACTIVE:
                mediaStatusStateHandler.mediaActive(oldState.equals(MediaState.IN_PROGRESS));
                break;
            case REQUESTING_HOLD:
                mediaStatusStateHandler.requestingHold();
                break;
            case ON_HOLD:
                mediaStatusStateHandler.onHold();
                break;
            case REQUESTING_RESUME:
                mediaStatusStateHandler.requestingResume();
                break;
        }
    }

    /**
     * Example: in ON_HOLD, HOLD_REQUESTED has no entry, so this returns false with no log line and
     * no callback.
     */
    private boolean processInput(MediaInput input) {
        boolean success = false;
        MediaState newState = validTransactions.get(state).get(input);
        if (newState != null) {
            success = true;
            moveToState(newState);
        }
        return success;
    }

    /**
     * Accepted only from ACTIVE; returns false in every other state.
     */
    public boolean requestingHold() {
        return processInput(MediaInput.HOLD_REQUESTED);
    }

    public boolean holdReceived() {
        return processInput(MediaInput.HOLD_RECEIVED);
    }

    public boolean requestingResume() {
        return processInput(MediaInput.RESUME_REQUESTED);
    }

    public boolean mediaResumed() {
        return processInput(MediaInput.MEDIA_RESUMED);
    }

    /**
     * The result is discarded, so callers cannot tell whether the ERROR changed the state.
     */
    public void error() {
        processInput(MediaInput.ERROR);
    }

    public MediaState getState() {
        return state;
    }

    public boolean isMediaInProgress() {
        return state.equals(MediaState.IN_PROGRESS);
    }

    public boolean isMediaActive() {
        return state.equals(MediaState.ACTIVE);
    }

    public boolean isRequestingHold() {
        return state.equals(MediaState.REQUESTING_HOLD);
    }

    public boolean isOnHold() {
        return state.equals(MediaState.ON_HOLD);
    }

    public boolean isRequestingResume() {
        return state.equals(MediaState.REQUESTING_RESUME);
    }

}
