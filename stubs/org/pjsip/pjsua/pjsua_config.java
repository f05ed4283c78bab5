// Stand-in for the SWIG binding of pjsua's pjsua_config from the native pjsip library (which cannot
// run here): the settings com.sytetix.sip makes. The pjsua stand-in keeps pjsua's default of 4
// calls and has no network to send through the proxy.
package org.pjsip.pjsua;

public class pjsua_config {
    private SWIGTYPE_p_pjsua_callback cb;
    private long outbound_proxy_cnt;
    private pj_str_t outbound_proxy;
    private pj_str_t user_agent;
    private pjmedia_srtp_use use_srtp;
    private pjmedia_srtp_key_mng srtp_key_mng;

    public void setCb(SWIGTYPE_p_pjsua_callback cb) {
        this.cb = cb;
    }

    public void setOutbound_proxy_cnt(long outbound_proxy_cnt) {
        this.outbound_proxy_cnt = outbound_proxy_cnt;
    }

    public void setOutbound_proxy(pj_str_t outbound_proxy) {
        this.outbound_proxy = outbound_proxy;
    }

    public void setUser_agent(pj_str_t user_agent) {
        this.user_agent = user_agent;
    }

    public void setUse_srtp(pjmedia_srtp_use use_srtp) {
        this.use_srtp = use_srtp;
    }

    public void setSrtp_key_mng(pjmedia_srtp_key_mng srtp_key_mng) {
        this.srtp_key_mng = srtp_key_mng;
    }
}
