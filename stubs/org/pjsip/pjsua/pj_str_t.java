// Stand-in for the SWIG binding of pjlib's pj_str_t from the native pjsip library (which cannot run
// here): a string with its length.
package org.pjsip.pjsua;

public class pj_str_t {
    private final String ptr;

    public pj_str_t(String ptr) {
        this.ptr = ptr;
    }

    public String getPtr() {
        return ptr;
    }

    public int getSlen() {
        return ptr == null ? 0 : ptr.length();
    }
}
