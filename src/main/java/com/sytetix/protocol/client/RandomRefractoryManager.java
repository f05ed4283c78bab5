/*
 * Refractory manager constructed with zero and the configured reconnect interval in milliseconds.
 */
package com.sytetix.protocol.client;

import com.sytetix.protocol.util.limitswitch.DefaultRefractoryManager;

public class RandomRefractoryManager extends DefaultRefractoryManager {

	public RandomRefractoryManager() {
		super(0L, Configuration.reconnectIntervalMillis);
	}

}
