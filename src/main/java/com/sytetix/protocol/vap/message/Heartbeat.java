/*
 * Defines an always-transient "heartbeat" message.
 */
package com.sytetix.protocol.vap.message;

import java.util.Date;

public class Heartbeat extends AsyncVapMessage {

    @Override
    public boolean isTransient() {
        return true;
    }

    public VapMessage reset(String msgKey, Date sent) {
        setTransient(true);
        return super.reset("heartbeat", msgKey, sent);
    }

    @Override
    public VapMessage reset() {
        // Unlike the other reset() overrides here, it generates a key and time instead of passing
        // null.
        return reset(generateKey(), now());
    }

}
