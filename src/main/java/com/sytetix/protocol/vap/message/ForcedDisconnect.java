/*
 * Represents a "forced_disconnect" message with a single disconnect code. The constructor calls
 * the one-argument reset, which generates a key and uses the current time. Every overload ends in
 * the three-argument reset, which sets type, key, time and code.
 */
package com.sytetix.protocol.vap.message;

import java.util.Date;

public class ForcedDisconnect extends AsyncVapMessage {


    public static final int CODE_CLIENT_REQUEST_FOR_TESTING = 0;

    private Integer disconnect_code;

    public ForcedDisconnect(Integer disconnect_code) {
        reset(disconnect_code);
    }

    public VapMessage reset(String msgKey, Date sent, Integer disconnect_code) {
        super.reset("forced_disconnect", msgKey, sent);
        this.disconnect_code = disconnect_code;
        return this;
    }

    public VapMessage reset(String msgKey, Integer disconnect_code) {
        return reset(msgKey, now(), disconnect_code);
    }

    public VapMessage reset(Integer disconnect_code) {
        return reset(generateKey(), now(), disconnect_code);
    }

    @Override
    public VapMessage reset() {
        // The cleared code 0 equals CODE_CLIENT_REQUEST_FOR_TESTING, so a reset message reads as
        // that code.
        return reset(null, null, 0);
    }

    /**
     * @see VapMessage#appendFieldsToString(StringBuffer)
     */
    @Override
    protected void appendFieldsToString(StringBuffer sb) {
        super.appendFieldsToString(sb);
        sb.append("  disconnect_code: ");
        sb.append(disconnect_code);
        sb.append("\n");
    }


    public Integer getDisconnectCode() {
        return disconnect_code;
    }
}
