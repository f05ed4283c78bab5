package com.sytetix.sip.pjsip;

import com.sytetix.sip.AccountManager;
import com.sytetix.sip.SIPAccountInfo;
import com.sytetix.sip.SIPConfiguration;
import com.sytetix.sip.SIPStatus;

import java.util.logging.Logger;

import org.pjsip.pjsua.pj_qos_params;
import org.pjsip.pjsua.pj_str_t;
import org.pjsip.pjsua.pjsip_tls_setting;
import org.pjsip.pjsua.pjsua;
import org.pjsip.pjsua.pjsua_acc_config;
import org.pjsip.pjsua.pjsua_reg_info;

/**
 * Pjsua account manager.
 *
 */
public class PjsuaAccountMngr implements AccountManager {

    private static Logger log = Logger.getLogger(PjsuaAccountMngr.class.getName());
    PjsuaStack mStack = null;
    PjsuaAccountInfo mAccInfo = null;

    public PjsuaAccountMngr(PjsuaStack stack) {
        mStack = stack;
        mAccInfo = new PjsuaAccountInfo();
    }

    /**
     * Adds an account with the specified parameters.
     *
     * @param publicId
     *            Public identity (username)
     * @param privateId
     *            Private identity
     * @param displayName
     *            Display name
     * @param sessionToken
     *            Session token
     * @param transportID
     *            Transport ID
     */
    @Override
    public SIPStatus addAccount(String publicId, String privateId, String displayName,
            String sessionToken, int transportID) {
        // pjsua handles the account from this point on, so the thread is registered before the
        // first pjsua call, and every return path below unregisters it.
        int success = pjsua.PJ_SUCCESS;
        pjsua_acc_config accConfig = mAccInfo.getConfiguration();

        log.info("Adding account with public ID: " + publicId + ", private ID: "
                + privateId + " and Display Name: " + displayName);

        pjsua.pj_register_acc_thread();
        // Resets every field of the config to pjsua defaults. It must run before the settings
        // below, and it also wipes anything left from an earlier add, because the config object is
        // reused.
        pjsua.pjsua_acc_config_default(accConfig);


        mAccInfo.setPublicId(publicId);
        mAccInfo.setPrivateId(privateId);
        mAccInfo.setURI(PjsuaHelper.getValidAccUri(publicId, displayName));
        mAccInfo.setSessionToken(sessionToken);

        // Disable on contact rewrite and registration options
        accConfig.setAllow_contact_rewrite(pjsua.PJ_FALSE);
        // The account is only created here and no REGISTER is sent when it is added.
        accConfig.setRegister_on_acc_add(pjsua.PJ_FALSE);

        // Transport will need to be associated with the account for it
        // to connect properly
        accConfig.setTransport_id(transportID);
        accConfig.setLocal_if(pjsua.PJ_FALSE);

        // Default values
        accConfig.setId(new pj_str_t(mAccInfo.getURI()));
        accConfig.setPublish_enabled(pjsua.PJ_FALSE);
        accConfig.setUse_rfc5626(pjsua.PJ_FALSE);

        // Config to add RTP QoS params
        pj_qos_params qosParams = new pj_qos_params();
        // Only the DSCP flag is set, so pjsua applies dscp_val and ignores the other QoS fields.
        qosParams.setFlags((short) pjsua.PJ_QOS_PARAM_HAS_DSCP);
        qosParams.setDscp_val((short) SIPConfiguration.rtpQosDscp);
        accConfig.getRtp_cfg().setQos_params(qosParams);


        // Media bitmap transport options
        accConfig.getRtp_cfg().setTransport_options(SIPConfiguration.transportOptions);


        // Bind RTP to the local address that reaches the server
        if (SIPConfiguration.checkLocalSourceAddressReach) {
            String localAdress = PjsuaHelper.getIpAddressToReach(SIPConfiguration.vvsHost);
            log.info("Using local RTP address: " + localAdress + ".");
            accConfig.getRtp_cfg().setPublic_addr(new pj_str_t(localAdress));
            accConfig.getRtp_cfg().setBound_addr(new pj_str_t(localAdress));
        }

        // The DTLS certificate is attached only when SRTP is not disabled, DTLS is the key
        // management and a certificate file is configured. Otherwise the default RTP TLS setting
        // stays.
        if (!SIPConfiguration.srtpUse.equals(PjsuaHelper.SRTP_USE_DISABLED)) {
            if (SIPConfiguration.srtpKeyManagement.equals(PjsuaHelper.SRTP_KEY_MNG_DTLS)
                    && SIPConfiguration.dtlsCertFile != null) {

                mAccInfo.setCertFile(new pj_str_t(SIPConfiguration.dtlsCertFile));
                pjsip_tls_setting tlsSettings = new pjsip_tls_setting();
                pjsua.pjsip_tls_setting_default(tlsSettings);
                tlsSettings.setCert_file(mAccInfo.getCertFile());
                accConfig.getRtp_cfg().setTls_setting(tlsSettings);
            }
        }


        // Account ID will be given a value by reference here
        int[] accId = new int[2];
        // pjsua writes the new account id into accId[0]. Only that slot is read back.
        accId[0] = mAccInfo.getLocalAccountId();

        // PJ_FALSE here means the account is not made the default account.
        success = pjsua.pjsua_acc_add(accConfig, pjsua.PJ_FALSE, accId);

        // On failure the id and state stay as they were, so removeAccount still sees the previous
        // state.
        if (success != pjsua.PJ_SUCCESS) {
            log.severe("ERROR: Failed to add account" + mAccInfo.getURI() + " with error "
                    + success);
            pjsua.pj_clean_acc_thread();
            return SIPStatus.SIP_STACK_ERROR;
        }

        // State becomes INIT only after pjsua has accepted the account. removeAccount depends on
        // this to refuse accounts never added.
        mAccInfo.setAccountId(accId[0]);
        mAccInfo.setAccState(SIPAccountInfo.AccountState.ACC_STATE_INIT);

        pjsua.pj_clean_acc_thread();
        return SIPStatus.SIP_SUCCESS;
    }

    /**
     * Removes the account associated with the specified URI.
     *
     * @param accUri
     *            account URI
     * @return product specific status code
     */
    @Override
    public SIPStatus removeAccount(String accUri) {

        // This check has to come before the URI match, because a removed account has a null URI.
        if (mAccInfo.getAccState() == SIPAccountInfo.AccountState.ACC_STATE_NULL) {
            log.warning("Trying to remove a non initialized account.");
            return SIPStatus.SIP_NOT_FOUND;
        }

        // Substring match, so a bare "sip:user@host" matches a stored URI that also carries a
        // quoted display name.
        if (!mAccInfo.getURI().contains(accUri)) {
            log.warning("Trying to remove an invalid user.");
            return SIPStatus.SIP_NOT_FOUND;
        }

        pjsua.pj_register_acc_thread();

        int status;
        status = pjsua.pjsua_acc_del(mAccInfo.getAccountId());

        if (status != pjsua.PJ_SUCCESS) {
            log.warning("Warning: Failed to delete user" + mAccInfo.getURI() + ". Error=" + status);
            pjsua.pj_clean_acc_thread();
            return SIPStatus.SIP_STACK_ERROR;
        }

        // Cleared only after pjsua confirms the delete. On failure the account keeps its id and
        // state, so it can be removed again later.
        mAccInfo.setAccountId(PjsuaHelper.INVALID_ID);
        mAccInfo.setAccState(SIPAccountInfo.AccountState.ACC_STATE_NULL);
        mAccInfo.setURI(null);
        // Drops the native config so the next addAccount builds a new one through
        // getConfiguration.
        mAccInfo.setConfiguration(null);

        pjsua.pj_clean_acc_thread();
        return SIPStatus.SIP_SUCCESS;
    }

    /**
     * Removes the account associated with the current URI.
     *
     * @return product specific status code
     */
    @Override
    public SIPStatus removeCurrentAccount() {
        if (mAccInfo == null) {
            log.severe("Current account is null.");
            return SIPStatus.SIP_NOT_FOUND;
        }
        // Passes the full stored URI, which always contains itself.
        return removeAccount(mAccInfo.getURI());
    }

    public void addLocalAccount(Integer sipProtocol, boolean activate) {
        int[] accId = new int[1];
        // The first argument goes to pjsua as the transport id. A null Integer throws
        // NullPointerException during unboxing.
        pjsua.pjsua_acc_add_local(sipProtocol, activate ? pjsua.PJ_TRUE
                : pjsua.PJ_FALSE, accId);
        mAccInfo.setLocalAccountId(accId[0]);
    }

    /**
     *
     * @return current account info
     */
    @Override
    public SIPAccountInfo getCurrentAccInfo() {
        return mAccInfo;
    }

    /**
     * Called by higher API when account manager is no longer needed.
     */
    public void dispose() {
        // The id is reset even when the removal fails or the account was never added.
        removeCurrentAccount();
        mAccInfo.setAccountId(PjsuaHelper.INVALID_ID);
    }

    /**
     * SIP account registration state change callback. Currently ignored.
     */
    public void onRegState(int acc_id, pjsua_reg_info info) {
    }
}
