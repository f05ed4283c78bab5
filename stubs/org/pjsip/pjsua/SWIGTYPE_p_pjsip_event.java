// Stand-in for the SWIG binding of a pointer to pjsip_event from the native pjsip library (which cannot run here):
// an opaque type; the stand-in passes null to the callbacks.
package org.pjsip.pjsua;

public class SWIGTYPE_p_pjsip_event {
}
