// Stand-in for the SWIG binding of pjmedia's pjmedia_codec_priority from the native pjsip library (which cannot run here):
// a Java enum with swigValue(), holding the constants com.sytetix.sip uses.
package org.pjsip.pjsua;

public enum pjmedia_codec_priority {
    PJMEDIA_CODEC_PRIO_DISABLED(0),
    PJMEDIA_CODEC_PRIO_HIGHEST(255);

    private final int swigValue;

    pjmedia_codec_priority(int swigValue) {
        this.swigValue = swigValue;
    }

    public int swigValue() {
        return swigValue;
    }
}
