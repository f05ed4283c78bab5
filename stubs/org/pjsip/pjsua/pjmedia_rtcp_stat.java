// Stand-in for the SWIG binding of pjmedia's pjmedia_rtcp_stat from the native pjsip library (which cannot run here):
// RTCP statistics of a stream.
package org.pjsip.pjsua;

public class pjmedia_rtcp_stat {
    final pj_math_stat rtt = new pj_math_stat();
    final pj_math_stat rx_ipdv = new pj_math_stat();
    final pj_math_stat rx_raw_jitter = new pj_math_stat();
    final pjmedia_rtcp_stream_stat rx = new pjmedia_rtcp_stream_stat();
    final pjmedia_rtcp_stream_stat tx = new pjmedia_rtcp_stream_stat();

    public pj_math_stat getRtt() {
        return rtt;
    }

    public pj_math_stat getRx_ipdv() {
        return rx_ipdv;
    }

    public pj_math_stat getRx_raw_jitter() {
        return rx_raw_jitter;
    }

    public pjmedia_rtcp_stream_stat getRx() {
        return rx;
    }

    public pjmedia_rtcp_stream_stat getTx() {
        return tx;
    }
}
