/*
 * Runs loop() repeatedly on its own thread, sleeping sleepDurationMillis between passes, until
 * stopRunning() or close() clears the flag. An exception from loop() or the sleep, including an
 * interrupt, goes to ExceptionUtil.handle and the loop continues. Stopping takes effect only after
 * the current pass and sleep finish.
 */
package com.sytetix.protocol.util;

import java.io.Closeable;
import java.util.logging.Logger;

/**
 * This class is used so that it's always possible to centrally dispose of resources
 */
public abstract class SytetixThread extends Thread implements Closeable {

    private static Logger log = Logger.getLogger(SytetixThread.class.getName());

    protected long sleepDurationMillis = 1L;

    /**
     * Volatile so a stop set from another thread is seen by the running loop.
     */
    private volatile boolean keepRunning;

    public SytetixThread() {
        setName(getClass().getSimpleName() + "-" + super.getId());

        keepRunning = true;
    }

    public void stopRunning() {
        keepRunning = false;
        log.info("Stopping thread " + super.getName());
    }


    protected abstract void loop();

    @Override
    public void run() {
        log.info("Started thread " + getName());

        while (keepRunning) {
            try {
                loop();

                // Zero or negative skips sleeping, so loop() runs back to back.
                if (sleepDurationMillis > 0) {
                    Thread.sleep(sleepDurationMillis);
                }
            }
            catch (Exception e) {
                Throwable cause = new RuntimeException("Exception in SytetixThread " + getName() + ": " + e, e);
                ExceptionUtil.handle(cause);
            }
        }
        log.info("Stopped thread " + getName());
    }

    @Override
    public void close() {
        stopRunning();
    }


    public static void unsafeSleep(long durationMillis) {
        try {
            Thread.sleep(durationMillis);
        }
        catch (InterruptedException ie) {
            throw new RuntimeException(ie);
        }
    }

    public boolean isRunning() { return keepRunning; }


}
