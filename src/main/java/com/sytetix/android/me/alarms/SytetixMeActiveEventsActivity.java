/*
 * Active-events screen whose only change to its abstract parent is returning true from
 * shouldDisableReminders.
 */
package com.sytetix.android.me.alarms;

import com.sytetix.android.ui.alarms.AbstractActiveEventsActivity;

public class SytetixMeActiveEventsActivity extends AbstractActiveEventsActivity {
    @Override
    public boolean shouldDisableReminders() {
        return true;
    }
}
