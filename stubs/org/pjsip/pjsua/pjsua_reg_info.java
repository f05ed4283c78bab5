// Stand-in for the SWIG binding of pjsua's pjsua_reg_info (registration result) from the native pjsip library (which cannot run here):
// com.sytetix.sip only passes it on, so it holds nothing.
package org.pjsip.pjsua;

public class pjsua_reg_info {
}
