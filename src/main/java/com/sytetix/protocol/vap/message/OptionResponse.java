/*
 * Builds an "option_resp" message carrying a list of Option values. The constructor uses the
 * one-argument reset with a generated key and now(), while reset() passes null for key, time and
 * list. Both end in the four-argument reset, which sets the type and stores the list.
 */
package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.Option;

import java.util.Date;
import java.util.List;

/**
 * Async message from server to client carrying a list of options.
 */
public class OptionResponse extends AsyncVapMessage {

    private List<Option> options;

    public OptionResponse(List<Option> options) {
        reset(options);
    }

    public VapMessage reset(String msgKey, Date sent, List<Option> options, boolean init) {
        super.reset("option_resp", msgKey, sent);
        this.options = options;
        return this;
    }

    public VapMessage reset(List<Option> options) {
        return reset(generateKey(), now(), options, true);
    }

    @Override
    public VapMessage reset() {
        return reset(null, null, (List<Option>) null, true);
    }

    /**
     * @see VapMessage#appendFieldsToString(StringBuffer)
     */
    @Override
    protected void appendFieldsToString(StringBuffer sb) {
        super.appendFieldsToString(sb);
        sb.append("  options: ");
        // A null list prints as "null" through StringBuffer.append.
        sb.append(options);
        sb.append("\n");
    }

    public List<Option> getOptions() {
        return options;
    }
}
