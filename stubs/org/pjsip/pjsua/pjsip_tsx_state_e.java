// Stand-in for the SWIG binding of pjsip's pjsip_tsx_state_e (transaction states) from the native pjsip library (which cannot run here):
// a Java enum with swigValue(), holding the constants com.sytetix.sip uses.
package org.pjsip.pjsua;

public enum pjsip_tsx_state_e {
    PJSIP_TSX_STATE_NULL(0),
    PJSIP_TSX_STATE_TERMINATED(6),
    PJSIP_TSX_STATE_DESTROYED(7);

    private final int swigValue;

    pjsip_tsx_state_e(int swigValue) {
        this.swigValue = swigValue;
    }

    public int swigValue() {
        return swigValue;
    }
}
