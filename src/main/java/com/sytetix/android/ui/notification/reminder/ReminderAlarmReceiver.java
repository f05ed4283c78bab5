/*
 * Receives the scheduled reminder alarm broadcast and passes it to ReminderManager, which plays
 * one reminder and schedules the next.
 */
package com.sytetix.android.ui.notification.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReminderAlarmReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        ReminderManager.remindIntervalTimeout();
    }

}
