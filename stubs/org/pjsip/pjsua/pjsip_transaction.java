// Stand-in for the SWIG binding of pjsip's pjsip_transaction from the native pjsip library (which
// cannot run here): a SIP transaction as on_call_tsx_state reports it.
package org.pjsip.pjsua;

public class pjsip_transaction {
    private final pjsip_method method;
    private final pjsip_tsx_state_e state;
    private final int status_code;
    private final pj_str_t status_text;

    pjsip_transaction(pjsip_method_e method, pjsip_tsx_state_e state, pjsip_status_code status) {
        this.method = new pjsip_method(method);
        this.state = state;
        this.status_code = status.swigValue();
        this.status_text = new pj_str_t(status.reason);
    }

    public pjsip_method getMethod() {
        return method;
    }

    public pjsip_tsx_state_e getState() {
        return state;
    }

    public int getStatus_code() {
        return status_code;
    }

    public pj_str_t getStatus_text() {
        return status_text;
    }
}
