// Stand-in for the SWIG binding of the pjsua build's pjmedia_aud_dev_route (audio route switch) from the native pjsip library (which cannot run here):
// a Java enum with swigValue(), holding the constants com.sytetix.sip uses.
package org.pjsip.pjsua;

public enum pjmedia_aud_dev_route {
    PJMEDIA_AUD_DEV_ROUTE_DISABLE(0),
    PJMEDIA_AUD_DEV_ROUTE_ENABLE(1),
    PJMEDIA_AUD_DEV_ROUTE_IDLE(2);

    private final int swigValue;

    pjmedia_aud_dev_route(int swigValue) {
        this.swigValue = swigValue;
    }

    public int swigValue() {
        return swigValue;
    }
}
