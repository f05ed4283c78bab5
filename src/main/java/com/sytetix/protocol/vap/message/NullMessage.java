/*
 * Adds no fields or behaviour to VapMessage, and its constructor calls no reset.
 */
package com.sytetix.protocol.vap.message;

public class NullMessage extends VapMessage {
    public NullMessage() {}
}
