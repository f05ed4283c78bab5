package com.sytetix.protocol.client;

import com.sytetix.protocol.util.limitswitch.DefaultRefractoryManager;

/**
 * Implementation of {@link com.sytetix.protocol.util.limitswitch.RefractoryManager} that
 * returns a set number of milliseconds every time it is consulted.
 */
public class ConstantRefractoryManager extends DefaultRefractoryManager {
	/**
	 * Every reconnection waits Configuration.reconnectIntervalMillis, the same value
	 * ConnectionSupervisor uses as maxReconnectWaitMillis.
	 */
	public ConstantRefractoryManager() {
		super(Configuration.reconnectIntervalMillis);
	}
}
