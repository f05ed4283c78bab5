/*
 * Describes one direction of a media stream: the packet count, total size, and lost and discarded
 * counts as longs, plus a LossType and MathStats for loss period and jitter. Constructors assign
 * through reset, and no value here is derived from another.
 */
package com.sytetix.sip.stats;

import java.io.Serializable;

public class StreamStat implements Serializable
{

	/**
	 * Counters start at 0 and the nested objects are fresh, so getLossType, getLossPeriod and
	 * getJitter are non-null until a setter stores null.
	 */
	public StreamStat()
	{
		reset(0, 0, 0, new LossType(), new MathStats(), new MathStats(), 0);
	}

	/**
	 * Nested objects are stored by reference, not copied. Nothing checks that lost or discarded
	 * stay within numPackets, so (100, 16000, 150, ...) is accepted.
	 */
	public StreamStat(final long numPackets, final long totalSize, final long lost, final LossType lossType, final MathStats lossPeriod, final MathStats jitter, final long discarded)
	{
		reset(numPackets, totalSize, lost, lossType, lossPeriod, jitter, discarded);
	}

	private long	   discarded;
	private MathStats   jitter;

	private MathStats   lossPeriod;
	private LossType	lossType;
	private long	   lost;

	private long numPackets;

	private long totalSize;

	public long getNumPackets()
	{
		return numPackets;
	}

	public void setNumPackets(final long numPackets)
	{
		this.numPackets = numPackets;
	}

	public long getTotalSize()
	{
		return totalSize;
	}

	public void setTotalSize(final long totalSize)
	{
		this.totalSize = totalSize;
	}

	public long getLost()
	{
		return lost;
	}

	public void setLost(final long lost)
	{
		this.lost = lost;
	}

	public LossType getLossType()
	{
		return lossType;
	}

	public void setLossType(final LossType lossType)
	{
		this.lossType = lossType;
	}

	public MathStats getLossPeriod()
	{
		return lossPeriod;
	}

	public void setLossPeriod(final MathStats lossPeriod)
	{
		this.lossPeriod = lossPeriod;
	}

	public MathStats getJitter()
	{
		return jitter;
	}

	public void setJitter(final MathStats jitter)
	{
		this.jitter = jitter;
	}

	public long getDiscarded()
	{
		return discarded;
	}

	public void setDiscarded(final long discarded)
	{
		this.discarded = discarded;
	}

	private void reset(final long numPackets, final long totalSize, final long lost, final LossType lossType, final MathStats lossPeriod, final MathStats jitter, final long discarded)
	{
		this.numPackets = numPackets;
		this.totalSize = totalSize;
		this.lost = lost;
		this.lossType = lossType;
		this.lossPeriod = lossPeriod;
		this.jitter = jitter;
		this.discarded = discarded;
	}
}
