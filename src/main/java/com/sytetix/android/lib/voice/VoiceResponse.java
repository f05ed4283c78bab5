/*
 * VapMessage subclass carrying a call event or outcome: a response type and call id, plus optional
 * DTMF, caller display name and number, error code and text, call statistics and a new call UUID.
 * Every constructor routes through the private reset, which first calls the parent's reset and
 * then overwrites the seven core fields. The public reset() clears the same fields through that
 * path. appendFieldsToString adds these fields after the parent's output. isMediaUpdateError and
 * isMediaTimeoutError classify errorCode against SIPStatus codes.
 */
package com.sytetix.android.lib.voice;

import com.sytetix.protocol.vap.message.VapMessage;
import com.sytetix.sip.DTMF;
import com.sytetix.sip.SIPCallId;
import com.sytetix.sip.SIPStatus;

public class VoiceResponse extends VapMessage {

	private static final String VOICE_RESP_TYPE_KEY = "respType";
	private static final String CALL_ID_KEY = "callId";
	private static final String DTMF_IF_KEY = "dtmfId";
	private static final String DISPLAY_NAME_KEY = "displayName";
	private static final String DISPLAY_NUMBER_KEY = "displayNumber";
	private static final String ERROR_CODE = "errorCode";
	private static final String ERROR_STATUS_TXT = "errorStatusTXT";

	/**
	 * Event kinds a response can report; the type is also printed as the first field line.
	 */
	public static enum RespType {
		VR_CALL_ERROR, VR_CALL_HANG_UP, VR_CALL_RINGING, VR_CALL_STARTED, VR_CALL_ESTABLISHED, VR_CALL_ON_HOLD, VR_CALL_RESUMED, VR_DTMF_RECEIVED, VR_CALL_TRANSFERRED, VR_CALL_TRANSFER_ERROR, VR_CALL_STREAM_DOWN, VR_CALL_STREAM_UP, VR_CALLER_ID_UPDATE, VR_CALL_UUID_UPDATED,
		VR_CALL_EARLY_MEDIA,
		VR_CALL_STATS
	};

	private SIPCallId callId;
	private DTMF dtmfId;
	private RespType vRespType;

	private String displayName;
	private String displayNumber;

	/**
	 * Set only through setCallStats; no reset path touches it, and appendFieldsToString does not
	 * print it.
	 */
	private VoiceCallStats callStats;
	private String errorStatus;
	private Integer errorCode;
	/**
	 * Set only through setNewCallUuid; like callStats it is neither reset nor printed.
	 */
	private String newCallUuid;

	/**
	 * Full form; the other constructors are shorthands that pass null for whatever they omit.
	 */
	public VoiceResponse(RespType respType, SIPCallId callId, DTMF dtmfId,
			String toDisplayName, String toDisplayNumber, Integer errorCode,
			String errorStatusTxt) {
		reset(respType, callId, dtmfId, toDisplayName, toDisplayNumber,
				errorCode, errorStatusTxt);
	}

	public VoiceResponse(RespType respType, SIPCallId callId, DTMF dtmfId,
			String toDisplayName, String toDisplayNumber, Integer errorCode) {
		reset(respType, callId, dtmfId, toDisplayName, toDisplayNumber,
				errorCode, null);
	}

	/**
	 * Error form: DTMF and display fields are null, while errorCode and errorStatusTxt are kept.
	 */
	public VoiceResponse(RespType respType, SIPCallId callId, Integer errorCode,
			String errorStatusTxt) {
		reset(respType, callId, null, null, null, errorCode, errorStatusTxt);
	}

	public VoiceResponse(RespType respType, SIPCallId callId) {
		reset(respType, callId, null, null, null, null, null);
	}

	/**
	 * Returns this typed as VapMessage, so the public reset() can return its result directly.
	 */
	private VapMessage reset(RespType vResp, SIPCallId callId, DTMF dtmf,
			String toDisplayName, String toDisplayNumber, Integer errorCode,
			String errorStatusTxt) {
		// The parent state is cleared first, so the assignments below are the final values for
		// these seven fields.
		super.reset();
		this.vRespType = vResp;
		this.callId = callId;
		this.dtmfId = dtmf;
		this.displayName = toDisplayName;
		this.displayNumber = toDisplayNumber;
		this.errorCode = errorCode;
		this.errorStatus = errorStatusTxt;

		return this;
	}

	/**
	 * Every constructor argument becomes null here, including the response type and call id.
	 */
	@Override
	public VapMessage reset() {
		return reset(null, null, null, null, null, null, null);
	}

	@Override
	protected void appendFieldsToString(StringBuffer buff) {
		// Parent fields come first, so this class's lines follow them in the output.
		super.appendFieldsToString(buff);

		buff.append(" respType: ");
		buff.append(vRespType);
		buff.append("\n");

		// Unlike the optional fields this is written unconditionally, so a null id prints as
		// "callId: null".
		buff.append(" callId: ");
		buff.append(callId);
		buff.append("\n");

		if (dtmfId != null) {
			buff.append(" dtmfId: ");
			buff.append(dtmfId);
			buff.append("\n");
		}

		if (displayName != null) {
			buff.append(" displayName: ");
			buff.append(displayName);
			buff.append("\n");
		}

		if (displayNumber != null) {
			buff.append(" displayNumber: ");
			buff.append(displayNumber);
			buff.append("\n");
		}

		if (errorCode != null) {
			buff.append(" errorCode: ");
			buff.append(errorCode);
			buff.append("\n");
		}

		if (errorStatus != null) {
			buff.append(" errorStatusTXT: ");
			buff.append(errorStatus);
			buff.append("\n");
		}

	}

	public SIPCallId getCallId() {
		return callId;
	}

	public void setCallId(SIPCallId callId) {
		this.callId = callId;
	}

	public RespType getRespType() {
		return vRespType;
	}

	public void setRespType(RespType vRespType) {
		this.vRespType = vRespType;
	}

	public DTMF getDtmfId() {
		return dtmfId;
	}

	public void setDtmfId(DTMF dtmfId) {
		this.dtmfId = dtmfId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayNumber() {
		return displayNumber;
	}

	public void setDisplayNumber(String displayNumber) {
		this.displayNumber = displayNumber;
	}

	public VoiceCallStats getCallStats() {
		return callStats;
	}

	public void setCallStats(VoiceCallStats callStats) {
		this.callStats = callStats;
	}

	public Integer getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(Integer errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * A null errorCode returns false before any comparison. Otherwise it is true when the code
	 * equals any of three SIPStatus codes: media update error, invalid media update operation, or
	 * media operation timeout.
	 */
	public boolean isMediaUpdateError() {
		return errorCode != null
				&& (errorCode.equals(SIPStatus.SIP_MEDIA_UPDATE_ERROR.getCode())
				|| errorCode.equals(SIPStatus.SIP_INVALID_MEDIA_UPDATE_OPERATION.getCode())
				|| errorCode.equals(SIPStatus.SIP_MEDIA_OPERATION_TIMEOUT.getCode()));
	}

	/**
	 * Checks only the timeout code. That code is also in isMediaUpdateError's list, so any
	 * response for which this is true also reports isMediaUpdateError.
	 */
	public boolean isMediaTimeoutError() {
		return errorCode != null
				&& errorCode.equals(SIPStatus.SIP_MEDIA_OPERATION_TIMEOUT.getCode());
	}

	public String getErrorStatus() {
		return errorStatus;
	}

	public void setErrorStatus(String errorStatus) {
		this.errorStatus = errorStatus;
	}

	public String getNewCallUuid() {
		return newCallUuid;
	}

	public void setNewCallUuid(String newCallUuid) {
		this.newCallUuid = newCallUuid;
	}
}
