/*
 * Confirms which protocol versions were agreed, carrying the version numbers in a message of type
 * "confirm". The constructors chain down to the three-argument one, filling in the current time
 * and, if no id is given, a generated key. The version list is exposed by getProtocol and
 * formatted for logs.
 */
package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.ProtocolUtil;

import java.util.Date;
import java.util.List;

public class Confirm extends AsyncVapMessage {

    List<Integer> protocol;

    public Confirm(String id, Date origdate, List<Integer> confirmedVersions) {
        // The id and date are used as given; this is the only path that sets the type and the
        // list.
        super.reset("confirm", id, origdate);
        this.protocol = confirmedVersions;
    }

    public Confirm(String id, List<Integer> confirmedVersions) {
        // The current time is read once here, when the message is built.
        this(id, new Date(System.currentTimeMillis()), confirmedVersions);
    }

    public Confirm(List<Integer> confirmedVersions) {
        this(generateKey(), new Date(System.currentTimeMillis()), confirmedVersions);
    }


    public List<Integer> getProtocol() {
        return protocol;
    }

    @Override
    protected void appendFieldsToString(StringBuffer sb) {
        super.appendFieldsToString(sb);
        // The versions are formatted by ProtocolUtil.getVersionString, while getMinimumLog prints
        // the raw list.
        sb.append("  protocol: "); sb.append(ProtocolUtil.getVersionString(protocol)); sb.append('\n');
    }

    @Override
    public String getMinimumLog() {
        return "negotiated protocol: "+ protocol;
    }
}
