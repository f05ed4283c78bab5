/*
 * Lazily created singleton that owns one PjsuaStack and hands out its account and call managers.
 * dispose shuts the stack down unless it is still in STATE_NULL and then clears the instance, so
 * the next getInstance builds a new client with a new stack.
 */
package com.sytetix.sip;

import com.sytetix.sip.pjsip.PjsuaStack;

public class SytetixSIPClient {

	private SIPStack mSIPStack = null;
	private static SytetixSIPClient client;

	private SytetixSIPClient() {
		 mSIPStack = new PjsuaStack();
	}

	public static SytetixSIPClient getInstance() {
		if (client == null) {
			client = new SytetixSIPClient();
		}
		return client;
	}

	public void dispose() {
		if (mSIPStack.getState() != SIPStack.StackState.STATE_NULL) {
			mSIPStack.dispose();
		}
		// Any caller that still holds this object keeps pointing at the disposed stack.
		client = null;
	}

	public AccountManager getAccountManager() {
		return mSIPStack.getAccountManger();
	}

	public SIPCallManager getCallManager() {
		return mSIPStack.getCallManager();
	}

	public SIPStack getSIPStack() {
		return mSIPStack;
	}

}
