// Stand-in for the SWIG binding of a pointer to int (on_call_transfer_status's p_cont) from the native pjsip library (which cannot run here):
// an opaque type; the stand-in passes null.
package org.pjsip.pjsua;

public class SWIGTYPE_p_int {
}
