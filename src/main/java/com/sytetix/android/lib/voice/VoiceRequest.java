/*
 * Serializable value object describing one voice request: a request type plus optional caller,
 * callee, display name, unique id, call id, DTMF, destination call id and extension. Every
 * constructor chains to the seven-argument one, so fields a constructor does not take stay null.
 * The destination call id and extension can only be filled through their setters.
 * appendFieldsToString writes one " name: value" line per populated field into a caller-supplied
 * StringBuffer.
 */
package com.sytetix.android.lib.voice;

import com.sytetix.sip.DTMF;
import com.sytetix.sip.SIPCallId;

import java.io.Serializable;

public class VoiceRequest implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String VOICE_REQ_TYPE_KEY = "reqType";
	private static final String FROM_MSG_KEY = "from";
	private static final String TO_MSG_KEY = "to";
	private static final String DISPLAY_KEY = "display";
	private static final String CALL_ID_KEY = "callId";
	private static final String UNIQUE_ID_KEY = "uniqueId";
	private static final String DTMF_ID_KEY = "dtmfId";
	private static final String DST_CALL_ID_KEY = "dstCallId";
	private static final String PHONE_EXT = "phoneExtension";

	/**
	 * Kinds of request; only VREQ_MAKE_CALL and VREQ_XFER_CALL get the display and unique-id lines
	 * in appendFieldsToString.
	 */
	public enum ReqType {
		VREQ_MAKE_CALL, VREQ_HANG_CALL, VREQ_REJ_CALL,

		VREQ_SIP_INCOMING_CALL, VREQ_SET_CALL_ON_HOLD, VREQ_RESUME_CALL, VREQ_SEND_DTMF,

		VREQ_XFER_CALL, VREQ_ATT_XFER_CALL, VREQ_ENABLE_STREAM_UPDATES, VREQ_SEND_EXT, VREQ_CALL_STATS, VREQ_REPLACE_LOCAL_ACCOUNT, VREQ_ENABLE_MIC,

		VREQ_DISABLE_MIC, VREQ_PREPARE_CALL,
		VREQ_DISCARD_PREPARED_CALL
	};

	private ReqType vReqType;
	private String from;
	private String to;
	private String displayName;
	private String uniqueId;
	private SIPCallId callId;
	private DTMF dtmfId;
	/**
	 * No constructor sets this, so it stays null unless setDstCallId is called.
	 */
	private SIPCallId dstCallId = null;
	private String extension;

	/**
	 * Target of all other constructors; values are stored exactly as passed, with no null checks,
	 * so any field may be null.
	 */
	public VoiceRequest(ReqType reqType, String from, String to,
			String displayName, String uniqueId, SIPCallId callId, DTMF dtmf) {
		this.vReqType = reqType;
		this.from = from;
		this.to = to;
		this.displayName = displayName;
		this.uniqueId = uniqueId;
		this.callId = callId;
		this.dtmfId = dtmf;

	}

	/**
	 * Display name, unique id and DTMF are left null.
	 */
	public VoiceRequest(ReqType reqType, String from, String to, SIPCallId callId) {
		this(reqType, from, to, null, null, callId, null);
	}

	/**
	 * Call id and DTMF are left null.
	 */
	public VoiceRequest(ReqType reqType, String from, String to, String displayName, String uniqueID) {
		this(reqType, from, to, displayName, uniqueID, null, null);
	}

	/**
	 * Chains through the four-argument constructor, so (VREQ_HANG_CALL, id) yields a request with
	 * only the type and call id set.
	 */
	public VoiceRequest(ReqType reqType, SIPCallId callId) {
		this(reqType, null, null, callId);
	}

	/**
	 * The type line is always written, even when the type is null. The other fields are written
	 * only when non-null.
	 */
	protected void appendFieldsToString(StringBuffer buff) {
		buff.append(" reqType: ");
		buff.append(vReqType);
		buff.append("\n");

		if (from != null) {
			buff.append(" from: ");
			buff.append(from);
			buff.append("\n");
		}

		if (to != null) {
			buff.append(" to: ");
			buff.append(to);
			buff.append("\n");
		}

		if (callId != null) {
			buff.append(" callId: ");
			buff.append(callId);
			buff.append("\n");
		}

		// For other request types the display name and unique id are not printed, even when set.
		if ((vReqType == ReqType.VREQ_MAKE_CALL) || (vReqType == ReqType.VREQ_XFER_CALL)) {
			// Ensures the display line always appears for these two types: a make-call request
			// with a null displayName prints " display: Unknown".
			String displayVal = "Unknown"; // default value
			if (displayName != null) {
				displayVal = displayName;
			}
			buff.append(" display: ");
			buff.append(displayVal);
			buff.append("\n");

			if (uniqueId != null) {
				buff.append(" uniqueId: ");
				buff.append(uniqueId);
				buff.append("\n");
			}

		}

		if (dtmfId != null) {
			buff.append(" dtmfId: ");
			buff.append(dtmfId);
			buff.append("\n");
		}

		// Filled only through setDstCallId.
		if (dstCallId != null) {
			buff.append(" dstCallId: ");
			buff.append(dstCallId);
			buff.append("\n");
		}

	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public SIPCallId getCallId() {
		return callId;
	}

	public void setCallId(SIPCallId callId) {
		this.callId = callId;
	}

	/**
	 * The getter and setter keep the field's "v" prefix in their names.
	 */
	public ReqType getvReqType() {
		return vReqType;
	}

	public void setvReqType(ReqType vReqType) {
		this.vReqType = vReqType;
	}

	public DTMF getDtmfId() {
		return dtmfId;
	}

	public void setDtmfId(DTMF dtmfId) {
		this.dtmfId = dtmfId;
	}

	public SIPCallId getDstCallId() {
		return dstCallId;
	}

	public void setDstCallId(SIPCallId dstCallId) {
		this.dstCallId = dstCallId;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}
}
