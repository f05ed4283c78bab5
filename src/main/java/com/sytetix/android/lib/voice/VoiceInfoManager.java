package com.sytetix.android.lib.voice;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.lib.storage.voice.BPartyInfo;
import com.sytetix.android.lib.storage.voice.CallInfo;
import com.sytetix.android.lib.storage.voice.CallStorage;
import com.sytetix.android.lib.storage.voice.OngoingCallInfo;
import com.sytetix.android.voice.network.AbstractNetwork;
import com.sytetix.protocol.util.DateUtil;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.message.CallNotification;
import com.sytetix.sip.SIPCallId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

/**
 * This class handles the information for all calls
 *
 */
public class VoiceInfoManager implements OngoingCallInfo.OngoingCallInfoListener {

    /**
     * Delay before the audio mode goes back to MODE_NORMAL after the last call ends.
     */
    private static final int PJSIP_STREAM_DESTRUCTION_DELAY_MILLIS = 350;
    /**
     * Caps both established calls and incoming calls being processed.
     */
    private static int MAX_CALLS = 2;
    private static VoiceInfoManager mMngr = null;
    private final Logger log = Logger.getLogger(VoiceInfoManager.class.getName());
    /**
     * Ongoing calls.
     */
    private final Map<SIPCallId, OngoingCallInfo> mOngoingCalls = Collections
            .synchronizedMap(new HashMap<SIPCallId, OngoingCallInfo>());
    /**
     * Listeners notified of call events
     */
    private final List<VoiceInfoListener> mListeners = Collections.synchronizedList(new ArrayList<VoiceInfoListener>());
    private CallNotification mCurrentCallNotif;
    /**
     * CallId of the call that is transferred
     */
    private SIPCallId mTransferredCall = null;
    private TransferType mTransferType = null;
    private String mTransferredParty = null;
    /**
     * Updated in callFinished while the mOngoingCalls lock is held.
     */
    AtomicReference<String> backgroundedCallId = new AtomicReference<String>();

    /**
     * Set by establishingCall and callEstablished, and set to 0 when a call finishes or media
     * becomes active.
     */
    private long callMetricsStartTime;
    /**
     * Map containing calls that are not yet active.
     */
    private final Map<String, BPartyInfo> mOngoingIncomingCalls = Collections
            .synchronizedMap(new HashMap<String, BPartyInfo>());
    /**
     * Incoming calls already stored locally, waiting to be established
     */
    private final Map<String, OngoingCallInfo> mTmpAcceptedCalls = Collections
            .synchronizedMap(new HashMap<String, OngoingCallInfo>());
    /**
     * Missed calls that haven't been checked
     */
    private final Map<BPartyInfo, Integer> mUncheckedMissedCalls = Collections
            .synchronizedMap(new HashMap<BPartyInfo, Integer>());
    private SIPCallId outgoingUnestablishedCallId;
    /**
     * Guarded by this object's monitor. It is true while a delayed reset to normal mode is
     * scheduled.
     */
    private boolean resetAudioModePending = false;
    private boolean userStartedOutgoingCall = false;
    /**
     * Handler() with no Looper argument binds to the Looper of the thread that builds this
     * instance, so the first getInstance() call must come from a thread that has a Looper. The
     * timeout runnable then runs on that thread.
     */
    private final Handler callEstablishmentTimeoutHandler = new Handler();
    private Runnable callEstablishmentTimeoutRunnable;
    private AbstractNetwork abstractNetwork = AbstractNetwork.createNetworkForDevice();
    /**
     * A single worker thread, so audio mode changes run one at a time in the order they become
     * due. A voice-mode task with zero delay can run before a reset scheduled earlier with a
     * delay.
     */
    private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);

    private VoiceInfoManager() {
    }

    /**
     * Created lazily on first use, and again after dispose().
     */
    public static VoiceInfoManager getInstance() {
        if (mMngr == null) {
            mMngr = new VoiceInfoManager();
        }
        return mMngr;
    }

    /**
     * Set party info (display name, objId) of an ongoing call.
     *
     * @param sessionID Session ID of the call.
     * @param party     POJO containing all relevant info related to the caller node.
     */
    public void setPartyInfo(@NonNull SIPCallId sessionID, @NonNull DirectoryNode party) {
        // Does nothing when the session is unknown or has no B party.
        OngoingCallInfo call = mOngoingCalls.get(sessionID);
        if (call != null && call.getBParty() != null) {
            call.getBParty().setDisplayName(party.getDisplayName());
            if (call.getBParty().getUserData() != null) {
                call.getBParty().getUserData().setObjId(party.getObjId());
                call.getBParty().getUserData().setDisplayName(party.getDisplayName());
            }
        }
    }

    /**
     * Called when a call is established
     *
     * @param party User of the other party
     */
    public void callEstablished(Context context, User party, SIPCallId sessionId,
                                String callUUID) {
        callEstablished(context, new BPartyInfo(party), sessionId, callUUID);
    }

    /**
     * Call established, extract info and create a CallInfo object that will be
     * associated to the call
     *
     * @param party Info of the other party
     */
    public void callEstablished(Context context, BPartyInfo party, SIPCallId sessionId,
                                String callUUID) {
        // The call counts as outgoing if the user started one or the session matches the pending
        // outgoing id. Either way the pending state and its timeout are cleared. Otherwise the log
        // measures from the callMetricsStartTime set by establishingCall.
        if (userStartedOutgoingCall || (outgoingUnestablishedCallId != null &&
                                        sessionId.equals(outgoingUnestablishedCallId))) {
            outgoingCallReset();
        }
        else {
            // Incoming call, so userStartedOutgoingCall is false and outgoingUnestablishedCallId should be null
            long timeTillStartMediaMillis = System.currentTimeMillis() - callMetricsStartTime;
            log.info("Call metrics: Incoming call established in " + timeTillStartMediaMillis + " msecs");
        }

        // Restarts the clock so onMediaActive measures media start from establishment.
        callMetricsStartTime = System.currentTimeMillis();

        // Create Call Info object
        synchronized (mOngoingCalls) {
            // An incoming call stored by incomingCallFinished is found here by its UUID and gets
            // its real session id. Removing it means the entry is used at most once. With no
            // stored entry, the call is recorded as OUTGOING_CALL.
            OngoingCallInfo ongoingCall = mTmpAcceptedCalls.remove(callUUID);
            if (ongoingCall == null) {
                ongoingCall = new OngoingCallInfo(new BPartyInfo(party), sessionId, VoiceInfoManager.this);
                ongoingCall.setCallUUID(callUUID);
                ongoingCall.setStarted(DateUtil.getNtpAdjustedNow());
                ongoingCall.setType(CallInfo.CallType.OUTGOING_CALL);
            }
            else {
                ongoingCall.setCallId(sessionId);
            }
            mOngoingCalls.put(sessionId, ongoingCall);
        }
        // Runs after the call is in mOngoingCalls, so a concurrent resetAudioModeIfNecessary sees
        // callOngoing() as true. It also clears any pending reset.
        setAudioModeToVoice(context, null);

        synchronized (mListeners) {
            for (VoiceInfoListener listener : mListeners) {
                listener.onCallEstablished(sessionId.getId());
            }
        }
    }


    /**
     * updating the call info object to finished calls and saving the object to
     * persistent memory as well
     */
    public void callFinished(Context context, SIPCallId sessionId) {
        callMetricsStartTime = 0;
        // Identifying and finishing ongoing call
        synchronized (mOngoingCalls) {
            // Only a known session is stamped finished and stored. For an unknown session,
            // listeners are still notified and the audio reset is still attempted.
            OngoingCallInfo call = mOngoingCalls.remove(sessionId);
            if (call != null) {
                call.setFinished(DateUtil.getNtpAdjustedNow());

                CallStorage.getInstance().addCallLocally(call);
            }
            // If the backgrounded call ended while other calls remain, the id moves to whichever
            // remaining call HashMap iteration yields first. If none remain, the old id is left as
            // is.
            String backgroundCallId = backgroundedCallId.get();
            if (backgroundCallId != null &&
                backgroundCallId.equals(sessionId.getId()) &&
                mOngoingCalls.size() > 0) {
                backgroundedCallId.set(mOngoingCalls.keySet().iterator().next().getId());
            }
        }


        if (userStartedOutgoingCall || (outgoingUnestablishedCallId != null &&
                                        sessionId.equals(outgoingUnestablishedCallId))) {
            outgoingCallReset();
        }
        synchronized (mListeners) {
            for (VoiceInfoListener listener : mListeners) {
                listener.onCallFinished(sessionId.getId());
            }
        }

        // Done last, after removal, so callOngoing() no longer counts the finished call.
        resetAudioModeIfNecessary(context);
    }

    public void outgoingCallStarted(SIPCallId sessionId) {
        log.info("Outgoing call started");
        outgoingUnestablishedCallId = sessionId;
        // Clears the user flag, since the call is tracked by its session id from now on.
        initiatingOutgoingCall(false);
        callEstablishmentTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (mListeners) {
                    for (VoiceInfoListener listener : mListeners) {
                        listener.outgoingCallTimedOut(outgoingUnestablishedCallId);
                    }
                }
            }
        };
        log.fine("Start outgoing call establishment timeout timer");
        // The preference is in seconds. For example, 30 gives 30000 ms. The runnable reads
        // outgoingUnestablishedCallId when it fires, not when it is posted.
        callEstablishmentTimeoutHandler.postDelayed(callEstablishmentTimeoutRunnable,
                SytetixSharedPreferences.getInstance().getVoiceCallEstablishmentTimeoutSec() * 1000);
    }

    public void errorEstablishingCall(Context context, SIPCallId sessionId, BPartyInfo bParty) {
        Date now = DateUtil.getNtpAdjustedNow();
        outgoingCallReset();
        CallInfo callInfo = new CallInfo(bParty, now, now, CallInfo.CallType.ERROR_CALL,
                -1, sessionId.getUuid());
        // The same call UUID is stored at most once, so repeated errors for one call do not
        // duplicate the entry.
        if (!CallStorage.getInstance().containsLocalCall(callInfo.getCallUUID())) {
            CallStorage.getInstance().addCallLocally(callInfo);
        }
        synchronized (mListeners) {
            for (VoiceInfoListener listener : mListeners) {
                listener.onCallFinished(sessionId.getId());
            }
        }
        resetAudioModeIfNecessary(context);
    }

    public void outgoingCallCancelled(Context context, User bParty, String callUuid) {
        Date now = DateUtil.getNtpAdjustedNow();
        outgoingCallReset();
        // With a null party nothing is stored and the audio mode is not reset here.
        if (bParty != null) {
            CallInfo callInfo = new CallInfo(new BPartyInfo(bParty), now, now,
                    CallInfo.CallType.OUTGOING_CALL, -1, callUuid);
            CallStorage.getInstance().addCallLocally(callInfo);
            resetAudioModeIfNecessary(context);
        }
    }

    private void outgoingCallReset() {
        log.info("Outgoing call reset");
        initiatingOutgoingCall(false);
        // The user flag is always cleared, but the timer is removed only while an outgoing id is
        // pending.
        if (outgoingUnestablishedCallId != null) {
            outgoingUnestablishedCallId = null;
            if (callEstablishmentTimeoutRunnable != null) {
                log.fine("Cancel outgoing call establishment timer");
                callEstablishmentTimeoutHandler.removeCallbacks(callEstablishmentTimeoutRunnable);
            }
        }
    }

    /**
     * Set the call as transferred (We will need to identify the new call derived from this one)
     *
     * @param id CallId of the call being transferred
     * @return true if the transfer was started
     */
    public boolean startCallTransfer(SIPCallId id, TransferType transferType, String partyName) {
        // Only one transfer can be in transition at a time. endCallTransfer clears it.
        if (mTransferredCall != null || mOngoingCalls.size() > MAX_CALLS) {
            return false;
        }
        else {
            //Set transitional state
            mTransferredCall = id;
            mTransferType = transferType;
            mTransferredParty = partyName;
            return true;

        }
    }

    public void endCallTransfer() {
        if (mTransferredCall != null) {
            log.info("End call transfer for " + mTransferredCall.getId());
        }
        mTransferredCall = null;
        mTransferType = null;
        mTransferredParty = null;
    }

    /**
     * Call transferred, replaces the stored call with a new one for the new party.
     *
     * @param party party info
     */
    public void callTransferred(SIPCallId sessionId, BPartyInfo party, String callUUID) {
        synchronized (mOngoingCalls) {
            // The same session id now stands for the new party. The old record is finished and
            // stored, and the new record is typed INCOMING_CALL. It takes over the old media state
            // machine, so media status carries on across the transfer. A missing session is only
            // logged.
            OngoingCallInfo oldCall = mOngoingCalls.remove(sessionId);
            if (oldCall == null) {
                log.severe("Transferred call not found");
            }
            else {
                oldCall.setFinished(DateUtil.getNtpAdjustedNow());

                CallStorage.getInstance().addCallLocally(oldCall);

                OngoingCallInfo newCall = new OngoingCallInfo(new BPartyInfo(party), sessionId, VoiceInfoManager.this);
                newCall.setCallUUID(callUUID);
                newCall.setStarted(DateUtil.getNtpAdjustedNow());
                newCall.setType(CallInfo.CallType.INCOMING_CALL);
                newCall.setMediaStatusStateMachine(oldCall.getMediaStatusStateMachine());
                mOngoingCalls.put(sessionId, newCall);
            }
        }
    }

    /**
     * @return the mTransferredCall
     */
    public SIPCallId getTransferredCall() {
        return mTransferredCall;
    }

    /**
     * @return the count of ongoing calls
     */
    public int getNumOngoingCalls() {
        return mOngoingCalls.size();
    }

    /**
     * @return true if there is an ongoing call
     */
    public boolean callOngoing() {
        return mOngoingCalls.size() >= 1;

    }

    /**
     * @return The sessionId of another ongoing call, or null if there is none
     */
    public SIPCallId getOtherOngoingCallId(SIPCallId currentCallId) {
        // With a null currentCallId, any established call is returned. Established calls are
        // returned before a pending outgoing call.
        synchronized (mOngoingCalls) {
            for (SIPCallId sessionId : mOngoingCalls.keySet()) {
                if (currentCallId == null || !sessionId.equals(currentCallId)) {
                    return sessionId;
                }
            }
        }
        if (outgoingUnestablishedCallId != null && !outgoingUnestablishedCallId.equals(currentCallId)) {
            return outgoingUnestablishedCallId;
        }
        return null;
    }

    /**
     * @return The duration of the ongoing call in milliseconds
     */
    public long getOngoingCallDuration(SIPCallId sessionId) {
        // Returns -1 when the session is not ongoing.
        OngoingCallInfo call = mOngoingCalls.get(sessionId);
        if (call != null) {
            return DateUtil.getNtpAdjustedNow().getTime() - call.getStarted().getTime();
        }
        else {
            return -1;
        }
    }

    /**
     * @return The media active timestamp of the ongoing call, or an empty string if there is no such call
     */
    public String getOngoingMediaActiveTime(SIPCallId sessionId) {
        OngoingCallInfo call = mOngoingCalls.get(sessionId);
        String value = "";
        if (call != null) {
            value = call.getMediaActiveTimestamp();
        }
        return value;
    }

    public boolean callInProgress() {
        // Unlike callOngoing(), this also counts an outgoing call that is not yet established.
        return mOngoingCalls.size() > 0 || outgoingUnestablishedCallId != null;
    }

    public boolean establishingOutgoingCall() {
        return outgoingUnestablishedCallId != null || userStartedOutgoingCall;
    }

    public boolean transferringCall() {
        return mTransferredCall != null;
    }

    public TransferType getTransferType() {
        return mTransferType;
    }

    public String getTransferredParty() {
        return mTransferredParty;
    }

    /**
     * @return true if the max number of calls is reached
     */
    public boolean maxCallsReached() {
        // For example, with MAX_CALLS at 2, two established calls give true.
        return mOngoingCalls.size() >= MAX_CALLS;
    }

    /**
     * @return the SessionId of the last ongoing call, or null if there is none
     */
    public SIPCallId getLastOngoingCall() {
        //Return null if there are no ongoing calls
        if (1 > mOngoingCalls.size()) {
            return null;
        }

        //Go through all the calls and find which one started last
        SIPCallId lastOngoingSessionId = null;
        Date lastCallDate = null;
        synchronized (mOngoingCalls) {
            for (SIPCallId sessionId : mOngoingCalls.keySet()) {
                // before() is strict, so among calls with equal start times the first one iterated is
                // kept.
                if (lastCallDate == null || lastCallDate.before(mOngoingCalls.get(sessionId).getStarted())) {
                    lastCallDate = mOngoingCalls.get(sessionId).getStarted();
                    lastOngoingSessionId = sessionId;
                }
            }
        }
        return lastOngoingSessionId;
    }

    /**
     * Reset stored info
     */
    public void cleanInfo() {
        // Clears established calls and the transferred call id only. Transfer type and party,
        // incoming calls, missed calls and outgoing state are untouched.
        synchronized (mOngoingCalls) {
            mOngoingCalls.clear();
        }
        mTransferredCall = null;
    }

    /**
     * dispose. calls cleanInfo() and sets member mMngr to null.
     */
    public void dispose() {
        cleanInfo();
        // The next getInstance() call builds a new instance.
        mMngr = null;
    }

    /**
     * Adds a new VoiceInfoListener
     *
     * @param voiceInfoListener Listener for all the events from the voice module in order to notify the UI and other
     *                          components if necessary
     */
    public void registerListener(VoiceInfoListener voiceInfoListener) {
        synchronized (mListeners) {
            mListeners.add(voiceInfoListener);
        }
    }

    /**
     * Removes a VoiceInfoListener
     *
     * @param voiceInfoListener VoiceInfoListener to be removed from the list. Note that it should be a valid instance
     *                          of VoiceInfoListener contained in the list.
     */
    public void removeListener(VoiceInfoListener voiceInfoListener) {
        synchronized (mListeners) {
            mListeners.remove(voiceInfoListener);
        }
    }

    /**
     * @param callUuid UUID of the call.
     * @param bParty   Ongoing call being rejected.
     */
    public void rejectIncomingCall(String callUuid, BPartyInfo bParty) {
        // A missed call is recorded even if the UUID was never registered. ignoreIncomingCall
        // records one only for a registered call.
        synchronized (mOngoingIncomingCalls) {
            mOngoingIncomingCalls.remove(callUuid);
        }

        handleMissedCall(callUuid, bParty);
    }

    /**
     * Registers an incoming call that is being processed, unless the max number of calls is reached.
     *
     * @param bParty        BPartyInfo data to display.
     * @param callUuid UUID of the call.
     */
    public void processingIncomingCall(BPartyInfo bParty, String callUuid) {
        synchronized (mOngoingIncomingCalls) {
            // Calls beyond MAX_CALLS are silently not registered. A later incomingCallFinished or
            // ignoreIncomingCall for that UUID then does nothing.
            if (mOngoingIncomingCalls.size() < MAX_CALLS) {
                mOngoingIncomingCalls.put(callUuid, bParty);
            }
        }
    }

    /**
     * Stores the incoming call locally and keeps it until the call is established.
     *
     * @param callUuid UUID of the call.
     */
    public void incomingCallFinished(String callUuid) {
        synchronized (mOngoingIncomingCalls) {
            BPartyInfo bParty = mOngoingIncomingCalls.remove(callUuid);
            if (bParty != null) {
                synchronized (mTmpAcceptedCalls) {
                    // The session id has no value for its first part until callEstablished assigns
                    // the real one. The record is stored locally with start and finish both set to
                    // now.
                    OngoingCallInfo ocInfo = new OngoingCallInfo(bParty, new SIPCallId(null, callUuid),
                                                                 VoiceInfoManager.this);
                    Date now = DateUtil.getNtpAdjustedNow();
                    ocInfo.setStarted(now);
                    ocInfo.setFinished(now);
                    ocInfo.setType(CallInfo.CallType.INCOMING_CALL);
                    ocInfo.setCallUUID(callUuid);
                    CallStorage.getInstance().addCallLocally(ocInfo);
                    mTmpAcceptedCalls.put(callUuid, ocInfo);
                }
            }
        }

    }

    /**
     * The read, increment and write are not atomic, so callers hold the mUncheckedMissedCalls
     * lock, as processNewMissedCalls does. Counts are grouped by BPartyInfo equality as a HashMap
     * key.
     */
    private void addMissedCallEntry(BPartyInfo bParty) {
        Integer entriesForThisBParty = mUncheckedMissedCalls.get(bParty);

        if (entriesForThisBParty == null) {
            entriesForThisBParty = 0;
        }
        mUncheckedMissedCalls.put(bParty, ++entriesForThisBParty);
    }

    /**
     * Sets a start time but no finish time. Listeners are notified after the count is updated. It
     * may be called while the mOngoingIncomingCalls lock is held.
     */
    private void handleMissedCall(String callUuid, BPartyInfo bParty) {
        CallInfo missedCallInfo = new CallInfo(bParty);
        missedCallInfo.setStarted(DateUtil.getNtpAdjustedNow());
        missedCallInfo.setType(CallInfo.CallType.MISSED_CALL);
        missedCallInfo.setCallUUID(callUuid);
        CallStorage.getInstance().addCallLocally(missedCallInfo);

        synchronized (mUncheckedMissedCalls) {
            Integer entriesForThisBParty = mUncheckedMissedCalls.get(bParty);
            if (entriesForThisBParty == null) {
                entriesForThisBParty = 0;
            }
            mUncheckedMissedCalls.put(bParty, ++entriesForThisBParty);
        }
        synchronized (mListeners) {
            for (VoiceInfoListener listener : mListeners) {
                listener.onMissedCall();
            }
        }
    }

    public void ignoreIncomingCall(String callUuid) {
        synchronized (mOngoingIncomingCalls) {
            BPartyInfo bPartyInfo = mOngoingIncomingCalls.remove(callUuid);
            if (bPartyInfo != null) {
                handleMissedCall(callUuid, bPartyInfo);
            }
        }
    }

    /**
     * Reset the missed calls
     */
    public void resetMissedCalls() {
        synchronized (mUncheckedMissedCalls) {
            mUncheckedMissedCalls.clear();
        }
        synchronized (mListeners) {
            for (VoiceInfoListener listener : mListeners) {
                listener.onMissedCallsReset();
            }
        }
    }

    public int getNumMissedCalls() {
        // Sums the per-party counts. For example, {A:2, B:1} gives 3.
        Integer numNewMissedCalls = 0;
        synchronized (mUncheckedMissedCalls) {
            for (Integer i : mUncheckedMissedCalls.values()) {
                numNewMissedCalls += i;
            }
        }
        return numNewMissedCalls;
    }

    /**
     * @return an unmodifiable map with the missed calls that haven't been shown to the user
     */
    public Map<BPartyInfo, Integer> getUncheckedMissedCalls() {
        // A snapshot, so later changes are not reflected in it.
        synchronized (mUncheckedMissedCalls) {
            return Collections.unmodifiableMap(new HashMap<>(mUncheckedMissedCalls));
        }
    }

    /**
     * @return true if there is an incoming call being displayed
     */
    public boolean displayingIncomingCall() {
        return mOngoingIncomingCalls.size() > 0;
    }

    public void processNewMissedCalls(Set<CallInfo> filteredMissedCalls) {
        // An empty set triggers no listener call.
        if (filteredMissedCalls.size() > 0) {
            synchronized (mUncheckedMissedCalls) {
                for (CallInfo missedCall : filteredMissedCalls) {
                    addMissedCallEntry(missedCall.getBParty());
                }
            }

            synchronized (mListeners) {
                for (VoiceInfoListener listener : mListeners) {
                    listener.onMissedCall();
                }
            }
        }
    }

    /**
     * Set the audio system to voice mode.
     */
    public void setAudioModeToVoice(Context context) {
        setAudioModeToVoice(context, null);
    }


    /**
     * Synchronized on this, together with resetAudioModeIfNecessary and resetAudioMode. Clearing
     * resetAudioModePending first turns an already scheduled reset into a no-op, so a call
     * starting within the reset delay keeps voice mode. If the mode is already
     * MODE_IN_COMMUNICATION, the listener is called at once on the caller's thread. Otherwise it
     * is called later on the executor thread.
     */
    public synchronized void setAudioModeToVoice(Context context, AudioModeListener listener) {
        resetAudioModePending = false;
        final AudioManager audioManager = getAudioManager(context);
        if (audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
            log.info("Audio system already in voice mode");
            if (listener != null) {
                listener.voiceModeSet();
            }
            return;
        }
        abstractNetwork.enableTrafficStream(true);
        scheduledThreadPoolExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                long startVoiceModeSetMillis = System.currentTimeMillis();
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                long timeToSetVoiceModeMillis = System.currentTimeMillis() - startVoiceModeSetMillis;
                if (listener != null) {
                    listener.voiceModeSet();
                }
                log.info("Call Metrics: Audio system now in voice mode in " + timeToSetVoiceModeMillis + " msecs");
            }
        }, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * Reset the audio system to normal mode after a delay, if no call is ongoing.
     */
    public synchronized void resetAudioModeIfNecessary(Context context) {
        // Only one reset is scheduled at a time, and none while a call is established.
        if (resetAudioModePending || callOngoing()) {
            log.info("Won't reset audio system mode because there's still an active call");
            return;
        }
        final AudioManager audioManager = getAudioManager(context);
        if (audioManager.getMode() == AudioManager.MODE_NORMAL) {
            log.info("No need to reset audio system mode");
            return;
        }
        // Set before scheduling and read by resetAudioMode when the delay ends.
        resetAudioModePending = true;
        scheduledThreadPoolExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                resetAudioMode(audioManager);
            }
        }, PJSIP_STREAM_DESTRUCTION_DELAY_MILLIS, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs on the executor thread after the delay. The flag is checked again because
     * setAudioModeToVoice may have cleared it while the task was waiting. The steps undo
     * setAudioModeToVoice in reverse order: mode first, then the traffic stream.
     */
    private synchronized void resetAudioMode(AudioManager audioManager) {
        if (resetAudioModePending) {
            long startResetAudioModeInNormalMillis = System.currentTimeMillis();
            audioManager.setMode(AudioManager.MODE_NORMAL);
            abstractNetwork.enableTrafficStream(false);
            long timeToResetAudioModeInNormalMillis = System.currentTimeMillis() - startResetAudioModeInNormalMillis;
            log.info("Call Metrics: Audio system reset to normal mode in " + timeToResetAudioModeInNormalMillis + " msecs");
            resetAudioModePending = false;
        }
    }

    private AudioManager getAudioManager(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void setBackgroundedCallId(String backgroundedCallId) {
        this.backgroundedCallId.set(backgroundedCallId);
    }

    public String getBackgroundedCallId() {
        return backgroundedCallId.get();
    }

    public CallNotification getCurrentCallNotif() {
        return mCurrentCallNotif;
    }

    public void setCurrentCallNotif(CallNotification callNotif) {
        mCurrentCallNotif = callNotif;
    }

    public MediaStatusStateMachine getStateMachineForCall(SIPCallId id) {
        synchronized (mOngoingCalls) {
            OngoingCallInfo info = mOngoingCalls.get(id);

            if (info != null) {
                return info.getMediaStatusStateMachine();
            }
        }

        return null;
    }

    @Override
    public void onMediaActive(SIPCallId sessionId, boolean enableCallMetricLogging) {
        // Measured from the callMetricsStartTime set in callEstablished.
        long timeTillStartMediaMillis = System.currentTimeMillis() - callMetricsStartTime;
        callMetricsStartTime = 0; // Reset for subsequent metrics calculations

        synchronized (mListeners) {
            for (VoiceInfoListener listener : mListeners) {
                listener.onMediaActive(sessionId, enableCallMetricLogging);
            }
        }

        log.info("Call Metrics: Media is active " + timeTillStartMediaMillis + " msecs after call established");
    }

    @Override
    public void requestingHold(SIPCallId sessionId) {
        synchronized (mListeners) {
            for (VoiceInfoListener voiceInfoListener : mListeners) {
                voiceInfoListener.requestingHold(sessionId);
            }
        }
    }

    @Override
    public void onHold(SIPCallId sessionId) {
        synchronized (mListeners) {
            for (VoiceInfoListener voiceInfoListener : mListeners) {
                voiceInfoListener.onHold(sessionId);
            }
        }
    }

    @Override
    public void requestingResume(SIPCallId sessionId) {
        synchronized (mListeners) {
            for (VoiceInfoListener voiceInfoListener : mListeners) {
                voiceInfoListener.requestingResume(sessionId);
            }
        }
    }

    public void establishingCall(Context context, AudioModeListener listener) {
        // Starts the clock read by the incoming-call log in callEstablished.
        callMetricsStartTime = System.currentTimeMillis();
        setAudioModeToVoice(context, listener);
    }

    public void initiatingOutgoingCall(boolean initiatedByUser) {
        log.info("Initiating outgoing call " + initiatedByUser);
        // While true, callEstablished treats the next established call as outgoing, even before
        // any session id exists.
        userStartedOutgoingCall = initiatedByUser;
    }

    public interface AudioModeListener {
        void voiceModeSet();
    }

    /**
     * Type of transfer
     */
    public enum TransferType {
        /**
         * Blind Transfer (Transfer without dialing the destination)
         */
        BLIND_TRANSFER,

        /**
         * Attended/Supervised transfer (Transfer and dial the destination number before)
         */
        ATTENDED_TRANSFER

    }


}
