// Stand-in for the SWIG binding of pjsua's pjsua_call_info from the native pjsip library (which
// cannot run here): the fields com.sytetix.sip reads, filled by pjsua.pjsua_call_get_info. Like
// the native struct, a new one reads as an empty call slot.
package org.pjsip.pjsua;

public class pjsua_call_info {
    pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    pjsip_role_e role = pjsip_role_e.PJSIP_ROLE_UAC;
    pjsip_status_code last_status;
    pj_str_t last_status_text = new pj_str_t("");
    pj_str_t call_id = new pj_str_t("");
    pj_str_t remote_info = new pj_str_t("");
    pjsua_call_media_status media_status = pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE;

    public pjsip_inv_state getState() {
        return state;
    }

    public pjsip_role_e getRole() {
        return role;
    }

    public pjsip_status_code getLast_status() {
        return last_status;
    }

    public pj_str_t getLast_status_text() {
        return last_status_text;
    }

    public pj_str_t getCall_id() {
        return call_id;
    }

    public pj_str_t getRemote_info() {
        return remote_info;
    }

    public pjsua_call_media_status getMedia_status() {
        return media_status;
    }
}
