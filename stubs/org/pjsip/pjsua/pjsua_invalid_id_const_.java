// Stand-in for the SWIG binding of pjsua's PJSUA_INVALID_ID constant from the native pjsip library (which cannot run here):
// a Java enum with swigValue(), holding the constants com.sytetix.sip uses.
package org.pjsip.pjsua;

public enum pjsua_invalid_id_const_ {
    PJSUA_INVALID_ID(-1);

    private final int swigValue;

    pjsua_invalid_id_const_(int swigValue) {
        this.swigValue = swigValue;
    }

    public int swigValue() {
        return swigValue;
    }
}
