/*
 * Callback contract through which event history rows report taps, slider choices and removals of
 * inactive events.
 */
package com.sytetix.android.ui.alarms.history;

import com.sytetix.android.lib.storage.alarm.Alarm;
import com.sytetix.android.ui.alarms.EventUtil;

public interface EventActionListener {
	
	void onEventSelected(Alarm alarm);
	
	void onEventChoiceSelected(EventUtil.ChoiceInfo choiceInfo);
	
	void onInactiveEventRemoved(Alarm alarm);
}
