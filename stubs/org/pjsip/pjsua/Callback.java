// Stand-in for the SWIG director class Callback of the native pjsua library (which cannot run here):
// the pjsua callbacks com.sytetix.sip overrides, empty by default. The pjsua stand-in calls the
// instance given to pjsua.setCallbackImpl.
package org.pjsip.pjsua;

public class Callback {

    public void on_reg_state2(int acc_id, pjsua_reg_info info) {
    }

    public void on_incoming_call(int acc_id, int call_id, SWIGTYPE_p_pjsip_rx_data rdata) {
    }

    public void on_call_state(int call_id, SWIGTYPE_p_pjsip_event e) {
    }

    public void on_call_media_state(int call_id) {
    }

    public void on_call_tsx_state(int call_id, pjsip_transaction tsx, SWIGTYPE_p_pjsip_event e) {
    }

    public void on_dtmf_digit(int call_id, int digit) {
    }

    public void on_call_transfer_status(int call_id, int st_code, pj_str_t st_text, int final_,
            SWIGTYPE_p_int p_cont) {
    }

    public void on_buffer_status(int call_id, pjsua_buffer_status status) {
    }

    public void on_vlt_remote_hold_info_update(int call_id, int active) {
    }

    public void on_vlt_caller_id_update(int call_id, pj_str_t name, pj_str_t number,
            int attended_transfer, pj_str_t calluuid) {
    }

    public void on_vlt_call_uuid_reception(int call_id, pj_str_t calluuid) {
    }

    public void on_vlt_callpath_type(int call_id, pj_str_t call_path) {
    }
}
