/*
 * Carries a "pref_resp" reply holding user and system preference sets plus a list of unit
 * preferences, tied to a request id. The public reset stamps the current time. The no-argument
 * reset clears every field, including the time, through the private overload.
 */
package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.Pref;
import com.sytetix.protocol.vap.datamodel.PrefUnit;

import java.util.Date;
import java.util.List;

public class PrefResponse extends AsyncVapMessage {

	Pref user;
	Pref system;
	List<PrefUnit> unit;

	public PrefResponse(String request_id, Pref user, Pref system, List<PrefUnit> unit) {
		reset(request_id, user, system, unit);
	}
	
	/**
	 * Only this overload writes the fields, and the other two resets funnel into it, so a new
	 * field must be set here.
	 */
	private VapMessage reset(String request_id, Date time, Pref user, Pref system, List<PrefUnit> unit) {
		super.reset("pref_resp", request_id, time);
		this.user = user;
		this.system = system;
		this.unit = unit;
		return this;
	}

	public VapMessage reset(String request_id, Pref user, Pref system, List<PrefUnit> unit) {
		return reset(request_id, now(), user, system, unit);
	}

	public VapMessage reset() {
		return reset(null, null, null, null, null);
	}

	public Pref getUser() {
		return user;
	}

	public void setUser(Pref user) {
		this.user = user;
	}

	public Pref getSystem() {
		return system;
	}

	public void setSystem(Pref system) {
		this.system = system;
	}

	public List<PrefUnit> getUnit() {
		return unit;
	}

	public void setUnit(List<PrefUnit> unit) {
		this.unit = unit;
	}

	@Override
	protected void appendFieldsToString(StringBuffer sb) {
		super.appendFieldsToString(sb);
		sb.append("  user: ");
		sb.append(user);
		sb.append("\n");
		sb.append(" unit: ");
		sb.append(unit);
		sb.append("\n");
		sb.append(" system ");
		sb.append(system);
		sb.append("\n");
	}
}
