// Stand-in for the SWIG binding of the loss type of pjmedia_rtcp_stream_stat from the native pjsip library (which cannot run here):
// counts of burst and random packet loss.
package org.pjsip.pjsua;

public class pj_media_rtcp_loss_type {
    long burst;
    long random;

    public long getBurst() {
        return burst;
    }

    public long getRandom() {
        return random;
    }
}
