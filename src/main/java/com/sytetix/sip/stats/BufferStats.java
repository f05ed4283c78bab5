/*
 * Holds jitter-buffer figures as five floats: the min, max, average and deviation of delay, plus
 * the average burst. Both constructors assign them through reset.
 */
package com.sytetix.sip.stats;

import java.io.Serializable;

public class BufferStats implements Serializable
{

	/**
	 * All five values start at 0.
	 */
	public BufferStats()
	{
		reset(0, 0, 0, 0, 0);
	}

	/**
	 * Arguments follow the order min, max, avg delay, avg burst, dev delay, which differs from the
	 * field order. Nothing checks min against max, so new BufferStats(20, 10, 15, 1, 2) is stored
	 * as given.
	 */
	public BufferStats(final float minDelay, final float maxDelay, final float avgDelay, final float avgBurst, final float devDelay)
	{
		reset(minDelay, maxDelay, avgDelay, avgBurst, devDelay);
	}

	private float avgBurst;
	private float avgDelay;
	private float devDelay;

	private float maxDelay;

	private float minDelay;

	public float getMinDelay()
	{
		return minDelay;
	}

	public void setMinDelay(final float minDelay)
	{
		this.minDelay = minDelay;
	}

	public float getMaxDelay()
	{
		return maxDelay;
	}

	public void setMaxDelay(final float maxDelay)
	{
		this.maxDelay = maxDelay;
	}

	public float getAvgDelay()
	{
		return avgDelay;
	}

	public void setAvgDelay(final float avgDelay)
	{
		this.avgDelay = avgDelay;
	}

	public float getAvgBurst()
	{
		return avgBurst;
	}

	public void setAvgBurst(final float avgBurst)
	{
		this.avgBurst = avgBurst;
	}

	public float getDevDelay()
	{
		return devDelay;
	}

	public void setDevDelay(final float devDelay)
	{
		this.devDelay = devDelay;
	}

	private void reset(final float minDelay, final float maxDelay, final float avgDelay, final float avgBurst, final float devDelay)
	{
		this.minDelay = minDelay;
		this.maxDelay = maxDelay;
		this.avgDelay = avgDelay;
		this.avgBurst = avgBurst;
		this.devDelay = devDelay;
	}
}
