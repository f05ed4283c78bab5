/*
 * Produces device side effects around a call: a ringback tone for outgoing calls, a short
 * vibration when an incoming call is ready, and enabling the microphone once the call is in
 * progress. playRingtone and stopRingtone are meant to be paired. Two flags make sure stopTone
 * runs only for a tone this instance started.
 */
package com.sytetix.android.lib.voice;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.lib.service.server.SytetixServiceSipCallListener;
import com.sytetix.sip.SytetixSIPClient;

import java.util.logging.Logger;

public class VoiceDeviceManager {

    private static Logger log = Logger.getLogger(SytetixServiceSipCallListener.class.getName());

    /**
     * One generator, on the voice-call stream at volume 90, is shared by all instances, while the
     * ringtonePlaying flag belongs to each instance.
     */
    private static final ToneGenerator ringToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 90);

    private static final int INCOMING_CALL_READY_VIBRATE_MILLIS = 80;

    private Context context;
    private SytetixSIPClient sipClient;
    private SytetixSharedPreferences sharedPreferences;
    private boolean establishingOutgoingCall;
    private boolean ringtonePlaying;

    public VoiceDeviceManager(Context context, SytetixSIPClient sipClient) {
        this.context = context;
        this.sipClient = sipClient;
        sharedPreferences = SytetixSharedPreferences.getInstance();
    }

    /**
     * Outgoing calls stop the ringback, and incoming calls vibrate for 80 ms if that preference is
     * set. The microphone is enabled whenever the delayed-mic preference is on, whatever the call
     * direction.
     */
    public void transitionToInCall() {
        if (VoiceInfoManager.getInstance().establishingOutgoingCall()) {
            this.stopRingtone();
        } else if (sharedPreferences.getVoiceIncomingCallReadyVibration()) {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(INCOMING_CALL_READY_VIBRATE_MILLIS);
            log.fine("Incoming Call ready vibration");
        }
        if (sharedPreferences.getVoiceDelayedMic()) {
            sipClient.getSIPStack().enableMicrophone();
            log.fine("Call microphone enabled");
        }
    }

    public void playRingtone() {
        if (shouldPlayRingtone()) {
            ringToneGenerator.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK);
            ringtonePlaying = true;
            log.fine("Outgoing ringtone started");
        }
        // Set even when no tone was started, and cleared again by stopRingtone.
        establishingOutgoingCall = true;
    }

    public void stopRingtone() {
        // Remembers whether playRingtone started the tone, so stopTone follows only a ringback
        // that was started.
        if (establishingOutgoingCall && ringtonePlaying) {
            ringToneGenerator.stopTone();
            ringtonePlaying = false;
            log.fine("Outgoing ringtone stopped");
        }
        establishingOutgoingCall = false;
    }

    public boolean shouldPlayRingtone() {
        // The delayed-mic preference alone also turns the ringback on.
        return sharedPreferences.playOutgoingCallRingtone() || sharedPreferences.getVoiceDelayedMic();
    }

}
