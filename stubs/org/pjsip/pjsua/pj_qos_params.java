// Stand-in for the SWIG binding of pjlib's pj_qos_params from the native pjsip library (which cannot
// run here): the settings com.sytetix.sip makes. Without a network the stand-in applies none.
package org.pjsip.pjsua;

public class pj_qos_params {
    private short flags;
    private short dscp_val;

    public void setFlags(short flags) {
        this.flags = flags;
    }

    public void setDscp_val(short dscp_val) {
        this.dscp_val = dscp_val;
    }
}
