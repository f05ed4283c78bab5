package com.sytetix.android.lib.storage.voice;

import com.sytetix.android.lib.voice.MediaStatusStateMachine;
import com.sytetix.protocol.util.DateUtil;
import com.sytetix.sip.SIPCallId;

import java.util.Date;

/**
 * Call info of an ongoing call, which tracks the call's media status through a MediaStatusStateMachine.
 */
public class OngoingCallInfo extends CallInfo implements MediaStatusStateMachine.MediaStatusStateHandler {

	/**
	 * Notified of the media status changes of the call.
	 */
	public interface OngoingCallInfoListener {
		/**
		 * Called when the media of the call becomes active or inactive.
		 *
		 * @param callId The callId of the call
		 * @param mediaActive Whether the media of the call is active
		 */
		void onMediaActive(SIPCallId callId, boolean mediaActive);

		/**
		 * Called when the call is on hold.
		 * @param callId The callId of the call which is on hold
		 */
		void onHold(SIPCallId callId);

		/**
		 * Called when resuming the call is being requested.
		 * @param callId The callId of the call to be resumed.
		 */
		void requestingResume(SIPCallId callId);

		/**
		 * Called when placing the call on hold is being requested.
		 *
		 * @param callId The callID to be placed on hold.
		 */
		void requestingHold(SIPCallId callId);
	}

	private MediaStatusStateMachine mediaStatusStateMachine;
	private SIPCallId callId;
	private String mediaActiveTimestamp;
	private OngoingCallInfoListener listener;

	/**
	 * DateUtil.getDateString output is cut at this index, so the stored timestamp keeps only the
	 * characters from index 11 on.
	 */
	private final int TIMESTAMP_DATE_OFFSET = 11;
	public OngoingCallInfo(BPartyInfo calledParty, SIPCallId callId, OngoingCallInfoListener ongoingCallInfoListener) {
		super(calledParty);
		this.callId = callId;
		// The state machine reports media changes back through this object, which forwards each
		// one to the listener with the current callId. The listener is called without a null
		// check, so it must be non-null.
		this.mediaStatusStateMachine = new MediaStatusStateMachine(this);
		this.listener = ongoingCallInfoListener;
	}

	public MediaStatusStateMachine getMediaStatusStateMachine() {
		return mediaStatusStateMachine;
	}

	public void setMediaStatusStateMachine(MediaStatusStateMachine mediaStatusStateMachine) {
		this.mediaStatusStateMachine = mediaStatusStateMachine;
	}

	/**
	 * Callbacks after this call report the new id.
	 */
	public void setCallId(SIPCallId callId) {
		this.callId = callId;
	}

	/* MediaStatusStateMachine.MediaStatusStateHandler implementation */

	@Override
	public void mediaActive(boolean mediaActive) {
		// The time is taken before the listener runs. The field is only updated afterwards, so a
		// listener that reads getMediaActiveTimestamp() sees the previous value, or null on the
		// first change.
		Date date = DateUtil.getNtpAdjustedNow();
		listener.onMediaActive(callId, mediaActive);
		mediaActiveTimestamp = DateUtil.getDateString(date).substring(TIMESTAMP_DATE_OFFSET);
	}

	@Override
	public void requestingHold() {
		listener.requestingHold(callId);
	}

	@Override
	public void onHold() {
		listener.onHold(callId);
	}

	@Override
	public void requestingResume() {
		listener.requestingResume(callId);
	}

	public String getMediaActiveTimestamp() {
		return mediaActiveTimestamp;
	}

}
