package com.sytetix.android.lib.storage.alarm;

/**
 * AlarmStorage calls this synchronously, on the thread that made the change.
 */
public interface AlarmChangeListener {

    /**
     * Alarm has been updated.
     * If this method is called with a null alarm, it means the alarm collection
     * has changed (a significant event like alarm added/removed,
     * everything could have possibly changed).
     */
    void alarmUpdated(Alarm alarm);
}
