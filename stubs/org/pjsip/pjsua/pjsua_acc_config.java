// Stand-in for the SWIG binding of pjsua's pjsua_acc_config from the native pjsip library (which
// cannot run here): the settings com.sytetix.sip makes. The pjsua stand-in reads the account URI,
// its transport and whether to register on adding it; pjsua_acc_config_default resets them.
package org.pjsip.pjsua;

public class pjsua_acc_config {
    pj_str_t id;
    int transport_id = -1;
    int register_on_acc_add = pjsua.PJ_TRUE;
    private int allow_contact_rewrite;
    private int local_if;
    private int publish_enabled;
    private int use_rfc5626;
    private pjsua_transport_config rtp_cfg = new pjsua_transport_config();

    public void setId(pj_str_t id) {
        this.id = id;
    }

    public void setTransport_id(int transport_id) {
        this.transport_id = transport_id;
    }

    public void setRegister_on_acc_add(int register_on_acc_add) {
        this.register_on_acc_add = register_on_acc_add;
    }

    public void setAllow_contact_rewrite(int allow_contact_rewrite) {
        this.allow_contact_rewrite = allow_contact_rewrite;
    }

    public void setLocal_if(int local_if) {
        this.local_if = local_if;
    }

    public void setPublish_enabled(int publish_enabled) {
        this.publish_enabled = publish_enabled;
    }

    public void setUse_rfc5626(int use_rfc5626) {
        this.use_rfc5626 = use_rfc5626;
    }

    public pjsua_transport_config getRtp_cfg() {
        return rtp_cfg;
    }

    /** pjsua_acc_config_default: the fields the stand-in reads, and the RTP settings, back to pjsua's defaults. */
    void reset() {
        id = null;
        transport_id = -1;
        register_on_acc_add = pjsua.PJ_TRUE;
        rtp_cfg = new pjsua_transport_config();
    }
}
