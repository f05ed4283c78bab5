// Stand-in for the SWIG binding of pjsip's pjsip_status_code from the native pjsip library (which
// cannot run here): a Java enum with swigValue(), holding the codes com.sytetix.sip uses or that the
// pjsua stand-in answers with, each with its reason phrase.
package org.pjsip.pjsua;

public enum pjsip_status_code {
    PJSIP_SC_RINGING(180, "Ringing"),
    PJSIP_SC_PROGRESS(183, "Session Progress"),
    PJSIP_SC_OK(200, "OK"),
    PJSIP_SC_ACCEPTED(202, "Accepted"),
    PJSIP_SC_TEMPORARILY_UNAVAILABLE(480, "Temporarily Unavailable"),
    PJSIP_SC_BUSY_HERE(486, "Busy Here"),
    PJSIP_SC_REQUEST_TERMINATED(487, "Request Terminated"),
    PJSIP_SC_DECLINE(603, "Decline");

    private final int swigValue;
    final String reason;

    pjsip_status_code(int swigValue, String reason) {
        this.swigValue = swigValue;
        this.reason = reason;
    }

    public int swigValue() {
        return swigValue;
    }

    /** The constant for a status code, or null for a code this stand-in does not know. */
    static pjsip_status_code swigToEnum(long swigValue) {
        for (pjsip_status_code c : values()) {
            if (c.swigValue == swigValue) {
                return c;
            }
        }
        return null;
    }
}
