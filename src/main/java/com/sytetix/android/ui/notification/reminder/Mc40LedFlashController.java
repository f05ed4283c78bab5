/*
 * Flashes a device LED by reposting one notification ID with either a lit or an unlit light
 * setting. newEvent converts a configured interval in seconds to an off time in milliseconds for
 * start, which launches one background thread or retunes the running one. stop ends the thread and
 * leaves the unlit version posted. The last interval sits in a static field shared by every
 * instance.
 */
package com.sytetix.android.ui.notification.reminder;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.sytetix.android.ui.configuration.SytetixAppConfiguration;
import com.sytetix.protocol.util.ExceptionUtil;

import java.util.logging.Logger;

/**
 * Drives the LED by reposting one notification under SYTETIX_LED_NOTIFICATION_ID, switching between
 * a lit and an unlit version on a background thread.
 */
public class Mc40LedFlashController {

    private static final Logger log = Logger.getLogger(Mc40LedFlashController.class.getName());

    /**
     * Every post from this class, lit or unlit, uses this ID, so each one replaces the previous
     * LED state instead of adding a notification.
     */
    public static final int SYTETIX_LED_NOTIFICATION_ID = 8;

    /**
     * Seconds of off time in use; 0 means flashing has not started since the last stop.
     */
    private static int flashInterval = 0;

    protected final Context context;
    protected final NotificationManager notificationManager;
    private MC40FlashLedThread mc40FlashLedThread;

    public Mc40LedFlashController(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(SYTETIX_LED_NOTIFICATION_ID, new MC40FlashNotification(false));
    }

    public void newEvent(Boolean isAlarm) {
        int interval;
        if (isAlarm) {
            interval = SytetixAppConfiguration.getFlashingAlarmInterval();
        } else {
            interval = SytetixAppConfiguration.getFlashingNonAlarmInterval();
        }
        // A configured interval of 0 leaves the LED as it is, whether flashing or not.
        if (interval == 0) {
            return;
        }
        // Only a changed interval reaches start. For example, two alarm events with interval 5
        // call start(5000) once, and a later non-alarm event with interval 10 calls start(10000),
        // which retunes the running thread.
        if (flashInterval != interval) {
            flashInterval = interval;
            start(flashInterval * 1000);
        }
    }

    public void start(int intervalOffInMillis) {
        if (mc40FlashLedThread == null) {
            mc40FlashLedThread = new MC40FlashLedThread();
            mc40FlashLedThread.setIntervalOffMillis(intervalOffInMillis);
            mc40FlashLedThread.start();
        } else {
            // The new off time is read at the thread's next off step, so a sleep already under way
            // keeps the old length.
            mc40FlashLedThread.setIntervalOffMillis(intervalOffInMillis);
        }
        log.info("LED flashing started at interval " + intervalOffInMillis);
    }

    public void stop() {
        if (mc40FlashLedThread != null) {
            mc40FlashLedThread.stopFlashing();
            // The interrupt cuts short the current sleep so the thread sees the cleared flag
            // without waiting out a full off interval. join then waits for its last post before
            // the unlit one below.
            mc40FlashLedThread.interrupt();
            try {
                mc40FlashLedThread.join();
            } catch (InterruptedException e) {
                log.severe(ExceptionUtil.toString(e));
            }
            mc40FlashLedThread = null;
        }
        notificationManager.notify(SYTETIX_LED_NOTIFICATION_ID, new MC40FlashNotification(false));
        // Resetting to 0 makes the next newEvent with any nonzero interval start a fresh thread.
        flashInterval = 0;
        log.info("LED flashing stopped");
    }

    /**
     *  1 second on flash
     */
    protected static final int FLASHING_ON_DURATION_MILLIS = 1000;

    private class MC40FlashLedThread extends Thread {
        private volatile int intervalOffMillis;

        private final MC40FlashNotification onFlashNotification = new MC40FlashNotification(true);
        private final MC40FlashNotification offFlashNotification = new MC40FlashNotification(false);

        private boolean isFlashing = true;

        @Override
        public void run() {
            log.info("Running MC40 Flash LED Thread");
            // Each pass posts the current version, sleeps one second if lit or the off interval if
            // unlit, then swaps versions. With an off interval of 5000, the lit version stays
            // posted for 1 s of every 6 s.
            MC40FlashNotification notification = onFlashNotification;
            while (isFlashing()) {
                notificationManager.notify(SYTETIX_LED_NOTIFICATION_ID, notification);
                if (notification == onFlashNotification) {
                    try {
                        Thread.sleep(FLASHING_ON_DURATION_MILLIS);
                    } catch (InterruptedException e) {
                        // Interrupted so continue to next step in the loop
                    }
                    notification = offFlashNotification;
                } else {
                    try {
                        Thread.sleep(getIntervalOffMillis());
                    } catch (InterruptedException e) {
                        // Interrupted so continue to next step in the loop
                    }
                    notification = onFlashNotification;
                }
            }
        }

        private int getIntervalOffMillis() {
            return intervalOffMillis;
        }

        public void setIntervalOffMillis(int intervalOffMillis) {
            log.info("Change LED flashing off interval to " + intervalOffMillis);
            this.intervalOffMillis = intervalOffMillis;
        }

        public void stopFlashing() {
            log.info("Stop flashing LED");
            this.isFlashing = false;
        }

        private boolean isFlashing() {
            return isFlashing;
        }
    }

    class MC40FlashNotification extends Notification {
        public MC40FlashNotification(boolean on) {
            super();
            this.ledARGB = on ? 0xff00ff00 : 0;
            this.flags = FLAG_SHOW_LIGHTS;
            this.ledOnMS = on ? 1 : 0;
            this.ledOffMS = 0;
        }
    }
}
