/*
 * Callbacks for call and media lifecycle events. Media events are keyed by SIP call id,
 * establishment and finish by a notification id string, and missed-call events carry no id.
 */
package com.sytetix.android.lib.voice;

import com.sytetix.sip.SIPCallId;

public interface VoiceInfoListener {
    void onMediaActive(SIPCallId sipCallId, boolean silentCall);
    void onCallEstablished(String callNotifId);
    void requestingHold(SIPCallId sipCallId);
    void onHold(SIPCallId sipCallId);
    void requestingResume(SIPCallId sipCallId);
    void onCallFinished(String callNotifId);
    void onMissedCall();
    void onMissedCallsReset();
    void outgoingCallTimedOut(SIPCallId sipCallId);
}
