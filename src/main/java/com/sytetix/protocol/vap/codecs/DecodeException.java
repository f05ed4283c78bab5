/*
 * Checked exception that codec decode methods throw when incoming bytes cannot be turned into a
 * message.
 */
package com.sytetix.protocol.vap.codecs;

/**
 * Exception thrown while decoding data.
 */
public class DecodeException extends Exception
{
    public DecodeException(final String msg)
    {
        super(msg);
    }

    public DecodeException(final String msg, final Throwable cause)
    {
        super(msg, cause);
    }
}
