// Stand-in for the SWIG binding of pjsip's pjsip_tls_setting from the native pjsip library (which
// cannot run here): the settings com.sytetix.sip makes. Without a network the stand-in applies none.
package org.pjsip.pjsua;

public class pjsip_tls_setting {
    private pj_str_t cert_file;
    private long proto;

    public void setCert_file(pj_str_t cert_file) {
        this.cert_file = cert_file;
    }

    public void setProto(long proto) {
        this.proto = proto;
    }
}
