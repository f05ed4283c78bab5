/*
 * Plays a vibration pattern on a background thread through one shared instance. Each start cancels
 * any running thread, stores the pattern and repeat index, and launches a VibrateThread. The
 * thread copies both values when it is built, so a later start cannot change a pattern that is
 * already playing. Cancel stops the vibrator and interrupts the thread to end it.
 */
package com.sytetix.android.ui.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Vibrator;

import java.util.logging.Logger;

public class SytetixVibrator {
    private static Logger log = Logger.getLogger(SytetixVibrator.class.getName());

    private Vibrator vibrator;
    private VibrateThread vibrateThread;
    private int[] pattern;
    private int repeatIndex;
    private AudioAttributes audioAttributes;

    private static SytetixVibrator instance;

    private SytetixVibrator(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
    }

    /**
     * Only the first caller's context is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static synchronized SytetixVibrator getInstance(Context context) {
        if (instance == null) {
            instance = new SytetixVibrator(context);
        }
        return instance;
    }

    /**
     * @param pattern
     *            an array of times in milliseconds, alternating between vibrator off and on durations.
     * @param repeat
     *            the index into pattern at which to repeat, or a negative value if you don't want to repeat.
     */
    public synchronized void start(int[] pattern, int repeat) {
        // Cancelling first leaves a single registered thread; the old one ends at its next sleep
        // because its interrupt flag is set.
        cancel();
        log.info("starting vibration");
        this.pattern = pattern;
        repeatIndex = repeat;
        vibrateThread = new VibrateThread();
        vibrateThread.start();
    }

    public void start(long[] milliSeconds, int repeat) {
        int[] millSeconds = new int[milliSeconds.length];
        for (int i = 0; i < milliSeconds.length; ++i) {
            millSeconds[i] = (int) milliSeconds[i];
        }
        start(millSeconds, repeat);
    }

    public synchronized boolean cancel() {
        if (vibrateThread != null) {
            vibrator.cancel();
            vibrateThread.interrupt();
            vibrateThread = null;
            return true;
        } else {
            return false;
        }
    }

    private class VibrateThread extends Thread {

        private int vibrationIndex;
        /**
         * Read while start holds the lock, so this thread keeps these values even if start is
         * called again.
         */
        private final int[] pattern = SytetixVibrator.this.pattern;
        private final int repeatIndex = SytetixVibrator.this.repeatIndex;

        @Override
        public void run() {
            try {
                while (true) {
                    if (vibrationIndex < pattern.length) {
                        if ((vibrationIndex % 2) == 0) { // vibrate off duration
                            Thread.sleep(pattern[vibrationIndex]);
                            ++vibrationIndex;
                        } else { // vibrate on duration
                            int duration = pattern[vibrationIndex];
                            ++vibrationIndex;
                            // vibrate returns without waiting, so the sleep keeps the next off
                            // period from starting early; {0, 500, 200, 500} vibrates 500 ms,
                            // pauses 200 ms, then vibrates 500 ms.
                            vibrator.vibrate(duration, audioAttributes);
                            Thread.sleep(duration);
                        }
                    } else {
                        if (repeatIndex < 0) {
                            break;
                        } else {
                            // With repeat 1 and that pattern, each cycle restarts at index 1 and
                            // skips the initial 0 ms delay.
                            vibrationIndex = repeatIndex;
                        }
                    }
                }
                synchronized (SytetixVibrator.this) {
                    // Only clears the field when no newer start has replaced this thread, so a
                    // finished thread cannot cancel its successor.
                    if (vibrateThread == this) {
                        cancel();
                    }
                }
            } catch (InterruptedException e) {// this is fine
            }
        }
    }
}
