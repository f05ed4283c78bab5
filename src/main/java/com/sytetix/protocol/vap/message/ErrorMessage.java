/*
 * Represents a non-fatal "error" message naming the message type that failed and a numeric error
 * code. The constructor is package-private and sets nothing, so an instance is filled only through
 * one of the reset overloads. These chain down to the four-argument form, and the shorter forms
 * supply generateKey() and now().
 */
package com.sytetix.protocol.vap.message;

import java.util.Date;

/**
 * General response/resolution when non-fatal problems occur.
 */
public class ErrorMessage extends AsyncVapMessage {

    /**
     * Key names for the error code, the error lookup key and the original message type fields.
     */
    public static final String ERROR_CODE_MSG_KEY = "error_code";
    public static final String ERROR_LOOKUP_KEY_MSG_KEY = "error_lookup_key";
    public static final String ORIGINAL_MSGTYPE_MSG_KEY = "original_msgtype";

    private String original_msgtype;
    private Integer error_code;

    ErrorMessage() {}

    public VapMessage reset(String msgKey, Date sent, String original_msgtype,
            Integer error_code) {
        super.reset("error", msgKey, sent);
        this.original_msgtype = original_msgtype;
        this.error_code = error_code;
        return this;
    }

    public VapMessage reset(String msgKey, String original_msgtype, Integer error_code) {
        return reset(msgKey, now(), original_msgtype, error_code);
    }

    public VapMessage reset(String original_msgtype, Integer error_code) {
        return reset(generateKey(), now(), original_msgtype, error_code);
    }

    @Override
    public VapMessage reset() {
        // Clears key and time to null but sets error_code to 0 rather than null.
        return reset(null, null, null, 0);
    }

    /**
     * @see VapMessage#appendFieldsToString(StringBuffer)
     */
    @Override
    protected void appendFieldsToString(StringBuffer sb) {
        super.appendFieldsToString(sb);
        sb.append("  original_msgtype: ");
        sb.append(original_msgtype);
        sb.append("\n");
        sb.append("  error_code: ");
        sb.append(error_code);
        sb.append("\n");
        // Ends the block with an extra blank line.
        sb.append("\n");
    }

    public String getOriginalMsgtype() {
        return original_msgtype;
    }

    public Integer getErrorCode() {
        return error_code;
    }

}
