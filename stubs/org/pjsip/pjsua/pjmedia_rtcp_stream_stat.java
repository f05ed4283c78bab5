// Stand-in for the SWIG binding of pjmedia's pjmedia_rtcp_stream_stat from the native pjsip library (which cannot run here):
// counters of one direction of a stream.
package org.pjsip.pjsua;

public class pjmedia_rtcp_stream_stat {
    long pkt;
    long bytes;
    long loss;
    long discard;
    final pj_media_rtcp_loss_type loss_type = new pj_media_rtcp_loss_type();
    final pj_math_stat loss_period = new pj_math_stat();
    final pj_math_stat jitter = new pj_math_stat();

    public long getPkt() {
        return pkt;
    }

    public long getBytes() {
        return bytes;
    }

    public long getLoss() {
        return loss;
    }

    public long getDiscard() {
        return discard;
    }

    public pj_media_rtcp_loss_type getLoss_type() {
        return loss_type;
    }

    public pj_math_stat getLoss_period() {
        return loss_period;
    }

    public pj_math_stat getJitter() {
        return jitter;
    }
}
