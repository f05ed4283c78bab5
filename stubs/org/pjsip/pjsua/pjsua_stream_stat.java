// Stand-in for the SWIG binding of pjsua's pjsua_stream_stat from the native pjsip library (which cannot run here):
// a call's stream statistics, filled by pjsua.pjsua_call_get_stream_stat.
package org.pjsip.pjsua;

public class pjsua_stream_stat {
    final pjmedia_rtcp_stat rtcp = new pjmedia_rtcp_stat();
    final pjmedia_jb_state jbuf = new pjmedia_jb_state();

    public pjmedia_rtcp_stat getRtcp() {
        return rtcp;
    }

    public pjmedia_jb_state getJbuf() {
        return jbuf;
    }
}
