// Stand-in for the SWIG binding of pjsua's pjsua_call_flag from the native pjsip library (which cannot run here):
// a Java enum with swigValue(), holding the constants com.sytetix.sip uses.
package org.pjsip.pjsua;

public enum pjsua_call_flag {
    PJSUA_CALL_UNHOLD(1);

    private final int swigValue;

    pjsua_call_flag(int swigValue) {
        this.swigValue = swigValue;
    }

    public int swigValue() {
        return swigValue;
    }
}
