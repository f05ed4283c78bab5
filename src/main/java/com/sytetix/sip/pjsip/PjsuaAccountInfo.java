/*
 * Holds the pjsua-specific state for one SIP account on top of the generic account info: the
 * native account configuration, the local account ID (the invalid ID until set), and the
 * certificate path used for DTLS.
 */
package com.sytetix.sip.pjsip;

import com.sytetix.sip.SIPAccountInfo;

import org.pjsip.pjsua.pj_str_t;
import org.pjsip.pjsua.pjsua_acc_config;

public class PjsuaAccountInfo extends SIPAccountInfo {

    private int mLocalAccountId = PjsuaHelper.INVALID_ID;
    private pjsua_acc_config config;
    private pj_str_t certFile;

    public void setLocalAccountId(int id) {
        mLocalAccountId = id;
    }

    public int getLocalAccountId() {
        return mLocalAccountId;
    }

    public pj_str_t getCertFile() {
        return certFile;
    }

    public void setCertFile(pj_str_t certFile) {
        this.certFile = certFile;
    }

    public void setConfiguration(pjsua_acc_config config) {
        this.config = config;
    }

    public pjsua_acc_config getConfiguration() {
        // Lazily creates a config, so callers never get null, even after setConfiguration(null)
        // clears it.
        if (config == null) {
            config = new pjsua_acc_config();
        }
        return config;
    }
}
