/*
 * Integer codes 800 and 801 for a feedback request and its response.
 */
package com.sytetix.android.lib.service.type;

public class SytetixIpcRestMessageType {

	public static final int FEEDBACK_REQUEST = 800;
	public static final int FEEDBACK_RESPONSE = 801;

}
