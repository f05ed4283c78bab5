// Stand-in for the SWIG binding of pjsip's pjsip_method_e from the native pjsip library (which cannot run here):
// a Java enum with swigValue(), holding the constants com.sytetix.sip uses.
package org.pjsip.pjsua;

public enum pjsip_method_e {
    PJSIP_INVITE_METHOD(0);

    private final int swigValue;

    pjsip_method_e(int swigValue) {
        this.swigValue = swigValue;
    }

    public int swigValue() {
        return swigValue;
    }
}
