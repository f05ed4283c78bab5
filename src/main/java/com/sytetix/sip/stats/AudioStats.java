/*
 * Holds the audio side of one call's statistics as a mutable, serializable object: a codec string,
 * receive and transmit StreamStat objects, round-trip, IPDV and raw-jitter MathStats, and a
 * stream-down count. Both constructors pass through reset, so every field is assigned in one
 * place.
 */
package com.sytetix.sip.stats;

import java.io.Serializable;

public class AudioStats implements Serializable
{

	/**
	 * Starts with an empty codec string, fresh zeroed nested objects and a zero count, so no
	 * getter returns null until a setter stores one.
	 */
	public AudioStats()
	{
		reset("", new StreamStat(), new StreamStat(), new MathStats(), new MathStats(), new MathStats(), 0);
	}

	/**
	 * numStreamDowns always starts at 0 here; set it afterwards with setNumStreamDowns.
	 */
	public AudioStats(final String codec, final StreamStat rx, final StreamStat tx, final MathStats rtt, final MathStats rxIpdv, final MathStats rxRawJitter)
	{
		reset(codec, rx, tx, rtt, rxIpdv, rxRawJitter, 0);
	}

	private String	 codec;
	private MathStats	rtt;
	private StreamStat	rx;
	private MathStats	rxIpdv;
	private MathStats	rxRawJitter;
	private int		 numStreamDowns;

	private StreamStat	tx;

	public String getCodec()
	{
		return codec;
	}

	public MathStats getRtt()
	{
		return rtt;
	}

	/**
	 * Returns the stored reference, so changes made through it appear in this object.
	 */
	public StreamStat getRx()
	{
		return rx;
	}

	public MathStats getRxIpdv()
	{
		return rxIpdv;
	}

	public MathStats getRxRawJitter()
	{
		return rxRawJitter;
	}

	public int getNumStreamDowns()
	{
		return numStreamDowns;
	}

	public StreamStat getTx()
	{
		return tx;
	}

	public void setCodec(final String codec)
	{
		this.codec = codec;
	}

	public void setRtt(final MathStats rtt)
	{
		this.rtt = rtt;
	}

	public void setRx(final StreamStat rx)
	{
		this.rx = rx;
	}

	public void setRxIpdv(final MathStats rxIpdv)
	{
		this.rxIpdv = rxIpdv;
	}

	public void setRxRawJitter(final MathStats rxRawJitter)
	{
		this.rxRawJitter = rxRawJitter;
	}

	public void setNumStreamDowns(final int numStreamDowns)
	{
		this.numStreamDowns = numStreamDowns;
	}

	public void setTx(final StreamStat tx)
	{
		this.tx = tx;
	}

	private void reset(final String codec, final StreamStat rx, final StreamStat tx, final MathStats rtt, final MathStats rxIpdv, final MathStats rxRawJitter, final int numStreamDowns)
	{
		this.codec = codec;
		this.rx = rx;
		this.tx = tx;
		this.rtt = rtt;
		this.rxIpdv = rxIpdv;
		this.rxRawJitter = rxRawJitter;
		this.numStreamDowns = numStreamDowns;
	}
}
