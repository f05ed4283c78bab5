/*
 * Logs the system Do Not Disturb (zen_mode) setting each time the observer is notified, writing a
 * line only when the value differs from the last one read. priorZenModeState starts at -1, so the
 * first successful read always logs.
 */
package com.sytetix.android.util;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

import java.util.logging.Logger;

public class ZenModeObserver extends ContentObserver {

    private static Logger log = Logger.getLogger(ZenModeObserver.class.getSimpleName());

    /**
     * Used only to reach the content resolver on each change.
     */
    Context context;

    int priorZenModeState = -1;

        /**
         * Creates a content observer.
         *
         * @param handler The handler to run {@link #onChange} on, or null if none.
         */
        public ZenModeObserver(Handler handler, Context context) {
            super(handler);
            this.context = context;
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // A missing setting is logged as a warning and leaves priorZenModeState unchanged,
            // because the exception is thrown before the assignment.
            try {
                logZenModeState();
            } catch (Settings.SettingNotFoundException e) {
                log.warning("SettingNotFoundException" + e.getMessage());
            }
        }

    private void logZenModeState() throws Settings.SettingNotFoundException {
        int zenModeState = Settings.Global.getInt(context.getContentResolver(), "zen_mode");

        if (priorZenModeState != zenModeState) {
            // Values 0 to 3 get names; any other value is logged as unknown with its number.
            switch (zenModeState) {
                case 0: log.info("Phone DND : OFF"); break;
                case 1: log.info("Phone DND : ON - Priority Only"); break;
                case 2: log.info("Phone DND : ON - Total Silence"); break;
                case 3: log.info("Phone DND : ON - Alarms Only"); break;
                default: log.info("DND : unknown mode " + zenModeState); break;
            }
        }
        priorZenModeState = zenModeState;
    }
}
