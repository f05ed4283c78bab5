/*
 * Carries a "profile_update" message: a profile with an optional pin, new password and current
 * password. The shorter constructors and resets fill in a generated key, the current time and null
 * credentials, and all of them end in the six-argument reset that sets every field. Log output
 * from appendFieldsToString and getMinimumLog passes each credential through redactIfNotNull
 * instead of appending it directly.
 */
package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.Profile;

import java.util.Date;

public class ProfileUpdate extends VapMessage {
	private Profile profile;
	private String pin;
	private String password;
	private String current_password;

	public ProfileUpdate(String key, Date now, Profile profile, String pin, String password, String current_password) {
		reset(key, now, profile, pin, password, current_password);
	}
	public ProfileUpdate(Profile profile, String pin, String password, String current_password) {
		this(generateKey(), now(), profile,  pin, password, current_password);
	}
	/**
	 * Profile-only update, so the pin and both passwords stay null.
	 */
	public ProfileUpdate(Profile profile) {
		this(profile, null, null, null);
	}

	public VapMessage reset(String key, Date time, Profile profile, String pin, String password, String current_password) {
		super.reset("profile_update", key, time);
		this.profile = profile;
		this.pin = pin;
		this.password = password;
		this.current_password = current_password;
		return this;
	}
	public VapMessage reset(String key, Profile profile, String pin, String password, String current_password) {
		return this.reset(key, now(), profile, pin, password, current_password);
	}
	public VapMessage reset(Profile profile) {
		return this.reset(generateKey(), now(), profile, null, null, null);
	}

	/**
	 * Resolves to the five-argument overload, so the key and every field become null but the time
	 * is set to now rather than cleared.
	 */
	public VapMessage reset() {
		return reset(null, null, null, null, null);
	}

	@Override
	protected void appendFieldsToString(StringBuffer sb) {
		super.appendFieldsToString(sb);
		sb.append(profile);
		sb.append("\n");
		sb.append("  pin: ");
		sb.append(redactIfNotNull(pin) + "\n");
		sb.append("  password: ");
		sb.append(redactIfNotNull(password) + "\n");
		sb.append("  current_password: ");
		sb.append(redactIfNotNull(current_password) + "\n");
	}

	public Profile getProfile() {
		return profile;
	}
	public String getPin() {
		return pin;
	}
	public void setPin(String pin) {
		this.pin = pin;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getCurrentPassword() {
		return current_password;
	}
	public void setCurrentPassword(String current_password) {
		this.current_password = current_password;
	}
	@Override
	public String getMinimumLog() {
		String presence = "";
		if (profile != null && profile.getPresence() != null) {
			presence = " presence: " + profile.getPresence();
		}
		return "password:" + redactIfNotNull(password) +
				" current password:" + redactIfNotNull(current_password) +
				" pin:"+ redactIfNotNull(pin) +
				presence;
	}
}
