/*
 * Integer type codes for alarm messages, each unique and numbered in one unbroken run from 300 to
 * 304.
 */
package com.sytetix.android.lib.service.type;

public class SytetixIpcAlarmMessageType {
	public static final int ALARM = 300;

	public static final int ALARM_STATUS = 301;
    public static final int ALARM_HISTORY = 302;
    public static final int ALARM_HISTORY_CLEAR_REQUEST = 303;
    public static final int ALARM_CHOICE = 304;
}
