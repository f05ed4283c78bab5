/*
 * Decides when a listener may retry an attempt: a request yields permitIssued at once, yields
 * limitReached, or is left in permitRequested for the background loop to retry. Without both a
 * maximum count and a window, permits are only spaced by the refractory period. With both, permit
 * times are also kept in a bounded deque, and a full window refuses further permits. The
 * refractory manager is asked for a new wait after every permit.
 */
package com.sytetix.protocol.util.limitswitch;

import com.sytetix.protocol.util.SytetixThread;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.logging.Logger;

public class LimitSwitch extends SytetixThread
{
    public static final long SLEEP_DURATION_MILLIS = 1;
    private LimitSwitchListener listener;
    /**
     * Times of issued permits, oldest first, with capacity maxAttempts; null means no window
     * limit. maxAttempts must be at least 1, as LinkedBlockingDeque rejects a smaller capacity.
     */
    private LinkedBlockingDeque<Long> limitedAttemptsQueue;
    /**
     * Period drawn right after the newest permit in the deque; only used when the deque exists.
     */
    private long currentRefractoryPeriodMillis;
    /**
     * Starts at 0, so the first request in unlimited mode is granted immediately.
     */
    private long unlimitedNextPermitAllowedMillis;
    private long attemptsWindowMillis;
    private RefractoryManager refractoryManager;
    /**
     * Volatile because loop reads it without taking the lock.
     */
    private volatile boolean permitRequested;
    private static Logger log = Logger.getLogger(LimitSwitch.class.getName());

    public LimitSwitch(LimitSwitchListener listener)
    {
        // Unlimited mode with the default CONSTANT manager: the first permit is immediate, the
        // second may follow after 0 ms, and later ones are 5000 ms apart.
        this(listener, null, null);
    }

    public LimitSwitch(LimitSwitchListener listener,
            RefractoryManager refractoryManager)
    {
        this(listener, null, null, refractoryManager);
    }

    public LimitSwitch(LimitSwitchListener listener, Integer maxAttempts,
            Long attemptsWindowMillis)
    {
        this(listener, maxAttempts, attemptsWindowMillis,
                new DefaultRefractoryManager());
    }

    private LimitSwitch(LimitSwitchListener listener, Integer maxAttempts,
            Long attemptsWindowMillis, RefractoryManager refractoryManager)
    {
        this.listener = listener;
        // Both limits are needed for limited mode; if either is null, both are ignored.
        if(attemptsWindowMillis != null && maxAttempts != null)
        {
            this.attemptsWindowMillis = attemptsWindowMillis;
            this.limitedAttemptsQueue = new LinkedBlockingDeque<Long>(
                    maxAttempts);
        }
        this.refractoryManager = refractoryManager;
        this.sleepDurationMillis = SLEEP_DURATION_MILLIS;
        super.start();
    }

    @Override
    protected void loop()
    {
        if(permitRequested)
        {
            tryToIssuePermit();
        }
    }

    /**
     * Runs the check on the caller's thread, so permitIssued or limitReached may run there; a
     * deferred request is granted later from the loop thread instead.
     */
    public void requestPermit()
    {
        tryToIssuePermit();
    }
    
    public void done()
    {
        stopRunning();
    }

    private void tryToIssuePermit()
    {
        // The state is checked and changed under the lock; the listener is called after it is
        // released, since a permit starts a reconnect that can block for a while.
        Runnable signal;
        synchronized (this)
        {
            signal = nextSignal();
        }
        if(signal != null)
            signal.run();
    }

    private Runnable nextSignal()
    {
        if(limitedAttemptsQueue == null)
        {
            if(System.currentTimeMillis() > unlimitedNextPermitAllowedMillis)
                return issuePermit();
            else
                permitRequested = true;
        }
        else
        {
            if(limitedAttemptsQueue.isEmpty())
            {
                return issuePermit();
            }
            else
            {
                if(hasReachedWindowLimit())
                {
                    return listener::limitReached;
                }
                else
                {
                    // Example with a 60000 ms window: oldest at 0, newest at 10000 and a 5000 ms
                    // period give 15000, inside the oldest entry's window, so the request waits; a
                    // 60000 ms period gives 70000, past that window's end at 60000, so
                    // limitReached is signalled.
                    long nextAllowedMillis = limitedAttemptsQueue.peekLast()
                            + currentRefractoryPeriodMillis;
                    if(System.currentTimeMillis() > nextAllowedMillis)
                        return issuePermit();
                    else if(limitedAttemptsQueue.peekFirst()
                            + attemptsWindowMillis > nextAllowedMillis)
                        permitRequested = true;
                    else
                    {
                        log.info("Permit limit will be reached before refractory period expires");
                        return listener::limitReached;
                    }
                }
            }
        }
        return null;
    }

    private Runnable issuePermit()
    {
        log.info("Permit issued");
        if(limitedAttemptsQueue != null)
        {
            // The permit time is recorded before the next period is drawn, so that period counts
            // from this permit.
            limitedAttemptsQueue.addLast(System.currentTimeMillis());
            currentRefractoryPeriodMillis = refractoryManager
                    .getCurrentRefractoryPeriodMillis();
        }
        else
        {
            unlimitedNextPermitAllowedMillis = System.currentTimeMillis()
                    + refractoryManager.getCurrentRefractoryPeriodMillis();
        }
        // Granting a permit also clears any deferred request.
        permitRequested = false;
        return listener::permitIssued;
    }

    public boolean hasReachedWindowLimit()
    {
        // Only a full deque is checked: if its oldest time is still inside the window the limit
        // holds, otherwise that one entry is dropped to free a slot. Example: capacity 3, window
        // 60000, times 0, 10000, 20000: at 50000 the limit holds; at 70000 the 0 entry is removed
        // and false is returned.
        if(limitedAttemptsQueue != null
                && limitedAttemptsQueue.remainingCapacity() < 1)
        {
            if(limitedAttemptsQueue.peekFirst() > (System.currentTimeMillis() - attemptsWindowMillis))
            {
                log.info("Permit limit reached for attempts window");
                return true;
            }
            else
            {
                limitedAttemptsQueue.removeFirst();
            }
        }
        return false;
    }

    /**
     * Both methods may run on the requesting thread or on the switch's own loop thread.
     */
    public interface LimitSwitchListener
    {
        public void limitReached();

        public void permitIssued();
    }
}
