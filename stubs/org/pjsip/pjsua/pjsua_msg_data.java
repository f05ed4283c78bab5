// Stand-in for the SWIG binding of pjsua's pjsua_msg_data from the native pjsip library (which cannot
// run here): the extra headers for an outgoing request ("Name: value"), set by
// pjsua.pjsip_add_custom_hdr.
package org.pjsip.pjsua;

import java.util.ArrayList;
import java.util.List;

public class pjsua_msg_data {
    final List<String> hdr_list = new ArrayList<String>();
}
