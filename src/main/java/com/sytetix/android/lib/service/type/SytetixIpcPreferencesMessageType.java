/*
 * Integer type codes for preference request, response and update messages, numbered 700 to 702.
 */
package com.sytetix.android.lib.service.type;

public class SytetixIpcPreferencesMessageType {

	/* Preferences Service Types */
	public static final int PREFERENCE_REQUEST_MSG_TYPE = 700;
	public static final int PREFERENCE_RESPONSE_MSG_TYPE = 701;
	public static final int PREFERENCE_UPDATE_MSG_TYPE = 702;

}
