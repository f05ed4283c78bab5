package com.sytetix.protocol.vap.codecs;

import com.sytetix.protocol.vap.message.VapMessage;

import java.util.List;

/**
 * Interface for an app's data codec.
 */
public interface AppDataCodec
{
	/**
	 * Encodes the incoming message object into its bytes representation.
	 *
	 * @param msg
	 *            the message object
	 * @param <T>
	 *            the type of the message
	 * @return
	 *            The bytes representation of the message.
	 */
	<T extends VapMessage> byte[] encode(T msg);

	/**
	 * Decodes the bytes into a data object.
	 *
	 * @param msg
	 *            the bytes data
	 * @return
	 *            The decoded data object
	 * @throws DecodeException if an error occurred
	 */
    VapMessage decode(byte[] msg) throws DecodeException;

    /**
     * Sets the protocol version
     *
     * @param protocolVersion
     */
    void setProtocolVersion(List<Integer> protocolVersion);
}
