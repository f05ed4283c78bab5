// Stand-in for the SWIG binding of the pjsua build's pjsua_buffer_status (jitter buffer state reported by on_buffer_status) from the native pjsip library (which cannot run here):
// a Java enum with swigValue(), holding the constants com.sytetix.sip uses.
package org.pjsip.pjsua;

public enum pjsua_buffer_status {
    PJSUA_BUF_EMPTY(0),
    PJSUA_BUF_READY(1);

    private final int swigValue;

    pjsua_buffer_status(int swigValue) {
        this.swigValue = swigValue;
    }

    public int swigValue() {
        return swigValue;
    }
}
