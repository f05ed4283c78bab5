package com.sytetix.sip;

/**
 * Per-call events from the SIP stack, identified by SIPCallId. Listeners are registered through
 * SIPCallManager.registerCallListener.
 */
public interface CallListener {

	/**
	 * 通话来电
	 * 
	 * @param callerInfo
	 * @param callId
	 */
	public void onIncomingCall(String callerInfo, SIPCallId callId);

	/**
	 * 通话回铃
	 * 
	 * @param callId
	 */
	public void onCallRinging(SIPCallId callId);

	/**
	 * 通话确认
	 * 
	 * @param callId
	 */
	public void onCallConfirmed(SIPCallId callId);

	/**
	 * 接入媒体流
	 * 
	 * @param callId
	 */
	public void onStreamUp(SIPCallId callId);

	/**
	 * 断开媒体流
	 * 
	 * @param callId
	 */
	public void onStreamDown(SIPCallId callId);

	/**
	 * 呼叫建立（呼叫被接受）
	 * 
	 * @param callId
	 */
	public void onCallEstablished(SIPCallId callId);

	/**
	 * 呼叫挂机/通话已结束
	 * 
	 * @param callId
	 */
	public void onCallHangUp(SIPCallId callId);

	/**
	 * 呼叫被拒绝
	 * 
	 * @param callId
	 * @param errorCode
	 * @param reason
	 */
	public void onCallRejected(SIPCallId callId, int errorCode, String reason);

	/**
	 * 未能接受这个通话
	 * 
	 * @param callId
	 * @param errorCode
	 * @param reason
	 */
	public void onCallError(SIPCallId callId, int errorCode, String reason);

	/**
	 * 通话转接失败
	 * 
	 * @param callId
	 * @param code
	 *            错误代码
	 */
	public void onCallTransferError(SIPCallId callId, int code);

	/**
	 * 通话成功转接
	 * 
	 * @param callId
	 */
	public void onCallTransferred(SIPCallId callId);

	/**
	 * 通话开启早期媒体流
	 * 
	 * @param callId
	 */
	public void onEarlyMedia(SIPCallId callId);

	public void onCallerIdUpdate(SIPCallId callId, String callerDisplayName, String callerExtension, String callUuid);

	/**
	 * The digit is one of the 16 DTMF tones.
	 */
	public void onDtmfDigit(SIPCallId callId, DTMF digit);

	public void onCallSetOnHold(SIPCallId callId);

	public void onCallResumed(SIPCallId callId, boolean externalCall);
	
	public void onCallUUIDReception(SIPCallId callId);

}
