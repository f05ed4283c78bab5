/*
 * Logs an uncaught exception at severe level with the thread's name and formatted trace;
 * handleException sends caught exceptions through the same path.
 */
package com.sytetix.protocol.util;

import java.util.logging.Logger;

public class SytetixExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static Logger log = Logger.getLogger(SytetixExceptionHandler.class.getName());

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // The logged trace starts with this wrapper, with the original as its cause.
        Throwable th = new RuntimeException(e);
        log.severe("Uncaught exception in thread '" + t.getName() + "':\n" + ExceptionUtil.toString(th));
    }

    /**
     * Logs the exception as uncaught in the current thread
     */
    public void handleException(Throwable e) {
        uncaughtException(Thread.currentThread(), e);
    }

}
