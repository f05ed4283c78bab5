// Stand-in for the SWIG binding of a pointer to pj_thread_desc (a pjlib thread registration) from the native pjsip library (which cannot run here):
// an opaque handle.
package org.pjsip.pjsua;

public class SWIGTYPE_p_pj_thread_desc {
}
