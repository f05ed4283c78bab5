/*
 * Call-control operations of the SIP stack: placing, answering, rejecting and hanging up calls,
 * sending DTMF and extensions, hold and resume, two kinds of transfer, statistics, transmit
 * volume, local file playback, connection-loss simulation and call preparation. Calls are named by
 * SIPCallId, and most operations report their outcome as a SIPStatus. Events come back through the
 * CallListener registered with registerCallListener.
 */
package com.sytetix.sip;

import com.sytetix.sip.stats.CallStats;

public interface SIPCallManager {

	public void registerCallListener(CallListener callListener);

	public SIPStatus makeCall(String destUri, SIPCallId callId, String calledName, String uniqueCallToken,
			String bssid);

	public SIPStatus hangCall(SIPCallId callId);

	public void hangCalls();

	public SIPStatus rejectCall(SIPCallId callId);

	public SIPStatus acceptCall(SIPCallId callId);

	public SIPStatus sendDTMF(SIPCallId callId, DTMF transmitDigit);

	public SIPStatus setCallOnHold(SIPCallId callId);

	public SIPStatus resumeOnHoldCall(SIPCallId callId);

	public SIPStatus transferCall(SIPCallId fromCallId, String destUri);

	public SIPStatus transferAndReplaceCall(SIPCallId fromCallId, SIPCallId toCallId);
	
	public SIPStatus sendExtension(SIPCallId callId, String extension);

	public CallStats getCallStats(SIPCallId callId);
	
	public void setTransmitVolume(SIPCallId callId, float volume);

	/**
	 *<br>===================================================================
	 * <p>
	 * Description :启用指定呼叫的媒体通道回调 To enable the stream notification to application
	 * <p>
	 * =================================================================== 
	 * @param callId
	 * sip呼叫id
	 */
	public void enableStreamNotifications(SIPCallId callId);

	public void startPlayingLocalFileInCall(SIPCallId callId, String path);

	public void stopPlayingLocalFileInCall(SIPCallId callId);
	
	public void simulateConnectionLostOnCall(SIPCallId callId);
	
	public void simulateConnectionRecoveryOnCall(SIPCallId callId);

	public SIPStatus prepareForCall();

	public SIPStatus discardPreparedCall();
}
