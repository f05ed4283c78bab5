/*
 * Supplies the wait that LimitSwitch asks for after each permit it issues. RANDOM draws every
 * value between the base and a maximum and keeps no state. The other strategies keep the last
 * value in a field and step it on each call. Their sequence starts at 0, then the base, and then
 * it either stays at the base, grows by the base or is multiplied by the exponent.
 */
package com.sytetix.protocol.util.limitswitch;

import com.sytetix.protocol.util.RandomUtil;

import java.util.logging.Logger;

public class DefaultRefractoryManager extends RefractoryManager
{
    public enum RefractoryStrategy
    {
        CONSTANT,
        RANDOM,
        INCREMENTAL_BACKOFF,
        EXPONENTIAL_BACKOFF,
    };
    
    /**
     * Public, static and not final, so assigning it changes the base used by later no-argument
     * constructions.
     */
    public static long DEFAULT_BASE_REFRACTORY_PERIOD_MILLIS = 5000;

    private static Logger log = Logger.getLogger(DefaultRefractoryManager.class
            .getName());
    private long maxRefractoryPeriodMillis;
    /**
     * Null until the first call; a Long so that null can mark that no period has been handed out
     * yet.
     */
    private Long lastRefractoryPeriodMillis;
    private RefractoryStrategy strategy;
    /**
     * Set only by the exponential constructor; stays 0 for the others.
     */
    private int baseExponent;
    
    public DefaultRefractoryManager()
    {
        this(RefractoryStrategy.CONSTANT, DEFAULT_BASE_REFRACTORY_PERIOD_MILLIS);
    }
    
    public DefaultRefractoryManager(long basePeriodMillis)
    {
        this(RefractoryStrategy.CONSTANT, basePeriodMillis);
    }
    
    /**
     * The maximum is assigned after the delegated constructor has set the RANDOM strategy and the
     * base; the single-argument constructors leave it at 0.
     */
    public DefaultRefractoryManager(long basePeriodMillis,
            long maxRefractoryPeriodMillis)
    {
        this(RefractoryStrategy.RANDOM, basePeriodMillis);
        this.maxRefractoryPeriodMillis = maxRefractoryPeriodMillis;
    }

    public DefaultRefractoryManager(RefractoryStrategy strategy, long basePeriodMillis)
    {
        super(basePeriodMillis);
        this.strategy = strategy;
    }
    
    // the unused String parameter only distinguishes this constructor's signature
    public DefaultRefractoryManager(int baseExponent, long basePeriodMillis, String unused)
    {
        this(RefractoryStrategy.EXPONENTIAL_BACKOFF, basePeriodMillis);
        this.baseExponent = baseExponent;
    }

    @Override
    public long getCurrentRefractoryPeriodMillis()
    {
        if(strategy.equals(RefractoryStrategy.RANDOM))
        {
            // RANDOM keeps no state, so lastRefractoryPeriodMillis is left untouched and nothing
            // is logged.
            return RandomUtil.randomConstraintedLong(baseRefractoryPeriodMillis, maxRefractoryPeriodMillis);
        }
        
        // Trace for base 1000 and exponent 2: calls return 0, 1000, 2000, 4000 under
        // EXPONENTIAL_BACKOFF, 0, 1000, 2000, 3000 under INCREMENTAL_BACKOFF and 0, 1000, 1000
        // under CONSTANT.
        if(lastRefractoryPeriodMillis == null)
        {
            lastRefractoryPeriodMillis = 0l;
        }
        else if(lastRefractoryPeriodMillis == 0)
        {
            lastRefractoryPeriodMillis = baseRefractoryPeriodMillis;
        }
        else
        {
            if(strategy.equals(RefractoryStrategy.CONSTANT))
            {
                lastRefractoryPeriodMillis = baseRefractoryPeriodMillis;
            }
            else if(strategy.equals(RefractoryStrategy.INCREMENTAL_BACKOFF))
            {
                lastRefractoryPeriodMillis += baseRefractoryPeriodMillis;
            }
            else if(strategy.equals(RefractoryStrategy.EXPONENTIAL_BACKOFF))
            {
                lastRefractoryPeriodMillis *= baseExponent;
            }
            else
            {
                throw new RuntimeException("Unsupported limiting strategy: " + strategy);
            }
        }
        log.info("Current refractory period: " + lastRefractoryPeriodMillis + "ms");
        return lastRefractoryPeriodMillis;
    }
}
