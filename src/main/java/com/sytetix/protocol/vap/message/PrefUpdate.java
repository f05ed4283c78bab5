/*
 * Builds a "pref_update" message carrying one user preference set, and each construction generates
 * a fresh key and the current time.
 */
package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.Pref;

import java.util.Date;

public class PrefUpdate extends VapMessage {

	Pref user;

	public PrefUpdate(Pref user) {
		reset(user);
	}

	/**
	 * The trailing String argument is not stored; both callers pass "" for it.
	 */
	private VapMessage reset(String key, Date time, Pref user, String msgCoordinator) {
		super.reset("pref_update", key, time);
		this.user = user;
		return this;
	}
	public VapMessage reset(Pref user) {
		return reset(generateKey(), now(), user, "");
	}
	/**
	 * Clears key, time and preferences back to null.
	 */
	public VapMessage reset() {
		return reset(null, null, null, "");
	}

	public Pref getUser() {
		return user;
	}

	public void setUser(Pref user) {
		this.user = user;
	}
	
	@Override
	protected void appendFieldsToString(StringBuffer sb) {
		super.appendFieldsToString(sb);
		sb.append("  user: ");
		sb.append(user);
		sb.append("\n");
	}
	

}
