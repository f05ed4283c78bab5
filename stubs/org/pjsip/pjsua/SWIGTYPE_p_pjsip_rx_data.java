// Stand-in for the SWIG binding of a pointer to pjsip_rx_data (the received INVITE) from the native pjsip library (which cannot run here):
// an opaque type; the stand-in passes null to on_incoming_call.
package org.pjsip.pjsua;

public class SWIGTYPE_p_pjsip_rx_data {
}
