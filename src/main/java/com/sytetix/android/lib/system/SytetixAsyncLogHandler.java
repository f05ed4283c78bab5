package com.sytetix.android.lib.system;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * A logging handler that accepts records synchronously but publishes them asynchronously
 */
public class SytetixAsyncLogHandler extends Handler implements Runnable
{
    private final Handler wrappedHandler;
    private final BlockingQueue<LogRecord> queue;
    /**
     * LogRecord does not override equals, so only this exact instance stops the worker.
     */
    private static final LogRecord EXIT = new LogRecord(Level.OFF, null);

    /**
     * Constructor that creates a Handler and a Thread
     *
     * @param aWrappedHandler an existing Handler that will be publish()-ed to asynchronously.
     */
    public SytetixAsyncLogHandler(Handler aWrappedHandler)
    {
        wrappedHandler = aWrappedHandler;
        queue = new LinkedBlockingDeque<LogRecord>();
        // The worker starts immediately, is not marked daemon, and runs until close() queues EXIT.
        new Thread(this).start();
    }

    @Override
    public void publish(LogRecord aRecord)
    {
        // get this info on the calling thread
        aRecord.getSourceMethodName();

        // The queue is unbounded, so this never blocks the logging thread.
        queue.add(aRecord);
    }

    @Override
    public void run()
    {
        boolean done = false;
        while (!done)
        {
            try
            {
                LogRecord record = queue.take();

                if (record.equals(EXIT))
                {
                    done = true;
                    wrappedHandler.close();
                }
                else
                {
                    wrappedHandler.publish(record);
                }
            }
            catch (InterruptedException ex)
            {
                // An interrupt ends the worker. Queued records are then never published and the
                // wrapped handler is never closed.
                throw new RuntimeException(ex);
            }
        }
    }

    @Override
    public void flush()
    {
        // This flushes only what the worker has already handed over. Records still queued are not
        // included.
        wrappedHandler.flush();
    }

    @Override
    public void close() throws SecurityException
    {
        // Returns at once. Records queued before EXIT are published first. Anything published
        // after close is queued and never written.
        publish(EXIT);
    }
}
