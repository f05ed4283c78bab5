// Stand-in for the SWIG binding of the pjsua build's pjmedia_srtp_key_mng from the native pjsip library (which cannot run here):
// a Java enum with swigValue(), holding the constants com.sytetix.sip uses.
package org.pjsip.pjsua;

public enum pjmedia_srtp_key_mng {
    PJMEDIA_SRTP_KEY_SDES(0),
    PJMEDIA_SRTP_KEY_DTLS(1),
    PJMEDIA_SRTP_KEY_ZRTP(2);

    private final int swigValue;

    pjmedia_srtp_key_mng(int swigValue) {
        this.swigValue = swigValue;
    }

    public int swigValue() {
        return swigValue;
    }
}
