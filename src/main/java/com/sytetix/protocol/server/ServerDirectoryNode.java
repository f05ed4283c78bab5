package com.sytetix.protocol.server;

import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.Pref;
import com.sytetix.protocol.vap.datamodel.User;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The session token drives the logged-in flag, and a non-null connection id drives the connected
 * flag, so set these fields through their setters.
 */
public class ServerDirectoryNode extends User {
	private boolean loggedIn;
	private Long connectionId;
	private String sessionToken;
	private String password; //a null password makes password login fail for this person
	private String pin;
	/**
	 * Kept on the server only, so never sent with the node: the user's own preferences, the shift
	 * steps in order with the objects to choose from in each, the choices made in each step, and
	 * the connections subscribed to this node.
	 */
	private transient Pref pref;
	private transient LinkedHashMap<String, List<DirectoryObjectId>> shiftOptions = new LinkedHashMap<>();
	private transient Map<String, List<DirectoryObjectId>> shiftSelections = new HashMap<>();
	private transient Set<Long> subscribers = ConcurrentHashMap.newKeySet();
	
	public ServerDirectoryNode(){};
	public ServerDirectoryNode(User user, String password, String pin){ 
		super(user);
		this.password = password;
		this.pin = pin;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}
	/**
	 * Logging out also forces offline presence on the parent User.
	 */
	private void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
		if (!loggedIn) {
			super.setOfflinePresence();
		}
	}
	public Long getConnectionId() {
		return connectionId;
	}
	public void setConnectionId(Long connectionId) {
		this.connectionId = connectionId;
		if (connectionId != null)
			super.setConnected(true);
		else
			super.setConnected(false);
	}
	public String getSessionToken() {
		return sessionToken;
	}
	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
		if (sessionToken != null) {
			setLoggedIn(true);
		}
		else {
			setLoggedIn(false);
		}
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getPin() {
		return pin;
	}
	public void setPin(String pin) {
		this.pin = pin;
	}
	public Pref getPref() {
		return pref;
	}
	public void setPref(Pref pref) {
		this.pref = pref;
	}
	public LinkedHashMap<String, List<DirectoryObjectId>> getShiftOptions() {
		return shiftOptions;
	}
	public Map<String, List<DirectoryObjectId>> getShiftSelections() {
		return shiftSelections;
	}
	public Set<Long> getSubscribers() {
		return subscribers;
	}
}
