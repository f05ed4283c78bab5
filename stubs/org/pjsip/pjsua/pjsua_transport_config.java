// Stand-in for the SWIG binding of pjsua's pjsua_transport_config from the native pjsip library
// (which cannot run here): the settings com.sytetix.sip makes, for a SIP transport and as an
// account's RTP settings (pjsua_acc_config.rtp_cfg). Without a network nothing is bound.
package org.pjsip.pjsua;

public class pjsua_transport_config {
    private long port;
    private pj_str_t public_addr;
    private pj_str_t bound_addr;
    private pj_qos_params qos_params;
    private pjsip_tls_setting tls_setting = new pjsip_tls_setting();
    private long transport_options;

    public void setPort(long port) {
        this.port = port;
    }

    public void setPublic_addr(pj_str_t public_addr) {
        this.public_addr = public_addr;
    }

    public void setBound_addr(pj_str_t bound_addr) {
        this.bound_addr = bound_addr;
    }

    public void setQos_params(pj_qos_params qos_params) {
        this.qos_params = qos_params;
    }

    public pjsip_tls_setting getTls_setting() {
        return tls_setting;
    }

    public void setTls_setting(pjsip_tls_setting tls_setting) {
        this.tls_setting = tls_setting;
    }

    public void setTransport_options(long transport_options) {
        this.transport_options = transport_options;
    }
}
