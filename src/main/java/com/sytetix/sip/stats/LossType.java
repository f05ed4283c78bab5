/*
 * Holds two independent flags that mark whether losses were burst, random, both or neither; the
 * no-argument constructor clears both.
 */
package com.sytetix.sip.stats;

import java.io.Serializable;

public class LossType implements Serializable
{

	public LossType()
	{
		this(false, false);
	}

	public LossType(final boolean burst, final boolean random)
	{
		this.burst = burst;
		this.random = random;
	}

	private boolean burst;
	private boolean random;

	/**
	 * This boolean getter uses the get prefix, not is.
	 */
	public boolean getBurst()
	{
		return burst;
	}

	public void setBurst(final boolean burst)
	{
		this.burst = burst;
	}

	public boolean getRandom()
	{
		return random;
	}

	public void setRandom(final boolean random)
	{
		this.random = random;
	}
}
