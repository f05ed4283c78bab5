// Stand-in for the SWIG binding of pjlib's pj_math_stat from the native pjsip library (which cannot run here):
// running statistics of one value.
package org.pjsip.pjsua;

public class pj_math_stat {
    int n;
    int min;
    int max;
    int last;
    int mean;
    int mean_res_;

    public int getN() {
        return n;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public int getLast() {
        return last;
    }

    public int getMean() {
        return mean;
    }

    public int getMean_res_() {
        return mean_res_;
    }
}
