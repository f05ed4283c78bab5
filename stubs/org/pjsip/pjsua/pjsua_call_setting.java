// Stand-in for the SWIG binding of pjsua's pjsua_call_setting from the native pjsip library (which cannot run here):
// com.sytetix.sip always passes null.
package org.pjsip.pjsua;

public class pjsua_call_setting {
}
