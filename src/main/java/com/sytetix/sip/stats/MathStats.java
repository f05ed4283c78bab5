/*
 * Serializable holder for six int figures (total, min, max, last, avg, res). Nothing here computes
 * them, so callers supply every value.
 */
package com.sytetix.sip.stats;

import java.io.Serializable;

public class MathStats implements Serializable
{

	public MathStats()
	{
		reset(0, 0, 0, 0, 0, 0);
	}

	/**
	 * The order is total, min, max, last, avg, res, unlike the field order, so new MathStats(10,
	 * 1, 5, 3, 2, 0) gives avg 2 and last 3. No range check ties min, max and avg together.
	 */
	public MathStats(final int total, final int min, final int max, final int last, final int avg, final int res)
	{
		reset(total, min, max, last, avg, res);
	}

	private int avg;
	private int last;
	private int max;

	private int	min;
	private int	res;
	private int	total;

	public int getTotal()
	{
		return total;
	}

	public void setTotal(final int total)
	{
		this.total = total;
	}

	public int getMin()
	{
		return min;
	}

	public void setMin(final int min)
	{
		this.min = min;
	}

	public int getMax()
	{
		return max;
	}

	public void setMax(final int max)
	{
		this.max = max;
	}

	public int getLast()
	{
		return last;
	}

	public void setLast(final int last)
	{
		this.last = last;
	}

	public int getAvg()
	{
		return avg;
	}

	public void setAvg(final int avg)
	{
		this.avg = avg;
	}

	public int getRes()
	{
		return res;
	}

	public void setRes(final int res)
	{
		this.res = res;
	}

	private void reset(final int total, final int min, final int max, final int last, final int avg, final int res)
	{
		this.total = total;
		this.min = min;
		this.max = max;
		this.avg = avg;
		this.last = last;
		this.res = res;
	}
}
