// Stand-in for the SWIG binding of pjmedia's pjmedia_srtp_use from the native pjsip library (which cannot run here):
// a Java enum with swigValue(), holding the constants com.sytetix.sip uses.
package org.pjsip.pjsua;

public enum pjmedia_srtp_use {
    PJMEDIA_SRTP_DISABLED(0),
    PJMEDIA_SRTP_OPTIONAL(1),
    PJMEDIA_SRTP_MANDATORY(2);

    private final int swigValue;

    pjmedia_srtp_use(int swigValue) {
        this.swigValue = swigValue;
    }

    public int swigValue() {
        return swigValue;
    }
}
