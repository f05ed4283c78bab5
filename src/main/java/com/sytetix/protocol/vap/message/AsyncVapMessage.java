/*
 * Marks a message as asynchronous by overriding isAsynchronous to return true for it and its
 * subclasses.
 */
package com.sytetix.protocol.vap.message;

public class AsyncVapMessage extends VapMessage {


    public boolean isAsynchronous() {
        return true;
    }


}
