/*
 * Connects the app's call-control interface to the pjsua SIP stack through its SWIG bindings, and
 * turns pjsua callbacks back into CallListener events. Public operations map a SIPCallId to a
 * pjsua integer call id, call into pjsua and return a SIPStatus. The callbacks (incoming call,
 * call state, media state, INVITE transactions, call path, buffer status) update two shared maps:
 * mCallIds, which resolves pjsua ids to SIPCallId objects, and onGoingSessions, whose SessionInfo
 * entries track media status and INVITE transaction counts to decide when to report established,
 * hold and resume. Outgoing calls can be reserved with prepareForCall before makeCall consumes
 * them. Several entry points register the calling thread with pjsip before touching the stack.
 */
package com.sytetix.sip.pjsip;

import com.sytetix.sip.CallListener;
import com.sytetix.sip.DTMF;
import com.sytetix.sip.SIPAccountInfo;
import com.sytetix.sip.SIPCallId;
import com.sytetix.sip.SIPCallManager;
import com.sytetix.sip.SIPConfiguration;
import com.sytetix.sip.SIPStatus;
import com.sytetix.sip.stats.CallStats;
import com.sytetix.protocol.util.Pair;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.pjsip.pjsua.SWIGTYPE_p_pj_thread_desc;
import org.pjsip.pjsua.SWIGTYPE_p_pjsip_event;
import org.pjsip.pjsua.SWIGTYPE_p_pjsip_rx_data;
import org.pjsip.pjsua.pj_str_t;
import org.pjsip.pjsua.pjmedia_aud_dev_route;
import org.pjsip.pjsua.pjsip_method_e;
import org.pjsip.pjsua.pjsip_role_e;
import org.pjsip.pjsua.pjsip_status_code;
import org.pjsip.pjsua.pjsip_transaction;
import org.pjsip.pjsua.pjsip_tsx_state_e;
import org.pjsip.pjsua.pjsua;
import org.pjsip.pjsua.pjsua_buffer_status;
import org.pjsip.pjsua.pjsua_call_flag;
import org.pjsip.pjsua.pjsua_call_info;
import org.pjsip.pjsua.pjsua_call_media_status;
import org.pjsip.pjsua.pjsua_msg_data;
import org.pjsip.pjsua.pjsua_stream_stat;
import org.pjsip.pjsua.vlt_stream_info;

public class PjsuaCallMngr implements SIPCallManager {

    /**
     * SIP final response used by acceptCall to answer an incoming call.
     */
    private static final int OK_CODE = 200;
    /**
     * Compared with pjsua return codes in setCallOnHold and resumeOnHoldCall to report
     * SIP_MEDIA_OPERATION_TIMEOUT.
     */
    private static final int PJ_ETIMEDOUT = 70009;
    /**
     * Return code from pjsua_call_hangup that sipHangCall treats the same as success.
     */
    private static final int SESSION_TERMINATED = 171140;
    private static final int BUSY_HERE_SIP_CODE = 486;
    private static final String BUSY_HERE_REASON_PHRASE = "Busy Here";
    private static final String RECORD_FILE_NAME_EXT = ".wav";
    private static final String RECORD_FILE_NAME_SEPARATOR = "-";
    /**
     * Timestamp inside recording file names: date, underscore, then a 12-hour hour and minute
     * followed by the AM/PM marker.
     */
    private static final String FILE_TIME_STAMP_FORMAT = "yyyyMMdd_hhmmaa";
    private static final String IN_RECORD_FILE_TAG = "in";
    private static final String OUT_RECORD_FILE_TAG = "out";
    /**
     * A destination containing this marker lets getRecordingFilenames record a call that has no
     * UUID by making up a random one.
     */
    private static final String SPECIAL_CALLS_STRING = "**";
    private static final String DATE_FORMAT_UTC = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    /**
     * Per-session media state kept in SessionInfo. New sessions usually start in ESTABLISHING; the
     * two REQUESTING states are set after a hold or unhold request is accepted by pjsua, and they
     * become ON_HOLD or ACTIVE when the INVITE transaction ends, or are rolled back when it fails.
     */
    private enum MediaUpdateStatus {
        ESTABLISHING,
        ACTIVE,
        REQUESTING_HOLD,
        ON_HOLD,
        REQUESTING_RESUME
    }
    private static Logger log = Logger.getLogger(PjsuaCallMngr.class.getName());

    /**
     * Supplies the current account: its id for placing calls, its URI and session token for custom
     * headers, and its private id for recording file names.
     */
    PjsuaAccountMngr mAccMngr = null;
    /**
     * Only one listener is kept; registering replaces the previous one and dispose clears it.
     */
    private CallListener mCallListener = null;
    /**
     * Call slot reserved by prepareForCall and consumed by makeCall or released by
     * discardPreparedCall; null means nothing is prepared, and at most one call can be prepared at
     * a time.
     */
    private Integer preloadedCallId;
    // Here we store the information that the PjsuaCallMngr has about a given on going session. This
    // information is gathered from media updates, INVITE transactions and call path updates.
    private Map<Integer, SessionInfo> onGoingSessions = new ConcurrentHashMap<>();
    /**
     * Filled by onIncomingCall and by a successful makeCall, emptied when onCallState sees
     * DISCONNECTED, so later lookups for that id give null.
     */
    private final Hashtable<Integer, SIPCallId> mCallIds = new Hashtable<Integer, SIPCallId>();
    /**
     * Recorder ids per call, created once in startRecordingCall and destroyed in
     * stopRecordingCall.
     */
    private final Hashtable<Integer, RecordingInfo> recordingCalls = new Hashtable<Integer, RecordingInfo>();
    /**
     * SIP Call-ID string of each call hung up through hangCall. Comparing the string, not only the
     * pjsua id, keeps a reused pjsua slot that carries a new call from being hung up again.
     */
    private final Hashtable<Integer, String> hungUpCalls = new Hashtable<Integer, String>();
    /**
     * WAV player id per call, created by startPlayingLocalFileInCall and destroyed by
     * stopPlayingLocalFileInCall.
     */
    private final Map<Integer, Integer> playingCalls = new ConcurrentHashMap<>();
    /**
     * Thread descriptors keyed by Java thread id; entries are only added, so each Java thread
     * registers with pjsip at most once.
     */
    private Map<Long, SWIGTYPE_p_pj_thread_desc> mThreadIds = new ConcurrentHashMap<Long, SWIGTYPE_p_pj_thread_desc>();
    private SimpleDateFormat dateFormatUtc;

    public PjsuaCallMngr(PjsuaAccountMngr accountMngr) {
        mAccMngr = accountMngr;
        dateFormatUtc = new SimpleDateFormat(DATE_FORMAT_UTC);
        dateFormatUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private int getPjsuaCallIdFromSIPCallId(SIPCallId callId) {
        for(Map.Entry<Integer, SIPCallId> item : mCallIds.entrySet()) {
            if(callId.equals(item.getValue())){
                return item.getKey();
            }
        }

        return PjsuaHelper.INVALID_ID;
    }

    /**
     * pjlib requires every thread that calls it to be registered, so entry points that may run on
     * any Java thread call this first. The check and the put are not atomic, but the key is the
     * current thread's id, so only that thread can insert it.
     */
    private void checkThreadRegisteredInPjsip() {
        Long currentThreadId = Thread.currentThread().getId();
        if(!mThreadIds.containsKey(currentThreadId)) {
            // Only register thread once
            SWIGTYPE_p_pj_thread_desc desc = pjsua.pj_register_call_thread();
            mThreadIds.put(currentThreadId, desc);
        }
    }

    /**
     * Runs for a new incoming INVITE. It reuses or creates the SIPCallId for the pjsua id, passes
     * the remote party text to the listener, and then answers with 180 Ringing. The call then
     * waits for acceptCall or rejectCall.
     */
    void onIncomingCall(int accId, int callId, SWIGTYPE_p_pjsip_rx_data rdata) {
        pjsua_call_info callInfo = new pjsua_call_info();
        checkThreadRegisteredInPjsip();
        pjsua.pjsua_call_get_info(callId, callInfo);

        // The remote info string is passed to the listener unparsed as the peer id.
        String peerId =  callInfo.getRemote_info().getPtr();
        SIPCallId mSipCallId = mCallIds.get(callId);

        if(mSipCallId != null) {
            log.warning("Incoming call for an already existing Call-Id: " + callId);
        }
        else {
            mSipCallId = new SIPCallId();
            mSipCallId.setSpecificId(callId);
            mCallIds.put(callId, mSipCallId);
        }

        // The listener hears of the call before the 180 response is sent.
        if(mCallListener != null) {
            mCallListener.onIncomingCall(peerId, mSipCallId);
        }

        // Answer call with ringing status code
        pjsua.pjsua_call_answer(callId, pjsip_status_code.PJSIP_SC_RINGING.swigValue(), null, null);
        pjsua.pj_clean_call_thread();
    }

    /**
     * Passes the float straight to pjsua as the transmit level of the call's conference port,
     * where 1.0 leaves the level unchanged and 0 mutes it.
     */
    @Override
    public void setTransmitVolume(SIPCallId mSipCallId, float transmitVolume){
        int callId = PjsuaHelper.getPjsuaCallId(mSipCallId);

        int confPort = pjsua.pjsua_call_get_conf_port(callId);

        pjsua.pjsua_conf_adjust_tx_level(confPort, transmitVolume);
    }

    /**
     * Builds CallStats from media index 0 of the call. Peer and codec come from the stream info,
     * while RTT, RTCP rx/tx, IPDV, raw jitter and jitter buffer come from the pjsua stream
     * statistics. The stream-down count comes from SessionInfo. Returns null for an invalid id and
     * an unfilled CallStats when the call has no media.
     */
    @Override
    public CallStats getCallStats(SIPCallId sipCallId) {
        int callId = PjsuaHelper.getPjsuaCallId(sipCallId);
        pjsua_stream_stat pjstats = new pjsua_stream_stat();
        vlt_stream_info pjCallInfo = new vlt_stream_info();
        CallStats callStats = new CallStats();
        pjsua_call_info call_info = new pjsua_call_info();
        SessionInfo si = onGoingSessions.get(callId);

        if(!PjsuaHelper.isValidId(callId)){
            log.severe("Invalid Call-ID getting call stats.");
            return null;
        }

        checkThreadRegisteredInPjsip();

        // Check that media exists
        pjsua.pjsua_call_get_info(callId, call_info);

        // With PJSUA_CALL_MEDIA_NONE there is no stream to query, so callStats keeps its default
        // values.
        if(!call_info.getMedia_status().equals(pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE)) {

            // Get info
            pjsua.get_call_stream_vlt_info(callId, 0, pjCallInfo);

            // Get stats
            pjsua.pjsua_call_get_stream_stat(callId, 0, pjstats);

            // Encrypted
            callStats.setEncrypted(SIPConfiguration.secured);

            // Call peer
            callStats.setPeer(PjsuaHelper.pjStr2String(pjCallInfo.getPeer()));

            // Codec
            callStats.getAudio().setCodec(PjsuaHelper.pjStr2String(pjCallInfo.getCodec()));
            // TODO: distinguish between audio and video

            // RTT
            callStats.getAudio().setRtt(PjsuaHelper.pjMathStat2MathStat(pjstats.getRtcp().getRtt()));

            // RTCP Rx
            callStats.getAudio().setRx(PjsuaHelper.pjMediaRtcpStreamStat2StreamStat(pjstats.getRtcp().getRx()));

            // RTCP Tx
            callStats.getAudio().setTx(PjsuaHelper.pjMediaRtcpStreamStat2StreamStat(pjstats.getRtcp().getTx()));

            // Rx IPDV
            callStats.getAudio().setRxIpdv(PjsuaHelper.pjMathStat2MathStat(pjstats.getRtcp().getRx_ipdv()));

            // Rx Raw Jitter
            callStats.getAudio().setRxRawJitter(PjsuaHelper.pjMathStat2MathStat(pjstats.getRtcp().getRx_raw_jitter()));

            // Jitter Buffer
            callStats.setJitter_buffer(PjsuaHelper.pjMediaJBState2BufferStat(pjstats.getJbuf()));

            // Number of stream downs
            if(si != null) {
                callStats.getAudio().setNumStreamDowns(si.getNumberStreamDowns());
            }
        }
        else{
            log.warning("Trying to retrieve stats from non existent media stream.");
        }

        return callStats;
    }

    /**
     * Maps pjsua invite states to listener events. Only outgoing calls (UAC role) raise ringing or
     * early-media events in EARLY. DISCONNECTED drops the session, classifies the last status
     * code, stops any recording and removes the SIPCallId last, so every listener call before that
     * still resolves the id.
     */
    void onCallState(int callId, SWIGTYPE_p_pjsip_event e) {
        pjsua_call_info callInfo = new pjsua_call_info();
        pjsua.pjsua_call_get_info(callId, callInfo);

        log.info("call state " + callInfo.getState());

        switch(callInfo.getState()) {
            case PJSIP_INV_STATE_NULL: // TODO
                break;
            case PJSIP_INV_STATE_CALLING:
                break;
            case PJSIP_INV_STATE_INCOMING: // TODO?
                break;
            case PJSIP_INV_STATE_EARLY:
                if(callInfo.getRole() == pjsip_role_e.PJSIP_ROLE_UAC){
                    if(callInfo.getLast_status() == pjsip_status_code.PJSIP_SC_RINGING){ // 180
                        if(mCallListener != null) {
                            mCallListener.onCallRinging(mCallIds.get(callId));
                        }
                    }
                    else if (callInfo.getLast_status() == pjsip_status_code.PJSIP_SC_PROGRESS ){ // 183
                        // Connect the call to the sound device
                        int callConfPort = pjsua.pjsua_call_get_conf_port(callId);

                        // is_pj_error_response tells a real conference slot apart from a pjsua
                        // error code returned in its place.
                        if (pjsua.PJ_TRUE == pjsua.is_pj_error_response(callConfPort)) {
                            log.severe("Error getting conference port: " + callConfPort);
                        }
                        else {
                            pjsua.pjsua_conf_connect(callConfPort, 0); // Play call audio on the sound device
                        }

                        if(mCallListener != null) {
                            mCallListener.onEarlyMedia(mCallIds.get(callId));
                        }
                    }
                }
                break;
            case PJSIP_INV_STATE_CONNECTING: // TODO?
                break;
            case PJSIP_INV_STATE_CONFIRMED:
                if(mCallListener != null) {
                    mCallListener.onCallConfirmed(mCallIds.get(callId));
                }
                break;
            case PJSIP_INV_STATE_DISCONNECTED:
                onGoingSessions.remove(callId);
                // Codes above 202 and up to 480 count as rejections (for example 486 Busy Here).
                // Codes above 480, such as 487 or 603, are reported as errors. 202 or below,
                // including the 200 of a normal BYE, is a hang-up.
                if(callInfo.getLast_status().swigValue() > pjsip_status_code.PJSIP_SC_ACCEPTED.swigValue()) {
                    if(callInfo.getLast_status().swigValue() <= pjsip_status_code.PJSIP_SC_TEMPORARILY_UNAVAILABLE.swigValue()){
                        // Some kind of call rejection
                        if(mCallListener != null) {
                            mCallListener.onCallRejected(mCallIds.get(callId), callInfo.getLast_status().swigValue(), PjsuaHelper.pjStr2String(callInfo.getLast_status_text()));
                        }
                    }
                    else{
                        // Some other kind of error
                        if(mCallListener != null) {
                            mCallListener.onCallError(mCallIds.get(callId), callInfo.getLast_status().swigValue(), PjsuaHelper.pjStr2String(callInfo.getLast_status_text()));
                        }
                    }
                }
                else {
                    // This is a normal call hangUp
                    if(mCallListener != null) {
                        mCallListener.onCallHangUp(mCallIds.get(callId));
                    }
                }

                // Runs on every disconnect path; stopRecordingCall returns quietly for calls that
                // never recorded.
                if(SIPConfiguration.recordAudioStreams == true) {
                    stopRecordingCall(callId);
                }

                // Removed only after the listener calls above, so they can still resolve the
                // SIPCallId.
                mCallIds.remove(callId);
                break;

            default:
                log.severe("Unhandled call state " + callInfo.getState());
                break;
        }
    }

    /**
     * Handles both local and remote hold by marking the session ON_HOLD; the listener is told
     * later by onCallTsxState. A call with no session entry is ignored.
     */
    private void processMediaHold(int callId) {
        synchronized (onGoingSessions) {
            SessionInfo si = onGoingSessions.get(callId);

            if (si != null) {
                log.info("processMediaHold with media status: " + si.getMediaStatus());
                si.setMediaStatus(MediaUpdateStatus.ON_HOLD);
            }
        }
    }

    /**
     * Marks media ACTIVE, or creates an ESTABLISHING session for a call not yet tracked. It then
     * wires the audio: recording taps first, then either the null sound device or two-way links
     * between slot 0 and the call port. Runs on every change to ACTIVE, including after a resume.
     */
    private void processMediaActive(int callId) {
        synchronized (onGoingSessions) {
            SessionInfo si = onGoingSessions.get(callId);

            if (si != null) {
                log.info("processMediaActive with media status: " + si.getMediaStatus());
                si.setMediaStatus(MediaUpdateStatus.ACTIVE);
            } else {
                // We just got an incoming call
                onGoingSessions.put(callId, new SessionInfo());
            }
        }

        // Connect the call to the sound device
        int callConfPort = pjsua.pjsua_call_get_conf_port(callId);

        if (pjsua.PJ_TRUE == pjsua.is_pj_error_response(callConfPort)) {
            log.severe("Error getting conference port: " + callConfPort);
            pjsua.pj_clean_call_thread();
            return;
        }

        // Recording is hooked up before audio is routed; on repeated activations
        // startRecordingCall reuses the existing recorders.
        if (SIPConfiguration.recordAudioStreams == true) {
            startRecordingCall(callId, callConfPort);
        }

        // With a null audio device, pjsua is switched to it instead of bridging slot 0 to the
        // call.
        if (pjsua.using_null_audio_dev() == pjsua.PJ_TRUE) {
            pjsua.pjsua_set_null_snd_dev();
        } else {
            pjsua.pjsua_conf_connect(0, callConfPort); // Transmit audio from sound device to call
            pjsua.pjsua_conf_connect(callConfPort, 0); // Transmit audio from call to sound device
        }
    }

    /**
     * Entry point for pjsua media-state callbacks. Hold states go to processMediaHold. For ACTIVE
     * it first checks whether the call was already hung up locally, and if so it hangs up again
     * instead of reconnecting audio. Any other media status is only logged.
     */
    public void onCallMediaState(int callId) {
        pjsua_call_info callInfo = new pjsua_call_info();
        checkThreadRegisteredInPjsip();

        pjsua.pjsua_call_get_info(callId, callInfo);

        switch(callInfo.getMedia_status()) {
            case PJSUA_CALL_MEDIA_REMOTE_HOLD:
            case PJSUA_CALL_MEDIA_LOCAL_HOLD:
                processMediaHold(callId);
                break;
            case PJSUA_CALL_MEDIA_ACTIVE:
                if (checkForHungUpCall(callId, callInfo)) {
                    break;
                }
                processMediaActive(callId);
                break;
            default:
                log.severe("Unhandled call media state " + callInfo.getMedia_status());
                pjsua.pj_clean_call_thread();
                return;
        }

        pjsua.pj_clean_call_thread();
    }

    /**
     * A new formatter is built on each call because SimpleDateFormat instances must not be shared
     * between threads.
     */
    private String getNowFileTimestamp() {
        return (new SimpleDateFormat(FILE_TIME_STAMP_FORMAT).format(new Date(System.currentTimeMillis())));
    }

    /**
     * Returns the inbound and outbound WAV paths, or null, which means no recording, when the call
     * has no UUID and its destination lacks the marker. Example: UUID "a b", destination "100" and
     * private id "u1" give recordsPath/a_b-<stamp>-100-in.wav and
     * recordsPath/a_b-<stamp>-u1-out.wav.
     */
    private Pair<String, String> getRecordingFilenames(int callId) {

        SIPCallId mSipCallId = mCallIds.get(callId);

        String inFilename, outFilename;
        String commonName = mSipCallId.getUuid(); // Check if we got the UUID
        if(commonName == null) {
            String mDst = mSipCallId.getDst();
            if(mDst.contains(SPECIAL_CALLS_STRING)) {
                // Call maybe from monitoring
                commonName = UUID.randomUUID().toString();
            }
            else {
                return null;
            }
        }

        // Every character other than letters, digits, dot and hyphen becomes an underscore, so a
        // URI separator such as ':' or '/' cannot end up in the file name.
        commonName = SIPConfiguration.recordsPath + File.separator + commonName.replaceAll("[^a-zA-Z0-9.-]", "_") + RECORD_FILE_NAME_SEPARATOR + getNowFileTimestamp() + RECORD_FILE_NAME_SEPARATOR;
        inFilename = mSipCallId.getDst().replaceAll("[^a-zA-Z0-9.-]", "_") + RECORD_FILE_NAME_SEPARATOR + IN_RECORD_FILE_TAG;
        outFilename = mAccMngr.getCurrentAccInfo().getPrivateId() + RECORD_FILE_NAME_SEPARATOR + OUT_RECORD_FILE_TAG;

        return new Pair<String, String>(commonName + inFilename + RECORD_FILE_NAME_EXT, commonName + outFilename + RECORD_FILE_NAME_EXT);
    }

    /**
     * Creates the two recorders once per call and reuses them on later activations; each
     * activation connects them to the current call port again.
     */
    private void startRecordingCall(int callId, int callConfPort) {
        RecordingInfo rInfo;
        if(!recordingCalls.containsKey(callId)) {
            Pair<String, String> fileNames = getRecordingFilenames(callId);

            if(fileNames == null) {
                return;
            }

            int[] inFileId = new int[1];
            int[] outFileId = new int[1];

            // A max size of -1 places no size limit on the recording file.
            pjsua.pjsua_recorder_create(new pj_str_t(fileNames.first()), 0, null, -1, 0, inFileId);
            pjsua.pjsua_recorder_create(new pj_str_t(fileNames.second()), 0, null, -1, 0, outFileId);

            rInfo = new RecordingInfo(inFileId[0], outFileId[0]);
            recordingCalls.put(callId, rInfo);
        } else {
            rInfo = recordingCalls.get(callId);
        }

        // The in recorder listens to the call port, which is what the peer sends; the out recorder
        // listens to slot 0, the local sound device.
        pjsua.pjsua_conf_connect(callConfPort, pjsua.pjsua_recorder_get_conf_port(rInfo.getInStreamId()));
        pjsua.pjsua_conf_connect(0, pjsua.pjsua_recorder_get_conf_port(rInfo.getOutStreamId()));
    }

    private void stopRecordingCall(int callId) {
        // Removing the entry first makes a second stop for the same call a no-op.
        RecordingInfo rInfo = recordingCalls.remove(callId);
        if(rInfo == null) {
            return;
        }

        // Destroy both recorders
        pjsua.pjsua_recorder_destroy(rInfo.getInStreamId());
        pjsua.pjsua_recorder_destroy(rInfo.getOutStreamId());
    }

    /**
     * A destination already containing "sip:" is used as is. Otherwise it is built from the
     * extension and display name, which may be null.
     */
    private pj_str_t getValidPjsuaUri(String dstFragment, String displayName) {
        String dstUri;
        pj_str_t dst;

        // Check if destination is a full URI (it should not happen though)
        if(dstFragment.contains("sip:")){
            dst = new pj_str_t(dstFragment);
        }
        else{
            // is not a complete URI, so assume the user wants to call to an extension.
            dstUri = PjsuaHelper.getValidAccUri(dstFragment, displayName);
            dst = new pj_str_t(dstUri);
        }

        return dst;
    }

    /**
     * Checks the input, builds the destination URI and the custom headers, and then either
     * completes the call reserved by prepareForCall or starts a new one. Only on success is the
     * pjsua id written into mCallId and mapped in mCallIds, so later callbacks can resolve it.
     */
    @Override
    public SIPStatus makeCall(String destUri, SIPCallId mCallId, String calledName, String uniqueCallToken, String bssid) {
        int pjStatus = pjsua.PJ_SUCCESS;
        pjsua_msg_data msgData = new pjsua_msg_data();
        SIPAccountInfo accInfo = mAccMngr.getCurrentAccInfo();

        checkThreadRegisteredInPjsip();

        // Make sure that destination URI is valid
        if (destUri == null) {
            log.severe("Invalid destination URI.");
            pjsua.pj_clean_call_thread();
            return SIPStatus.SIP_INVALID_PARAM;
        }

        if (mCallId == null) {
            log.severe("Invalid Call-ID container.");
            pjsua.pj_clean_call_thread();
            return SIPStatus.SIP_INVALID_PARAM;
        }

        log.info("Calling " + destUri);

        // Use pre-loaded sessions or make a new call
        pj_str_t dst = getValidPjsuaUri(destUri, calledName);
        pjsua.pjsua_msg_data_init(msgData);;

        // X-Sytetix-From is always sent. The token and BSSID headers are sent only when non-null,
        // and the session token only when SIPConfiguration.secured is set.
        pjsua.pjsip_add_custom_hdr(msgData, new pj_str_t("X-Sytetix-From"), new pj_str_t(mAccMngr.getCurrentAccInfo().getURI()));
        if(uniqueCallToken != null) {
            pjsua.pjsip_add_custom_hdr(msgData, new pj_str_t("X-Sytetix-UniqueCallToken"), new pj_str_t(uniqueCallToken));
        }
        if(bssid != null) {
            pjsua.pjsip_add_custom_hdr(msgData, new pj_str_t("X-Sytetix-BSSID"), new pj_str_t(bssid));
        }

        if(SIPConfiguration.secured == true) {
            pjsua.pjsip_add_custom_hdr(msgData, new pj_str_t("X-Sytetix-Session-Token"), new pj_str_t(accInfo.getSessionToken()));
        }

        int[] callId = new int[1];
        // preloadedCallId is cleared before the prepared call is placed, so a failure does not
        // leave it reserved and a new prepareForCall is allowed.
        if(preloadedCallId != null) {
            callId[0] = preloadedCallId;
            preloadedCallId = null;

            // Configure the sound device
            pjsua.set_output_audio_route(pjmedia_aud_dev_route.PJMEDIA_AUD_DEV_ROUTE_ENABLE.swigValue());

            pjStatus = pjsua.pjsua_call_make_prepared_call(accInfo.getAccountId(), dst, null, null, msgData, callId[0]);
        } else{
            // pjsua writes the new call id into callId[0] on success.
            callId[0] = PjsuaHelper.INVALID_ID;
            pjStatus = pjsua.pjsua_call_make_call(accInfo.getAccountId(), dst, null, null, msgData, callId);
        }

        if(pjStatus != pjsua.PJ_SUCCESS) {
            log.severe("Call establishment failed with error: " + pjStatus);
            pjsua.pj_clean_call_thread();
            return SIPStatus.SIP_STACK_ERROR;
        }

        mCallId.setSpecificId(callId[0]);

        mCallIds.put(callId[0], mCallId);

        pjsua.pj_clean_call_thread();

        return SIPStatus.SIP_SUCCESS;
    }

    /**
     * Reserves an outgoing call slot for the current account ahead of time and keeps the audio
     * output idle until makeCall or discardPreparedCall. Refuses with SIP_STACK_ERROR while
     * another call is prepared.
     */
    @Override
    public SIPStatus prepareForCall() {
        int pjStatus;

        if (preloadedCallId != null) {
            log.severe("Trying to prepare for a call while another call still loaded.");
            return SIPStatus.SIP_STACK_ERROR;
        }

        checkThreadRegisteredInPjsip();

        int[] callId = new int[1];

        // Keep the audio output route idle while the call is only prepared
        pjsua.set_output_audio_route(pjmedia_aud_dev_route.PJMEDIA_AUD_DEV_ROUTE_IDLE.swigValue());

        pjStatus = pjsua.pjsua_prepare_outgoing_call(mAccMngr.getCurrentAccInfo().getAccountId(), callId, null);
        if (pjStatus == pjsua.PJ_SUCCESS) {
            // The id is kept only when pjsua succeeded.
            preloadedCallId = callId[0];
        }
        pjsua.pj_clean_call_thread();

        return pjStatus != pjsua.PJ_SUCCESS ? SIPStatus.SIP_STACK_ERROR : SIPStatus.SIP_SUCCESS;
    }

    /**
     * Undoes prepareForCall: it restores the audio route, releases the reserved slot in pjsua and
     * clears preloadedCallId. With nothing prepared it returns SIP_STACK_ERROR.
     */
    @Override
    public SIPStatus discardPreparedCall() {
        if (preloadedCallId != null) {
            checkThreadRegisteredInPjsip();

            // Re-enable the audio output route
            pjsua.set_output_audio_route(pjmedia_aud_dev_route.PJMEDIA_AUD_DEV_ROUTE_ENABLE.swigValue());
            pjsua.pjsua_release_prepared_call(preloadedCallId);
            preloadedCallId = null;
            pjsua.pj_clean_call_thread();
            return SIPStatus.SIP_SUCCESS;
        }

        log.severe("Trying to discard a not loaded call.");
        return SIPStatus.SIP_STACK_ERROR;
    }

    /**
     * Answers a ringing incoming call with 200 OK; media setup then follows through
     * onCallMediaState.
     */
    @Override
    public SIPStatus acceptCall(SIPCallId mCallId) {
        int callId = PjsuaHelper.getPjsuaCallId(mCallId);
        int pjSuccess = pjsua.PJ_SUCCESS;

        if(!PjsuaHelper.isValidId(callId)){
            log.severe("Invalid Call-ID accepting session.");
            return SIPStatus.SIP_INVALID_PARAM;
        }

        pjSuccess  = pjsua.pjsua_call_answer(callId, OK_CODE, null, null);

        if(pjSuccess != pjsua.PJ_SUCCESS){
            log.severe("Error accepting call: " + pjSuccess);
            return SIPStatus.SIP_STACK_ERROR;
        }

        return SIPStatus.SIP_SUCCESS;
    }

    /**
     * Hangs up only when pjsua still reports a non-empty SIP Call-ID for the slot, and otherwise
     * returns SIP_NOT_FOUND. The Call-ID is saved before hanging up so checkForHungUpCall can
     * repeat the hang-up if media comes back. A failure is also passed to the listener as
     * onCallError.
     */
    @Override
    public SIPStatus hangCall(SIPCallId mCallId) {
        int callId = PjsuaHelper.getPjsuaCallId(mCallId);
        pjsua_call_info mCallInfo;

        if(!PjsuaHelper.isValidId(callId)){
            log.severe("Invalid Call-ID hanging up session.");
            return SIPStatus.SIP_INVALID_PARAM;
        }

        checkThreadRegisteredInPjsip();

        mCallInfo = new pjsua_call_info();
        pjsua.pjsua_call_get_info(callId, mCallInfo);

        SIPStatus status = SIPStatus.SIP_NOT_FOUND;
        // An empty Call-ID means the pjsua slot holds no call.
        if(mCallInfo.getCall_id().getSlen() > 0) {
            String callIdStr = PjsuaHelper.pjStr2String(mCallInfo.getCall_id());
            hungUpCalls.put(callId, callIdStr); // Save name for if hung up again
            status = sipHangCall(callId);
            if (status == SIPStatus.SIP_SUCCESS) {
                log.info("Success hanging call: " + callIdStr);
            } else {
                log.severe("Error hanging call: " + callIdStr);
                if (mCallListener != null) {
                    mCallListener.onCallError(mCallId, status.getCode(), "Error hanging up");
                }
            }
        }

        return status;
    }

    /**
     * A zero status code lets pjsua pick the response itself. Success and SESSION_TERMINATED both
     * drop the session from onGoingSessions; any other code becomes SIP_STACK_ERROR and leaves the
     * session in place.
     */
    private SIPStatus sipHangCall(int callId) {
        int pjStatus = pjsua.pjsua_call_hangup(callId, 0, null, null);
        SIPStatus status = SIPStatus.SIP_SUCCESS;

        if (pjStatus != pjsua.PJ_SUCCESS && pjStatus != SESSION_TERMINATED) { // if 171140 it means that a valid hangup was already sent.
            status = SIPStatus.SIP_STACK_ERROR;
        } else {
            onGoingSessions.remove(callId);
        }

        return status;
    }

    @Override
    public void hangCalls() {
        // Iterates over a copied array because hang-ups can lead onCallState to remove entries
        // from mCallIds, which would break iteration over the live Hashtable view.
        for(SIPCallId id : mCallIds.values().toArray(new SIPCallId[0])) {
            hangCall(id);
        }
    }

    /**
     * Answers with 486 Busy Here, a final response, and drops the session state on success;
     * mCallIds is cleaned up when onCallState sees DISCONNECTED.
     */
    @Override
    public SIPStatus rejectCall(SIPCallId mCallId) {
        int callId = PjsuaHelper.getPjsuaCallId(mCallId);
        int pjSuccess = pjsua.PJ_SUCCESS;

        //Check of call id.
        if(!PjsuaHelper.isValidId(callId)){
            log.severe("Invalid Call-ID rejecting session.");
            return SIPStatus.SIP_INVALID_PARAM;
        }

        pjSuccess = pjsua.pjsua_call_answer(callId, BUSY_HERE_SIP_CODE, new pj_str_t(BUSY_HERE_REASON_PHRASE), null);

        if(pjSuccess != pjsua.PJ_SUCCESS){
            log.severe("Error rejecting call: " + pjSuccess);
            return SIPStatus.SIP_STACK_ERROR;
        }

        onGoingSessions.remove(callId);

        return SIPStatus.SIP_SUCCESS;
    }

    /**
     * Asks pjsua to hold the call and marks the session REQUESTING_HOLD. The listener's
     * onCallSetOnHold comes later from onCallTsxState when the re-INVITE ends, or onCallError if
     * it fails. An immediate pjsua error maps to an invalid-operation, timeout or generic
     * media-update status.
     */
    @Override
    public SIPStatus setCallOnHold(SIPCallId mCallId) {
        int callId = PjsuaHelper.getPjsuaCallId(mCallId);
        int pjStatus = pjsua.PJ_SUCCESS;
        SIPStatus status = SIPStatus.SIP_SUCCESS;

        if(!PjsuaHelper.isValidId(callId)){
            log.severe("Invalid Call-ID setting session on-hold.");
            return SIPStatus.SIP_INVALID_PARAM;
        }

        pjStatus = pjsua.pjsua_call_set_hold(callId, null);

        if(pjStatus != pjsua.PJ_SUCCESS){
            log.severe("Error setting call on hold: " + pjStatus);
            if( pjStatus == pjsua.PJ_EINVALIDOP) {
                status = SIPStatus.SIP_INVALID_MEDIA_UPDATE_OPERATION;
            } else if(pjStatus == PJ_ETIMEDOUT) {
                status = SIPStatus.SIP_MEDIA_OPERATION_TIMEOUT;
            } else {
                status = SIPStatus.SIP_MEDIA_UPDATE_ERROR;
            }
        } else {
            // Locked so the status change cannot interleave with onCallTsxState reading the same
            // session.
            synchronized (onGoingSessions) {
                SessionInfo si = onGoingSessions.get(callId);

                if (si != null) {
                    si.setMediaStatus(MediaUpdateStatus.REQUESTING_HOLD);
                } else {
                    // We don't know about the existance of this session so we add it to the map
                    onGoingSessions.put(callId, new SessionInfo(MediaUpdateStatus.REQUESTING_HOLD, SessionInfo.SYTETIX_TO_SYTETIX_CALL_PATH, false));
                }
            }
        }

        return status;
    }

    /**
     * Mirrors setCallOnHold: it sends a re-INVITE with the unhold flag and marks
     * REQUESTING_RESUME. onCallResumed is left to onCallTsxState.
     */
    @Override
    public SIPStatus resumeOnHoldCall(SIPCallId mCallId) {
        int callId = PjsuaHelper.getPjsuaCallId(mCallId);
        int pjStatus = pjsua.PJ_SUCCESS;
        SIPStatus status = SIPStatus.SIP_SUCCESS;

        if(!PjsuaHelper.isValidId(callId)) {
            log.severe("Invalid Call-ID resuming session.");
            return SIPStatus.SIP_INVALID_PARAM;
        }

        pjStatus = pjsua.pjsua_call_reinvite(callId, pjsua_call_flag.PJSUA_CALL_UNHOLD.swigValue(), null);

        if(pjStatus != pjsua.PJ_SUCCESS){
            log.severe("Error resuming call: " + pjStatus);

            if(pjStatus == pjsua.PJ_EINVALIDOP) {
                status = SIPStatus.SIP_INVALID_MEDIA_UPDATE_OPERATION;
            } else if(pjStatus == PJ_ETIMEDOUT) {
                status = SIPStatus.SIP_MEDIA_OPERATION_TIMEOUT;
            } else {
                status = SIPStatus.SIP_MEDIA_UPDATE_ERROR;
            }
        } else {
            synchronized (onGoingSessions) {
                SessionInfo si = onGoingSessions.get(callId);

                if (si != null) {
                    si.setMediaStatus(MediaUpdateStatus.REQUESTING_RESUME);
                } else {
                    // We don't know about the existence of this session so we add it to the map
                    onGoingSessions.put(callId, new SessionInfo(MediaUpdateStatus.REQUESTING_RESUME, SessionInfo.SYTETIX_TO_SYTETIX_CALL_PATH, false));
                }
            }
        }

        return status;
    }

    @Override
    public SIPStatus sendDTMF(SIPCallId mCallId, DTMF mDtmfObj) {
        int callId = PjsuaHelper.getPjsuaCallId(mCallId);
        int pjStatus = pjsua.PJ_SUCCESS;

        if(!PjsuaHelper.isValidId(callId)) {
            log.severe("Invalid Call-ID sending DTMF.");
            return SIPStatus.SIP_INVALID_PARAM;
        }

        if(mDtmfObj == null){
            log.severe("Invalid DTMF ID.");
            return SIPStatus.SIP_INVALID_PARAM;
        }

        // The digit goes out as its ASCII text through pjsua's DTMF dialling.
        pjStatus = pjsua.pjsua_call_dial_dtmf(callId, new pj_str_t(mDtmfObj.getAscii()));

        if(pjStatus != pjsua.PJ_SUCCESS){
            log.severe("Error dialing call: " + pjStatus);
            return SIPStatus.SIP_STACK_ERROR;
        }

        return SIPStatus.SIP_SUCCESS;
    }

    /**
     * Uses the same pjsua path as sendDTMF but with a whole string, so each character is dialled
     * in turn; for example, "1234" sends four tones.
     */
    @Override
    public SIPStatus sendExtension(SIPCallId callId, String extension) {
        int pjsuaCallId = PjsuaHelper.getPjsuaCallId(callId);
        int pjStatus = pjsua.PJ_SUCCESS;

        if(!PjsuaHelper.isValidId(pjsuaCallId)) {
            log.severe("Invalid Call-ID sending phone extension.");
            return SIPStatus.SIP_INVALID_PARAM;
        }

        if(extension == null){
            log.severe("Invalid phone extension");
            return SIPStatus.SIP_INVALID_PARAM;
        }

        pjStatus = pjsua.pjsua_call_dial_dtmf(pjsuaCallId, new pj_str_t(extension));

        if(pjStatus != pjsua.PJ_SUCCESS){
            log.severe("Error dialing extension: " + pjStatus);
            return SIPStatus.SIP_STACK_ERROR;
        }

        return SIPStatus.SIP_SUCCESS;
    }

    /**
     * Blind transfer of the source call to a URI built like makeCall's. SIP_SUCCESS only means
     * pjsua accepted the request; the outcome arrives in onCallTransferStatus.
     */
    @Override
    public SIPStatus transferCall(SIPCallId srcId, String destUri) {
        int callId = PjsuaHelper.getPjsuaCallId(srcId);
        int pjStatus = pjsua.PJ_SUCCESS;

        //Check of call id.
        if(!PjsuaHelper.isValidId(callId)){
            log.severe("Invalid Call-ID transferring call.");
            return SIPStatus.SIP_INVALID_PARAM;
        }

        if(destUri == null){
            log.severe("Invalid destination URI transferring call.");
            return SIPStatus.SIP_INVALID_PARAM;
        }

        // A null display name is passed on when the destination is a bare extension.
        // onCallTransferStatus reports the outcome.
        pj_str_t destination = getValidPjsuaUri(destUri, null);
        pjStatus = pjsua.pjsua_call_xfer(callId, destination, null);

        if(pjStatus != pjsua.PJ_SUCCESS){
            log.severe("Error transferring call: " + pjStatus);
            return SIPStatus.SIP_STACK_ERROR;
        }

        return SIPStatus.SIP_SUCCESS;
    }

    /**
     * Attended transfer: the peer of srcId is transferred to the peer of destId, replacing the
     * destId call. Options 0 keeps pjsua's defaults.
     */
    @Override
    public SIPStatus transferAndReplaceCall(SIPCallId srcId, SIPCallId destId) {
        int srcCallId = PjsuaHelper.getPjsuaCallId(srcId);
        int destCallId = PjsuaHelper.getPjsuaCallId(destId);
        int pjSuccess = pjsua.PJ_SUCCESS;

        //Check of call id.
        if(!PjsuaHelper.isValidId(srcCallId)){
            log.severe("Invalid source Call-ID transferring call.");
            return SIPStatus.SIP_INVALID_PARAM;
        }

        if(!PjsuaHelper.isValidId(destCallId)){
            log.severe("Invalid destination Call-ID transferring call.");
            return SIPStatus.SIP_INVALID_PARAM;
        }

        pjSuccess = pjsua.pjsua_call_xfer_replaces(srcCallId, destCallId, 0, null);

        if(pjSuccess != pjsua.PJ_SUCCESS){
            log.severe("Error on attended call transfer: " + pjSuccess);
            return SIPStatus.SIP_STACK_ERROR;
        }

        return SIPStatus.SIP_SUCCESS;
    }

    @Override
    public void registerCallListener(CallListener mCallListener){
        this.mCallListener = mCallListener;
    }

    /**
     * The listener is cleared before all calls are hung up, so the resulting disconnect callbacks
     * reach no listener.
     */
    public void dispose() {
        mCallListener = null;

        pjsua.pjsua_call_hangup_all();
    }

    /**
     * Converts the received ASCII code to a DTMF value; once the call has disconnected, the id
     * passed to the listener is null.
     */
    public void onDtmfDigit(int callId, int dtmfAsciiCode){
        if(mCallListener != null) {
            //Get the DTMF event.
            DTMF dtmfID = DTMF.fromAsciiCode(dtmfAsciiCode);
            mCallListener.onDtmfDigit(mCallIds.get(callId), dtmfID);
        }
    }

    /**
     * Classifies by status class using integer division. For example, 200/100 = 2 reports success,
     * 486/100 = 4 reports an error with the full code, and 180 or 3xx codes (class 1 or 3) are
     * ignored.
     */
    public void onCallTransferStatus(int callId, int statusCode){
        int status = statusCode / 100;

        if(status == 2){
            if(mCallListener != null) {
                mCallListener.onCallTransferred(mCallIds.get(callId));
            }
        }
        else if(status > 3){
            if(mCallListener != null) {
                mCallListener.onCallTransferError(mCallIds.get(callId), statusCode);
            }
        }
    }

    /**
     * Asks pjsua to report buffer status changes for a valid call; an invalid id is only logged.
     */
    @Override
    public void enableStreamNotifications(SIPCallId mCallId) {
        int callId = PjsuaHelper.getPjsuaCallId(mCallId);
        //Check call Id
        if(!PjsuaHelper.isValidId(callId)) {
            log.severe("Invalid Call-ID enabling stream status notifications.");
            return;
        }
        pjsua.pjsua_call_receive_buff_status_changes(callId, 1);
    }

    /**
     * An empty buffer counts as a stream down for the session and is reported unless the call is
     * on hold or a hold is pending. A call with no session is always reported. A ready buffer
     * always reports stream up.
     */
    public void onBufferStatus(int callId, pjsua_buffer_status bufferStatus){
        switch(bufferStatus){
            case PJSUA_BUF_EMPTY:

                Boolean shouldNotify = true;
                synchronized (onGoingSessions) {
                    SessionInfo si = onGoingSessions.get(callId);

                    if (si != null) {
                        si.onStreamDown();
                        shouldNotify = !si.isMediaOnHoldOrRequestingHold();
                    }
                }

                if(shouldNotify && mCallListener != null) {
                    mCallListener.onStreamDown(mCallIds.get(callId));
                }
                break;

            case PJSUA_BUF_READY:
                if(mCallListener != null) {
                    mCallListener.onStreamUp(mCallIds.get(callId));
                }
                break;

            default:
                break;
        }
    }

    /**
     * Passes the updated caller name, number and call UUID for the call's SIPCallId to the
     * listener.
     */
    public void onCallerIdUpdated(int callId, String name, String number, int attendedTransfer, String callUuid) {
        mCallListener.onCallerIdUpdate(mCallIds.get(callId), name, number, callUuid);
    }

    /**
     * Stores the UUID on the SIPCallId before notifying, so recording files created when media
     * becomes active after this are named after it.
     */
    public void onCallUUIDReception(int callId, pj_str_t uuid){
        SIPCallId id = mCallIds.get(callId);
        id.setUuid(PjsuaHelper.pjStr2String(uuid));
        mCallListener.onCallUUIDReception(id);
    }

    /**
     * Decides whether an INVITE transaction state counts as finished. TERMINATED and DESTROYED
     * always do. NULL counts only when no hold or resume is pending, so the pending request waits
     * for its real end. Every other state returns false.
     */
    private boolean isTsxFinalStatusCode(SessionInfo si, pjsip_tsx_state_e state) {

        boolean isfinalTsx = false;

        if(state.equals(pjsip_tsx_state_e.PJSIP_TSX_STATE_TERMINATED) ||
                state.equals(pjsip_tsx_state_e.PJSIP_TSX_STATE_DESTROYED)){
            isfinalTsx = true;

            // Transactions in NULL state are final only while no hold/resume request is pending
        } else if(state.equals(pjsip_tsx_state_e.PJSIP_TSX_STATE_NULL) &&
                !si.getMediaStatus().equals(MediaUpdateStatus.REQUESTING_HOLD) &&
                !si.getMediaStatus().equals(MediaUpdateStatus.REQUESTING_RESUME)){
            isfinalTsx = true;
        }

        return isfinalTsx;
    }

    /**
     * Fires onCallEstablished at most once per session, guarded by the established flag. It then
     * fires onCallResumed every time, including the first, with whether the call path is to or
     * from a PBX. The counter reset makes the next re-INVITE cycle count from zero.
     */
    private void notifyListenersOfMediaActiveAndCallEstablishment(SessionInfo si, int callId) {
        SIPCallId id = mCallIds.get(callId);

        // We need to ensure that the media is active just once.
        if(!si.isEstablished()) {
            if (mCallListener != null) {
                mCallListener.onCallEstablished(id);
            }
            si.setEstablished(true);
        }

        // This re-establishing comes from a on-hold query, so the established flag will be true because we
        // are part of a already established call.
        if(mCallListener != null) {
            mCallListener.onCallResumed(id, si.isExternalCall());
        }

        // Reset the number of transactions to receive before knowing that the re-invite is finished
        si.resetNumberOfTsxTerminationReceived();
    }

    /**
     * Reports the hold and resets the transaction counter; the caller is responsible for the media
     * status.
     */
    private void notifyListenersOfMediaOnHold(SessionInfo si, int callId) {

        // This send the call on-hold
        if(mCallListener != null) {
            mCallListener.onCallSetOnHold(mCallIds.get(callId));
        }

        // Reset the number of transactions to receive before knowing that the re-invite is finished
        si.resetNumberOfTsxTerminationReceived();
    }

    /**
     * Drives establishment, hold and resume events from INVITE transaction states. Runs under the
     * onGoingSessions lock so it cannot interleave with media and call-path updates to the same
     * SessionInfo. Other SIP methods are ignored. A session is created here when a transaction is
     * the first thing seen for the call.
     */
    public void onCallTsxState(int callId, pjsip_transaction porig) {
        synchronized (onGoingSessions) {
            SessionInfo si = onGoingSessions.get(callId);
            if(si == null) {
                // This is a new-incoming call
                si = new SessionInfo();
                onGoingSessions.put(callId, si);
            }

            if(porig.getMethod().getId() == pjsip_method_e.PJSIP_INVITE_METHOD) {
                if(isTsxFinalStatusCode(si, porig.getState())) {
                    MediaUpdateStatus mediaStatus = si.getMediaStatus();
                    log.info("notify listeners with media state: " + mediaStatus + ", expecting re-invites: " + si.reInviteExpected());
                    //Increase the number of TSX termination received by the user agent
                    si.increaseNumberOfTsxTerminationReceived();

                    // reInviteExpected holds only for a v2v session still ESTABLISHING. Otherwise
                    // the status picks the event: ACTIVE reports as is, while REQUESTING_RESUME
                    // and ESTABLISHING become ACTIVE first. ON_HOLD reports the hold, and
                    // REQUESTING_HOLD, the only status left, becomes ON_HOLD first.
                    if(!si.reInviteExpected() || si.isEstablished()) {
                        if (mediaStatus.equals(MediaUpdateStatus.ACTIVE)) {
                            notifyListenersOfMediaActiveAndCallEstablishment(si, callId);
                        } else if (mediaStatus.equals(MediaUpdateStatus.REQUESTING_RESUME) || mediaStatus.equals(MediaUpdateStatus.ESTABLISHING)) {
                            si.setMediaStatus(MediaUpdateStatus.ACTIVE);
                            notifyListenersOfMediaActiveAndCallEstablishment(si, callId);
                        } else if (mediaStatus.equals(MediaUpdateStatus.ON_HOLD)){
                            notifyListenersOfMediaOnHold(si, callId);
                        } else {
                            si.setMediaStatus(MediaUpdateStatus.ON_HOLD);
                            notifyListenersOfMediaOnHold(si, callId);
                        }
                    } else {
                        if (mediaStatus.equals(MediaUpdateStatus.ACTIVE)) {
                            notifyListenersOfMediaActiveAndCallEstablishment(si, callId);
                        } else if (mediaStatus.equals(MediaUpdateStatus.ESTABLISHING)) {
                            // An establishing v2v call becomes active only after two INVITE
                            // transactions have ended. The first end leaves the counter at 1 and
                            // nothing happens; the second makes it 2, which reaches
                            // NUM_TSX_TERMINATIONS_WITH_RE_INVITES.
                            if(si.isMaxTsxTerminationsReached()) {
                                si.setMediaStatus(MediaUpdateStatus.ACTIVE);
                                notifyListenersOfMediaActiveAndCallEstablishment(si, callId);
                            }
                        }
                    }
                } else if (porig.getStatus_code() > pjsip_status_code.PJSIP_SC_ACCEPTED.swigValue()) {
                    MediaUpdateStatus mediaStatus = si.getMediaStatus();

                    // Guard against destroyed sessions
                    if(mediaStatus != null) {
                        if (mediaStatus == MediaUpdateStatus.REQUESTING_HOLD) {
                            si.setMediaStatus(MediaUpdateStatus.ACTIVE);
                            if (mCallListener != null) {
                                mCallListener.onCallError(mCallIds.get(callId), SIPStatus.SIP_MEDIA_UPDATE_ERROR.getCode(), PjsuaHelper.pjStr2String(porig.getStatus_text()));
                            }
                        } else if (mediaStatus == MediaUpdateStatus.REQUESTING_RESUME) {
                            si.setMediaStatus(MediaUpdateStatus.ON_HOLD);
                            if (mCallListener != null) {
                                mCallListener.onCallError(mCallIds.get(callId), SIPStatus.SIP_MEDIA_UPDATE_ERROR.getCode(), PjsuaHelper.pjStr2String(porig.getStatus_text()));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Records the call path reported for the call. A session not seen before is created as ACTIVE
     * without any event, so the next ended INVITE transaction reports it. For a known session, an
     * event fires unless it is a v2v session still ESTABLISHING, which keeps waiting for
     * onCallTsxState.
     */
    public void updateSessionCallPath(int callId, pj_str_t call_path) {
        synchronized (onGoingSessions) {
            String sCallPath = PjsuaHelper.pjStr2String(call_path);
            SessionInfo si = onGoingSessions.get(callId);

            if (si == null) {
                log.warning("Received call path update for session with no media information " + callId);
                si = new SessionInfo(MediaUpdateStatus.ACTIVE, sCallPath, false);
                onGoingSessions.put(callId, si);
            } else {
                si.setCallPath(sCallPath);

                // This is the case when a call is established without any re-invite. The only way to fire the
                // call established is on receiving the call path information because we do not expect a re-invite.
                if (!si.reInviteExpected()) {
                    // Make sure that we move towards the established status if we are still in the initial status
                    if(si.getMediaStatus() == MediaUpdateStatus.ESTABLISHING) {
                        si.setMediaStatus(MediaUpdateStatus.ACTIVE);
                    }
                    notifyListenersOfMediaActiveAndCallEstablishment(si, callId);
                }
            }
        }
    }

    /**
     * Replaces the sound-device audio sent to the peer with a WAV file: slot 0 is disconnected
     * from the call port and a player port is connected instead. One player is created per call
     * and reused on repeated starts, in which case outboundFilePath is not opened again.
     */
    @Override
    public void startPlayingLocalFileInCall(SIPCallId sipCallId, String outboundFilePath) {
        int selectedCallId = PjsuaHelper.getPjsuaCallId(sipCallId);

        if (selectedCallId == PjsuaHelper.INVALID_ID) {
            log.severe("Got wrong call ID from " + sipCallId + " trying to play local file.");
            return;
        }

        int callConfPort = pjsua.pjsua_call_get_conf_port(selectedCallId);

        if (pjsua.PJ_TRUE == pjsua.is_pj_error_response(callConfPort)) {
            log.severe("Error getting conference port: " + callConfPort);
            return;
        }

        pjsua.pjsua_conf_disconnect(0, callConfPort); // Stop transmitting sound device audio to the call

        int wavPlayerId;
        if (!playingCalls.containsKey(selectedCallId)) {
            int[] wavId = new int[1];
            pjsua.pjsua_player_create(new pj_str_t(outboundFilePath), 0, wavId);

            wavPlayerId = wavId[0];
            playingCalls.put(selectedCallId, wavPlayerId);
        } else {
            wavPlayerId = playingCalls.get(selectedCallId);
        }

        // The player feeds only the call port, so the peer hears the file but the local speaker
        // does not.
        pjsua.pjsua_conf_connect(pjsua.pjsua_player_get_conf_port(wavPlayerId), callConfPort);
    }

    /**
     * Undoes startPlayingLocalFileInCall: it removes and destroys the player, unhooks it from the
     * call and reconnects slot 0 so the peer hears the sound device again. The player is destroyed
     * on both the error path and the normal path.
     */
    @Override
    public void stopPlayingLocalFileInCall(SIPCallId mCallId) {
        int callId = PjsuaHelper.getPjsuaCallId(mCallId);
        Integer wavId = playingCalls.remove(callId);

        if (wavId == null) {
            return;
        }

        int wavPlayerConfPort = pjsua.pjsua_player_get_conf_port(wavId);

        int callConfPort = pjsua.pjsua_call_get_conf_port(callId);

        if ((pjsua.PJ_TRUE == pjsua.is_pj_error_response(callConfPort)) ||
                (pjsua.PJ_TRUE == pjsua.is_pj_error_response(wavPlayerConfPort))) {
            log.severe("Error getting conference port (" + callConfPort + ") or wav player port (" + wavPlayerConfPort + ")");
            pjsua.pjsua_player_destroy(wavId);
            return;
        }

        pjsua.pjsua_conf_disconnect(wavPlayerConfPort, callConfPort);
        pjsua.pjsua_player_destroy(wavId);
        pjsua.pjsua_conf_connect(0, callConfPort);
    }

    @Override
    public void simulateConnectionLostOnCall(SIPCallId sipCallId) {
        int callId = PjsuaHelper.getPjsuaCallId(sipCallId);

        if (mCallIds.containsKey(callId)) {
        }
    }

    @Override
    public void simulateConnectionRecoveryOnCall(SIPCallId sipCallId) {
        int callId = PjsuaHelper.getPjsuaCallId(sipCallId);

        if(mCallIds.containsKey(callId)) {
        }
    }

    /**
     * Returns true after re-sending the hang-up when this pjsua id was hung up locally and pjsua
     * still reports the same SIP Call-ID; onCallMediaState then skips reconnecting audio. A
     * different Call-ID means the slot now carries another call, which is handled normally.
     */
    private boolean checkForHungUpCall(int callId, pjsua_call_info callInfo) {
        if (hungUpCalls.containsKey(callId)) {
            String callIdStr = hungUpCalls.get(callId);

            // The media came back for a call we already hung up, so hang it up again
            if (callIdStr.equals(PjsuaHelper.pjStr2String(callInfo.getCall_id()))) {
                log.warning("Hanging up call again " + callIdStr);
                if (sipHangCall(callId) != SIPStatus.SIP_SUCCESS) {
                    log.severe("Error rehanging call: " + callIdStr);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Recorder ids of one call: the in recorder holds the remote party's audio, the out recorder
     * the local sound device's audio.
     */
    private class RecordingInfo {
        private final int inStreamId;
        private final int outStreamId;

        public RecordingInfo(int inStreamId, int outStreamId) {
            this.inStreamId = inStreamId;
            this.outStreamId = outStreamId;
        }

        public int getInStreamId() {
            return inStreamId;
        }

        public int getOutStreamId() {
            return outStreamId;
        }
    }

    /**
     * This inner class holds the information regarding an specific on-going session.
     */
    private class SessionInfo {
        /**
         * Number of ended INVITE transactions needed before an establishing call counts as active:
         * two when a re-INVITE is expected, one otherwise.
         */
        private static final int NUM_TSX_TERMINATIONS_WITH_RE_INVITES = 2;
        private static final int NUM_TSX_TERMINATIONS_WITHOUT_RE_INVITES = 1;
        /**
         * Call path strings as received in updateSessionCallPath. v2v is the default for new
         * sessions and the only path on which a re-INVITE is expected; v2pbx and pbx2v mark
         * external calls.
         */
        private static final String SYTETIX_TO_SYTETIX_CALL_PATH = "v2v";
        private static final String SYTETIX_TO_PBX = "v2pbx";
        private static final String PBX_TO_SYTETIX = "pbx2v";

        // Have we returned the 'onCallEstablished()' to the listener?
        private boolean established = false;
        /**
         * Ended INVITE transactions since the last notification; raised in onCallTsxState and
         * reset after each established, resumed or hold notification.
         */
        private int numberOfTsxTerminationReceived = 0;
        private PjsuaCallMngr.MediaUpdateStatus status;
        private String callPath;
        /**
         * Empty-buffer reports counted by onBufferStatus and exposed through getCallStats.
         */
        private int numberStreamDowns = 0;

        public SessionInfo(MediaUpdateStatus state, String callPath, boolean established) {
            this.status = state;
            this.callPath = callPath;
            this.established = established;
        }

        /**
         * Default for a call first seen through media, transactions or hold requests: ESTABLISHING
         * on the v2v path and not established, so a re-INVITE is expected until the path or the
         * status changes.
         */
        public SessionInfo() {
            this(MediaUpdateStatus.ESTABLISHING, SYTETIX_TO_SYTETIX_CALL_PATH, false);
        }

        public void setMediaStatus(PjsuaCallMngr.MediaUpdateStatus status) {
            this.status = status;
        }

        public PjsuaCallMngr.MediaUpdateStatus getMediaStatus() {
            return this.status;
        }

        public void setCallPath(String callPath) {
            this.callPath = callPath;
        }

        public String getCallPath() {
            return this.callPath;
        }

        public boolean isEstablished() {
            return this.established;
        }

        public void setEstablished(boolean established) {
            this.established = established;
        }

        public int getNumberOfTsxTerminationReceived() {
            return this.numberOfTsxTerminationReceived;
        }

        public void increaseNumberOfTsxTerminationReceived() {
            this.numberOfTsxTerminationReceived++;
        }

        public void resetNumberOfTsxTerminationReceived() {
            this.numberOfTsxTerminationReceived = 0;
        }

        /**
         * The threshold follows reInviteExpected at the moment of the check; for example, a
         * counter of 1 is enough for a v2pbx session but not for an establishing v2v one.
         */
        public boolean isMaxTsxTerminationsReached() {
            boolean isMaxReached = false;
            boolean reInviteExpected =  reInviteExpected();

            //Check if we reached the expected number of TSX to be fired
            if (reInviteExpected) {
                isMaxReached = numberOfTsxTerminationReceived >= NUM_TSX_TERMINATIONS_WITH_RE_INVITES;
            } else {
                isMaxReached = numberOfTsxTerminationReceived >= NUM_TSX_TERMINATIONS_WITHOUT_RE_INVITES;
            }

            return isMaxReached;
        }

        /**
         * A re-invite is expected only on a v2v path while the session is still establishing.
         * callPath and status must both be non-null when this is called.
         */
        public boolean reInviteExpected() {
            return this.callPath.equals(SYTETIX_TO_SYTETIX_CALL_PATH) &&
                    this.status.equals(MediaUpdateStatus.ESTABLISHING);
        }

        /**
         * Used by onBufferStatus to suppress stream-down reports while silence on the stream is
         * expected.
         */
        public boolean isMediaOnHoldOrRequestingHold() {
            return this.status.equals(MediaUpdateStatus.REQUESTING_HOLD) || this.status.equals(MediaUpdateStatus.ON_HOLD);
        }

        public int getNumberStreamDowns() {
            return numberStreamDowns;
        }

        public void onStreamDown() {
            this.numberStreamDowns++;
        }

        /**
         * v2v or any other path string counts as internal; onCallResumed receives this flag.
         */
        public boolean isExternalCall() {
            return callPath.equals(SYTETIX_TO_PBX) || callPath.equals(PBX_TO_SYTETIX);
        }

    }
}
