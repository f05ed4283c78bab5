package com.sytetix.sip;

public interface SIPStack {

	public StackState getState();

	public SIPCallManager getCallManager();

	public AccountManager getAccountManger();

	public SIPStatus init(String certsPath);

	/**
	 * SytetixSIPClient.dispose calls this only when the state is not STATE_NULL.
	 */
	public SIPStatus dispose();

	public void disableMicrophone();

	public void enableMicrophone();

	public enum StackState {
		STATE_NULL,							// SIP stack has not yet been initialized
		STATE_INITIATING,			// SIP stack is being initialized
		STATE_INITIATED,				// SIP stack has been initialized
		STATE_REGISTERED			// At least one account has been registered and current
										// account is set
	}
}
