/*
 * Identifies one SIP call by a generated generic id, an optional stack-specific id, origin and
 * destination strings, and an optional UUID. Every constructor builds a fresh random generic id
 * ending in "@" plus the configured host, so two instances made from the same arguments still
 * differ in practice. Equality and hashing combine the generic id with origin, destination and
 * specific id, and leave out the UUID.
 */
package com.sytetix.sip;

import java.io.Serializable;
import java.util.UUID;
import java.util.logging.Logger;

public class SIPCallId implements Serializable {
	private static Logger log = Logger.getLogger(SIPCallId.class.getName());

	private String mGenericId = "";
	private String uuid;
	/**
	 * Written at most once after construction, because setSpecificId only fills it while it is
	 * still null.
	 */
	protected Object mSpecificId = null;

	protected String mOrig = "";
	protected String mDest = "";


	protected SIPCallId(Object specificId, String orig, String dst) {
		// Reads SIPConfiguration.vvsHost at construction, so a later change to that setting
		// affects only ids created afterwards.
		mGenericId = UUID.randomUUID().toString()+"@"+SIPConfiguration.vvsHost;

		mSpecificId = specificId;

		mOrig = orig;
		mDest = dst;
	}

	public SIPCallId(Object specificId, String orig, String dst, String uuid) {
		mGenericId = UUID.randomUUID().toString()+"@"+SIPConfiguration.vvsHost;

		mSpecificId = specificId;

		mOrig = orig;
		mDest = dst;
		this.uuid = uuid;
	}


	public SIPCallId(Object specificId) {
		this(specificId, "", "");
	}


	public SIPCallId() {
		this(null);
	}
	
	public SIPCallId(String dst, String uuid) {
		this(null, "", dst, uuid);
	}

	public String getId() {
		return mGenericId;
	}


	public String getOrig() {
		return mOrig;
	}


	public String getDst() {
		return mDest;
	}


	public Object getSpecificId() {
		return mSpecificId;
	}

	public void setSpecificId(Object specificId) {
		// Once a value is set, later calls are ignored with a warning, so the first specific id
		// stays.
		if (mSpecificId == null) {
			mSpecificId = specificId;
		} else {
			log.warning("Not overwriting previous specific value " + mSpecificId + " with " + specificId);
		}
	}


	protected void setOrig(String orig) {
		mOrig = orig;
	}


	protected void setDest(String dest) {
		mDest = dest;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	
	@Override
	public int hashCode() {
		// Null-checked fields add weighted hashes on top of the generic id's term, and uuid takes
		// no part, which keeps hashing consistent with equals.
		int hash = 31 * (mGenericId.hashCode() + 13);

		if (mOrig != null) {
			hash += 13 * mOrig.hashCode();
		}

		if (mDest != null) {
			hash += 11 * mDest.hashCode();
		}

		if (mSpecificId != null) {
			hash += 37 * mSpecificId.hashCode();
		}

		return hash;
	}
	//通话比较
	@Override
	public boolean equals(Object o) {
		boolean ret = false;

		if (o instanceof SIPCallId) {
			SIPCallId callId = (SIPCallId) o;
			// uuid is not compared, so two ids that differ only in uuid are equal; a null origin,
			// destination or specific id matches only null.
			ret = this.mGenericId.equals(callId.mGenericId)
					&& (this.mOrig != null ? this.mOrig.equals(callId.mOrig) : callId.mOrig == null)
					&& (this.mDest != null ? this.mDest.equals(callId.mDest) : callId.mDest == null)
					&& (this.mSpecificId != null ? this.mSpecificId.equals(callId.mSpecificId)
							: callId.mSpecificId == null);
		}

		return ret;
	}
}
