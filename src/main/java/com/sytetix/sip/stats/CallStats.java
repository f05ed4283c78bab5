/*
 * Groups one call's statistics: a peer string, an encryption flag, AudioStats and BufferStats,
 * with every constructor assigning through reset.
 */
package com.sytetix.sip.stats;

import java.io.Serializable;

public class CallStats implements Serializable
{

	/**
	 * Makes a shallow copy: the new object shares the AudioStats and BufferStats of s, so edits to
	 * nested values show in both objects. A null s throws NullPointerException.
	 */
	public CallStats(final CallStats s)
	{
		reset(s.peer, s.encrypted, s.audio, s.jitter_buffer);
	}

	/**
	 * peer starts null while the nested stats are fresh objects, so getPeer returns null until
	 * setPeer is called.
	 */
	public CallStats()
	{
		reset(null, false, new AudioStats(), new BufferStats());
	}

	public CallStats(final String peer, final boolean encrypted, final AudioStats audioStats, final BufferStats jitterBufferStats)
	{
		reset(peer, encrypted, audioStats, jitterBufferStats);
	}

	private AudioStats	audio;
	private boolean	encrypted;
	private BufferStats	jitter_buffer;
	private String	  peer;

	public String getPeer()
	{
		return peer;
	}

	public void setPeer(final String peer)
	{
		this.peer = peer;
	}

	public boolean isEncrypted()
	{
		return encrypted;
	}

	public void setEncrypted(final boolean encrypted)
	{
		this.encrypted = encrypted;
	}

	public AudioStats getAudio()
	{
		return audio;
	}

	public void setAudio(final AudioStats audio)
	{
		this.audio = audio;
	}

	public BufferStats getJitter_buffer()
	{
		return jitter_buffer;
	}

	public void setJitter_buffer(final BufferStats jitter_buffer)
	{
		this.jitter_buffer = jitter_buffer;
	}

	private void reset(final String peer, final boolean encrypted, final AudioStats audioStats, final BufferStats jitterBufferStats)
	{
		this.peer = peer;
		this.encrypted = encrypted;
		this.audio = audioStats;
		this.jitter_buffer = jitterBufferStats;
	}
}
