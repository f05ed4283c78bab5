/*
 * Account operations of the SIP stack: add an account with its identities, session token and
 * transport, remove one by id or remove the current one, and read the current account's info.
 */
package com.sytetix.sip;

public interface AccountManager {

	public SIPStatus addAccount(String publicId, String privateId, String displayName, String sessionToken, int transport);
	

	public SIPStatus removeAccount(String accountId);
	

	public SIPStatus removeCurrentAccount();

	public SIPAccountInfo getCurrentAccInfo();
	
}
