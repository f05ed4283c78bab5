/*
 * Turns SIP call events into VoiceResponse messages for the app and drives ringtone and in-call
 * audio state. Most CallListener callbacks log, wrap their event type and SIPCallId (plus codes, a
 * DTMF digit or caller details where given) in a VoiceResponse and enqueue it under
 * VOICE_RESP_TYPE through the SytetixAppCommunicator; some also call the VoiceDeviceManager built
 * in the constructor or the SIP call manager. The sendRespToApp overloads funnel into the single
 * VoiceResponse version, and the stream and caller-ID callbacks use a synchronized variant.
 */
package com.sytetix.android.lib.service.server;

import android.content.Context;

import com.sytetix.android.lib.service.app.SytetixAppCommunicator;
import com.sytetix.android.lib.service.type.SytetixIpcVoiceMessageType;
import com.sytetix.android.lib.voice.VoiceCallStats;
import com.sytetix.android.lib.voice.VoiceDeviceManager;
import com.sytetix.android.lib.voice.VoiceResponse;
import com.sytetix.android.lib.voice.VoiceResponse.RespType;
import com.sytetix.android.util.SystemUtil;
import com.sytetix.sip.CallListener;
import com.sytetix.sip.DTMF;
import com.sytetix.sip.SIPCallId;
import com.sytetix.sip.SIPConfiguration;
import com.sytetix.sip.SytetixSIPClient;
import com.sytetix.sip.stats.CallStats;

import java.util.logging.Logger;

public class SytetixServiceSipCallListener implements CallListener {
    private static Logger log = Logger.getLogger(SytetixServiceSipCallListener.class.getName());
    private SytetixAppCommunicator appCommunicator;
    private SytetixSIPClient sipClient;
    private VoiceDeviceManager deviceManager;

    public SytetixServiceSipCallListener(SytetixAppCommunicator communicator, SytetixSIPClient sipClient, Context context) {
        this.appCommunicator = communicator;
        this.sipClient = sipClient;
        // Each listener builds its own device manager from the context and SIP client; it is used
        // for ringtone playback and the switch to in-call audio.
        this.deviceManager = new VoiceDeviceManager(context, sipClient);
    }

    protected void sendRespToApp(RespType respType, SIPCallId scid) {
        // The null is routed to the DTMF overload, the only three-argument form, so the response
        // carries no DTMF digit.
        sendRespToApp(respType, scid, null);
    }

    protected void sendRespToApp(RespType respType, SIPCallId scid, int code, String msg) {
        // The code is boxed so it fits the response's Integer code field.
        VoiceResponse voiceResponse = new VoiceResponse(respType, scid, Integer.valueOf(code), msg);
        sendRespToApp(voiceResponse);
    }

    protected void sendRespToApp(RespType respType, SIPCallId scid, DTMF dtmf) {
        VoiceResponse voiceResponse = new VoiceResponse(respType, scid, dtmf, null, null, null, null);
        sendRespToApp(voiceResponse);
    }

    protected void sendRespToApp(RespType respType, SIPCallId scid, String newCallerId, String callerName) {
        VoiceResponse voiceResponse = new VoiceResponse(respType, scid, null, newCallerId, callerName, null);
        sendRespToApp(voiceResponse);
    }

    /**
     * Synchronized on this listener, so concurrent stream and caller-ID callbacks enqueue one at a
     * time; the other overloads take no lock. newCallUuid is attached only when non-null.
     */
    protected synchronized void threadSafeSendRespToApp(RespType respType, SIPCallId scid, String newCallerId, String callerName, String newCallUuid) {
        VoiceResponse voiceResponse = new VoiceResponse(respType, scid, null, newCallerId, callerName, null);
        if (newCallUuid != null) {
            voiceResponse.setNewCallUuid(newCallUuid);
        }
        sendRespToApp(voiceResponse);
    }

    protected void sendRespToApp(VoiceResponse voiceResponse) {
        log.info("Sending voice response type to app: \n" + voiceResponse);
        // Every response uses the same VOICE_RESP_TYPE; the RespType inside the VoiceResponse is
        // what distinguishes them.
        appCommunicator.enqueueMessageToApp(SytetixIpcVoiceMessageType.VOICE_RESP_TYPE, voiceResponse);
    }

    @Override
    public void onIncomingCall(String callerInfo, SIPCallId scid){
        log.severe("Received incoming call; this should NOT happen in Platform");
        // Incoming calls are accepted at once and nothing is sent to the app, even though the log
        // marks them as unexpected.
        sipClient.getCallManager().acceptCall(scid);
    }

    @Override
    public void onCallRinging(SIPCallId scid) {
        log.info("Received call ringing");
        sendRespToApp(RespType.VR_CALL_RINGING, scid);
        // The ringtone started here is stopped by onCallRejected and onCallError.
        deviceManager.playRingtone();
    }

    @Override
    public void onEarlyMedia(SIPCallId scid) {
        log.info("Received early media");
        sendRespToApp(RespType.VR_CALL_EARLY_MEDIA, scid);
        // Early media switches the device to in-call audio, as onCallConfirmed does.
        deviceManager.transitionToInCall();
    }

    @Override
    public void onCallEstablished(SIPCallId scid) {
        log.info("Received call established");
        sendRespToApp(RespType.VR_CALL_ESTABLISHED, scid);
    }

    @Override
    public void onCallRejected(SIPCallId scid, int code, String msg) {
        log.info("Received call rejected");
        sendRespToApp(RespType.VR_CALL_ERROR, scid, code, msg);
        deviceManager.stopRingtone();
    }

    @Override
    public void onCallError(SIPCallId scid, int code, String msg) {
        log.info("Received call error");
        sendRespToApp(RespType.VR_CALL_ERROR, scid, code, msg);
        deviceManager.stopRingtone();
    }

    @Override
    public void onCallSetOnHold(SIPCallId scid) {
        log.info("Received call set on hold");
        sendRespToApp(RespType.VR_CALL_ON_HOLD, scid);
    }

    @Override
    public void onCallResumed(SIPCallId scid, boolean externalCall) {
        log.info("Received call resumed and is external call: " + externalCall);
        sendRespToApp(RespType.VR_CALL_RESUMED, scid);
        // Transmit volume is raised only on CT50 devices and only for an external call.
        if (SystemUtil.isCt50() && externalCall) {
            sipClient.getCallManager().setTransmitVolume(scid, SIPConfiguration.txVolume);
            log.info("Increased transmit volume for CT50 external call to " + SIPConfiguration.txVolume);
        }
    }

    @Override
    public void onCallHangUp(SIPCallId scid) {
        log.info("Received call hangup");
        // Statistics are read and enqueued before the hang-up response, so VR_CALL_STATS is
        // enqueued ahead of VR_CALL_HANG_UP for the same call; this enqueue bypasses the logging
        // overload.
        CallStats stats = sipClient.getCallManager().getCallStats(scid);
        VoiceResponse stats_resp = new VoiceResponse(RespType.VR_CALL_STATS, scid);
        stats_resp.setCallStats(new VoiceCallStats(stats));
        appCommunicator.enqueueMessageToApp(SytetixIpcVoiceMessageType.VOICE_RESP_TYPE, stats_resp);

        sendRespToApp(RespType.VR_CALL_HANG_UP, scid);
    }

    @Override
    public void onDtmfDigit(SIPCallId scid, DTMF digit) {
        log.info("Received DTMF");
        sendRespToApp(RespType.VR_DTMF_RECEIVED, scid, digit);
    }

    @Override
    public void onCallTransferred(SIPCallId scid) {
        log.info("Received call transferred");
        sendRespToApp(RespType.VR_CALL_TRANSFERRED, scid);
    }

    @Override
    public void onCallTransferError(SIPCallId scid, int code) {
        log.info("Received call transfer error");
        // The SIP code is dropped; the app receives only the transfer-error type and call id.
        sendRespToApp(RespType.VR_CALL_TRANSFER_ERROR, scid);
    }

    @Override
    public void onStreamDown(SIPCallId scid) {
        log.info("Received stream down");
        threadSafeSendRespToApp(RespType.VR_CALL_STREAM_DOWN, scid, null, null, null);
    }

    @Override
    public void onStreamUp(SIPCallId scid) {
        log.info("Received stream up");
        threadSafeSendRespToApp(RespType.VR_CALL_STREAM_UP, scid, null, null, null);
    }

    @Override
    public void onCallerIdUpdate(SIPCallId scid, String newCallerId, String callerName, String newCallUuid) {
        log.info("Received caller ID update");
        threadSafeSendRespToApp(RespType.VR_CALLER_ID_UPDATE, scid, newCallerId, callerName, newCallUuid);
    }

    @Override
    public void onCallUUIDReception(SIPCallId scid) {
        log.info("Received call UUID");
        // The two nulls resolve to the String/String overload, because null cannot bind to the int
        // form.
        sendRespToApp(RespType.VR_CALL_UUID_UPDATED, scid, null, null);
    }

    @Override
    public void onCallConfirmed(SIPCallId scid) {
        // No response goes to the app for a confirmed call; only the device manager is updated.
        deviceManager.transitionToInCall();
    }
}
