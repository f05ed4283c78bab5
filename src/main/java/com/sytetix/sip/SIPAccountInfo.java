/*
 * Abstract holder for one SIP account's identity and state: id, URI, public and private ids,
 * domain, local or remote type, registration state and session token. Every field can be changed
 * through its setter. The full constructor sets every field except the session token, and the
 * shorter constructors keep the defaults declared below.
 */
package com.sytetix.sip;

public abstract class SIPAccountInfo {
	public enum AccountState {
		ACC_STATE_NULL,
		ACC_STATE_INIT,
		ACC_STATE_REG
	}

	public enum AccountType {
		ACC_TYPE_LOCAL,
		ACC_TYPE_REMOTE
	}

	/**
	 * Marker id that getAccountId returns until setAccountId assigns a real one.
	 */
	public static final int INVALID_ID = -1;

	private int mAccountId = INVALID_ID;
	private String mURI = "";
	private String mPublicId = "";
	private String mPrivateId = "";
	private String mDomain = "";
	private AccountType mAccType = AccountType.ACC_TYPE_LOCAL;
	private AccountState mAccState = AccountState.ACC_STATE_NULL;
	
	/**
	 * Unlike the other strings it has no default, so it stays null until setSessionToken runs.
	 */
	private String sessionToken;


	/**
	 * No argument is checked, so a null passed here replaces the empty-string default as given.
	 */
	public SIPAccountInfo(int accountId, String accountURI, String publicId, String privateId, String domain,
			AccountType accountType, AccountState accountState) {
		mAccountId = accountId;
		mURI = accountURI;
		mPublicId = publicId;
		mPrivateId = privateId;
		mDomain = domain;
		mAccType = accountType;
		mAccState = accountState;
	}


	public SIPAccountInfo(AccountType accountType) {
		mAccType = accountType;
	}


	public SIPAccountInfo() {
		// A new account defaults to local type with id -1 and state ACC_STATE_NULL.
		this(AccountType.ACC_TYPE_LOCAL);
	}


	public int getAccountId() {
		return mAccountId;
	}


	public void setAccountId(int accountId) {
		mAccountId = accountId;
	}


	public String getURI() {
		return mURI;
	}


	public void setURI(String uri) {
		mURI = uri;
	}


	public String getPrivateId() {
		return mPrivateId;
	}


	public String getPublicId() {
		return mPublicId;
	}


	public void setPublicId(String publicId) {
		mPublicId = publicId;
	}
	
	public void setPrivateId(String privateId) {
		mPrivateId = privateId;
	}


	public String getDomain() {
		return mDomain;
	}


	public void setDomain(String domain) {
		mDomain = domain;
	}


	public AccountState getAccState() {
		return mAccState;
	}


	public void setAccState(AccountState accState) {
		mAccState = accState;
	}


	public AccountType getAccType() {
		return mAccType;
	}


	public void setAccType(AccountType accType) {
		mAccType = accType;
	}

	public String getSessionToken() {
		return sessionToken;
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}
}
