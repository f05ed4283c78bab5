// Stand-in for the SWIG binding of pjsip's pjsip_method from the native pjsip library (which cannot
// run here): a request method.
package org.pjsip.pjsua;

public class pjsip_method {
    private final pjsip_method_e id;

    pjsip_method(pjsip_method_e id) {
        this.id = id;
    }

    public pjsip_method_e getId() {
        return id;
    }
}
