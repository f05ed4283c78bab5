// Stand-in for the SWIG binding of the pjsua build's vlt_stream_info from the native pjsip library
// (which cannot run here): a call's audio stream peer and codec, filled by
// pjsua.get_call_stream_vlt_info.
package org.pjsip.pjsua;

public class vlt_stream_info {
    pj_str_t peer;
    pj_str_t codec;

    public pj_str_t getPeer() {
        return peer;
    }

    public pj_str_t getCodec() {
        return codec;
    }
}
