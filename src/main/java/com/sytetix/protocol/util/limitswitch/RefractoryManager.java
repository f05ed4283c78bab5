/*
 * Base for the wait policies LimitSwitch consults after each permit; subclasses read the protected
 * base period.
 */
package com.sytetix.protocol.util.limitswitch;

public abstract class RefractoryManager
{
    protected long baseRefractoryPeriodMillis;

    protected RefractoryManager(long baseRefractoryPeriodMillis)
    {
        this.baseRefractoryPeriodMillis = baseRefractoryPeriodMillis;
    }
    
    public abstract long getCurrentRefractoryPeriodMillis();
}
