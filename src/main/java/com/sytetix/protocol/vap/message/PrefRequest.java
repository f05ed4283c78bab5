package com.sytetix.protocol.vap.message;

import java.util.Date;
import java.util.List;

/**
 * Can be sent by the client to enumerate matching preferences with the specified keys.
 */
public class PrefRequest extends VapMessage {

    /**
     * Package-private, so classes in this package can read and replace it without the setter.
     */
    List<String> keys;

    public PrefRequest(List<String> keys) {
        reset(keys);
    }

    /**
     * owner_mode is never read. The public paths always pass an empty string for it.
     */
    private VapMessage reset(String msgKey, Date sent, List<String> keys, /* -- DEPRECATED-- */
            String owner_mode) {
        super.reset("pref_req", msgKey, sent);
        this.keys = keys;
        return this;
    }

    public VapMessage reset(List<String> keys) {
        // Gets a generated key and the current time.
        return reset(generateKey(), now(), keys, /* -- DEPRECATED-- */"");
    }

    @Override
    public VapMessage reset() {
        // Clears keys, key and time; the cast pins the bare null to the list overload.
        return reset(null, null, (List<String>) null, /* -- DEPRECATED-- */""

        );
    }

    /*
     * This object instance variable getters, setters
     */

    public List<String> getKeys() {
        return keys;
    }

    public void setKeys(List<String> keys) {
        this.keys = keys;
    }

    /**
     * @see VapMessage#appendFieldsToString(StringBuffer)
     */
    @Override
    protected void appendFieldsToString(StringBuffer sb) {
        super.appendFieldsToString(sb);
        sb.append("  keys: ");
        sb.append(keys);
        sb.append("\n");
    }

}
