/*
 * Callback through which AutoConfigurator hands over its parsed autoconfig result, which may be
 * null.
 */
package com.sytetix.android.lib.rest;

public interface AutoConfigListener {
	public void autoConfigDataReceived(AutoConfig config);
}
