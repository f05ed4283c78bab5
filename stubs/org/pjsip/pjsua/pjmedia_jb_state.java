// Stand-in for the SWIG binding of pjmedia's pjmedia_jb_state from the native pjsip library (which cannot run here):
// jitter buffer delays.
package org.pjsip.pjsua;

public class pjmedia_jb_state {
    long min_delay;
    long max_delay;
    long avg_delay;
    long avg_burst;
    long dev_delay;

    public long getMin_delay() {
        return min_delay;
    }

    public long getMax_delay() {
        return max_delay;
    }

    public long getAvg_delay() {
        return avg_delay;
    }

    public long getAvg_burst() {
        return avg_burst;
    }

    public long getDev_delay() {
        return dev_delay;
    }
}
