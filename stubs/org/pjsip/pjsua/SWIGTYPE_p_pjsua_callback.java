// Stand-in for the SWIG binding of a pointer to pjsua_callback (the native callback table) from the native pjsip library (which cannot run here):
// an opaque handle.
package org.pjsip.pjsua;

public class SWIGTYPE_p_pjsua_callback {
}
