/*
 * Adapts the pjsua native library, through its Java bindings, to the SIPStack interface. init
 * fills pjsua's UA, logging, media and transport configs from the static SIPConfiguration values,
 * creates and initialises the instance, opens one UDP or TLS transport, adds a local account,
 * starts the stack and then ranks the audio codecs; dispose tears the stack down. The account,
 * call and callback managers are built with the object and share one account manager. init and
 * dispose register the calling thread with the stack before native work, and init's exits clear
 * that registration again. mCurrState moves from NULL to INITIATING, then to INITIATED on success
 * or back to NULL through onError.
 */
package com.sytetix.sip.pjsip;

import com.sytetix.sip.AccountManager;
import com.sytetix.sip.SIPCallManager;
import com.sytetix.sip.SIPConfiguration;
import com.sytetix.sip.SIPStack;
import com.sytetix.sip.SIPStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.pjsip.pjsua.pj_qos_params;
import org.pjsip.pjsua.pj_str_t;
import org.pjsip.pjsua.pjmedia_aud_dev_route;
import org.pjsip.pjsua.pjmedia_codec_priority;
import org.pjsip.pjsua.pjsip_transport_type_e;
import org.pjsip.pjsua.pjsua;
import org.pjsip.pjsua.pjsua_config;
import org.pjsip.pjsua.pjsua_logging_config;
import org.pjsip.pjsua.pjsua_media_config;
import org.pjsip.pjsua.pjsua_transport_config;

public class PjsuaStack implements SIPStack {
    private static final Logger log = Logger.getLogger(PjsuaStack.class.getName());

    private static final int MAX_NUM_CODECS = 5;

    /**
     * Reported by getState; only init and onError write it.
     */
    SIPStack.StackState mCurrState = SIPStack.StackState.STATE_NULL;
    /**
     * Field initializers run in textual order, so the account manager exists before the call
     * manager gets it, and both exist before the callback manager is built.
     */
    private PjsuaAccountMngr mAccMngr = new PjsuaAccountMngr(this);
    private PjsuaCallMngr mCallMngr = new PjsuaCallMngr(mAccMngr);
    private PjsuaCallbackMngr mCallbackMngr = new PjsuaCallbackMngr(mAccMngr, mCallMngr);
    private PjsuaLogger pjLogger = new PjsuaLogger();

    private static final String OPUS_CODEC_STR = "opus";
    private static final String SILK_CODEC_STR = "silk";

    private static final int OPUS_DEFAULT_SAMPLING_RATE = 48000;

    private static final String OPUS_MAX_PLAYBACK_RATE_NAME = "maxplaybackrate";
    private static final String OPUS_MAX_RECORD_RATE_NAME = "sprop-maxcapturerate";
    private static final String OPUS_MAX_AVERAGE_BIT_RATE = "maxaveragebitrate";
    /**
     * Static, so it outlives a single init call and is shared by every instance; it is only
     * assigned when SRTP is enabled and a TLS certificate file is configured.
     */
    private static pj_str_t certFile;

    static {
        // A load failure is only logged, so the class still loads, but later calls into pjsua find
        // no native code.
        try {
            System.loadLibrary("pjsua");
        } catch (UnsatisfiedLinkError e) {
            log.warning("Sytetix SIP library not found. Voice support not available.");
        }
    }

    @Override
    public SIPStack.StackState getState() {
        return mCurrState;
    }

    /**
     * Every init failure comes through here: the state is set first and the thread registration
     * cleared. In non-release builds it then throws a RuntimeException carrying the message, so
     * the status is never returned; in release builds it logs the message and returns the given
     * status.
     */
    private SIPStatus onError(String errorMsg, SIPStack.StackState newState, SIPStatus status) {
        mCurrState = newState;
        pjsua.pj_clean_stack_thread();
        if (!SIPConfiguration.isReleaseBuild) {
            throw new RuntimeException(errorMsg);
        } else {
            log.severe(errorMsg);
            return status;
        }
    }

    @Override
    public SIPStatus init(String userAgentStr) {
        pjsua_config uaConfig = new pjsua_config();
        pjsua_logging_config logConfig = new pjsua_logging_config();
        pjsua_media_config mediaConfig = new pjsua_media_config();
        pjsua_transport_config transportConfig = new pjsua_transport_config();
        pjsua_transport_config config = new pjsua_transport_config();
        // getState reports INITIATING from here until init either succeeds or goes through
        // onError.
        mCurrState = SIPStack.StackState.STATE_INITIATING;

        // The callback manager is installed before the instance exists; the wrapper struct set on
        // uaConfig below is what pjsua_init receives.
        pjsua.setCallbackImpl(mCallbackMngr);

        int status = pjsua.pjsua_create();
        if (pjsua.PJ_SUCCESS != status) {
            return onError("Error creating pjsua instance: " + status, SIPStack.StackState.STATE_NULL, SIPStatus.SIP_STACK_ERROR);
        }

        // Registration is cleared by pj_clean_stack_thread at the end of init or in onError.
        pjsua.pj_register_stack_thread();

        // The default calls fill every field first, so all the overrides below must come after
        // them.
        pjsua.pjsua_config_default(uaConfig);
        pjsua.pjsua_logging_config_default(logConfig);
        pjsua.pjsua_media_config_default(mediaConfig);

        pjsua.pjsua_transport_config_default(transportConfig);

        uaConfig.setCb(pjsua.PJSUA_CALLBACKS_WRAPPER_STRUCT);

        // The test is a case-sensitive match on the literal "Disabled"; any other value enables
        // SRTP here and picks the TLS transport later, and a null srtpUse throws
        // NullPointerException.
        boolean enableSRTP = !SIPConfiguration.srtpUse.equals("Disabled");
        String vvsHost = PjsuaHelper.getSipProxy(enableSRTP);
        log.info("Using VVS: " + vvsHost);
        pj_str_t outboundProxy = new pj_str_t(vvsHost);

        // A count of 1 makes pjsua use only this single proxy entry.
        uaConfig.setOutbound_proxy_cnt(1);
        uaConfig.setOutbound_proxy(outboundProxy);

        // TLS settings go on transportConfig, which only matters because the same condition later
        // selects a TLS transport; the protocol is fixed to TLSv1.2 whenever SRTP is on, and the
        // certificate is set only if tlsCertFile is non-null.
        if (!SIPConfiguration.srtpUse.equals("Disabled")) {
            uaConfig.setUse_srtp(PjsuaHelper.getPjSrtpUse(SIPConfiguration.srtpUse));
            uaConfig.setSrtp_key_mng(PjsuaHelper.getPjSrtpKeyMng(SIPConfiguration.srtpKeyManagement));
            if (SIPConfiguration.tlsCertFile != null) {
                certFile = new pj_str_t(SIPConfiguration.tlsCertFile);
                transportConfig.getTls_setting().setCert_file(certFile);
            }
            transportConfig.getTls_setting().setProto(PjsuaHelper.SSL_PROTOCOL_TLSv12);
        }
        // Precedence is logcat callback first, then log file, then nothing; the level and message
        // flag below apply whichever is chosen.
        if (SIPConfiguration.useLogcat) {
            pjsua.setPjlogCallbackImpl(logConfig, pjLogger);
        } else if (SIPConfiguration.logFile != null) {
            pj_str_t logFileStr = new pj_str_t(SIPConfiguration.logFile);
            log.info("Outputting SIP logs to " + logFileStr);
            logConfig.setLog_filename(logFileStr);
            logConfig.setLog_file_flags(SIPConfiguration.logFileFlags);
        } else {
            log.warning("No SIP log file");
        }

        logConfig.setLevel(SIPConfiguration.logLevel);
        // The C struct takes an int flag, so the boolean becomes 1 or 0.
        logConfig.setMsg_logging(SIPConfiguration.logSipMessages ? 1 : 0);

        // Some listed values are not applied in this block: the Opus and SILK complexities are set
        // in configureMediaCodecs, and the volume multiplier is set after the stack starts.
        String configParamMsg = "Voice stack configuration applied:\n" + "  clock rate: "
                + SIPConfiguration.clockRate + "\n" + "  channel count: "
                + SIPConfiguration.channelCount + "\n" + "  ptime: " + SIPConfiguration.ptime + "\n"
                + "  ec_tail_len: " + SIPConfiguration.echoCancelTailLen + "\n"
                + "  ec_options: " + SIPConfiguration.echoCancelOptions + "\n"
                + "  snd_play_latency: " + SIPConfiguration.sndPlayLatency + "\n"
                + "  snd_rec_latency: " + SIPConfiguration.sndRecLatency + "\n"
                + "  media_quality: " + SIPConfiguration.mediaQuality + "\n"
                + "  opus_complexity: " + SIPConfiguration.opusComplexity + "\n"
                + "  silk_complexity: " + SIPConfiguration.silkComplexity + "\n" + "  jb_init: "
                + SIPConfiguration.jbInit + "\n" + "  jb_min_pre: " + SIPConfiguration.jbMinPre
                + "\n" + "  jb_max_pre: " + SIPConfiguration.jbMaxPre + "\n" + "  jb_max: "
                + SIPConfiguration.jbMax + "\n" + "  secured: " + SIPConfiguration.secured + "\n"
                + "  transport_options: " + SIPConfiguration.transportOptions + "\n"
                + "  volume_multiplier: " + SIPConfiguration.txVolume;

        log.info(configParamMsg);

        // A null user agent falls back to "SytetixSipClient".
        uaConfig.setUser_agent(new pj_str_t(userAgentStr != null ? userAgentStr
                : "SytetixSipClient"));
        // The same configured rate drives both the conference clock and the sound device clock.
        mediaConfig.setClock_rate(SIPConfiguration.clockRate);
        mediaConfig.setSnd_clock_rate(SIPConfiguration.clockRate);
        mediaConfig.setChannel_count(SIPConfiguration.channelCount);
        mediaConfig.setPtime(SIPConfiguration.ptime);
        mediaConfig.setEc_tail_len(SIPConfiguration.echoCancelTailLen);
        mediaConfig.setEc_options(SIPConfiguration.echoCancelOptions);
        mediaConfig.setSnd_play_latency(SIPConfiguration.sndPlayLatency);
        mediaConfig.setSnd_rec_latency(SIPConfiguration.sndRecLatency);
        mediaConfig.setQuality(SIPConfiguration.mediaQuality);
        mediaConfig.setJb_init(SIPConfiguration.jbInit);
        mediaConfig.setJb_min_pre(SIPConfiguration.jbMinPre);
        mediaConfig.setJb_max_pre(SIPConfiguration.jbMaxPre);
        mediaConfig.setJb_max(SIPConfiguration.jbMax);
        mediaConfig.setSnd_auto_close_time(SIPConfiguration.sndAutoCloseTime);
        // Inverted mapping: useVad true gives no_vad 0, and useVad false gives no_vad 1.
        mediaConfig.setNo_vad(SIPConfiguration.useVad ? 0 : 1);

        // Only the UA, logging and media configs are consumed here; transportConfig is still being
        // completed below and is used by pjsua_transport_create.
        status = pjsua.pjsua_init(uaConfig, logConfig, mediaConfig);
        if (pjsua.PJ_SUCCESS != status) {
            return onError("Error initiating pjsua: " + status, SIPStack.StackState.STATE_NULL, SIPStatus.SIP_STACK_ERROR);
        }

        // Single-element array used as the out parameter for the new transport id.
        final int[] transportIdOut = new int[1];
        pj_qos_params qos_params = new pj_qos_params();
        // The flag marks only the DSCP field as valid; both values are narrowed to short for the
        // native struct.
        qos_params.setFlags((short) pjsua.PJ_QOS_PARAM_HAS_DSCP);
        qos_params.setDscp_val((short) SIPConfiguration.sipQosDscp);
        transportConfig.setQos_params(qos_params);

        // The lookup targets SIPConfiguration.vvsHost rather than the proxy string built above,
        // and the same address is used as both public and bound address.
        if (SIPConfiguration.checkLocalSourceAddressReach) {
            // Bind the transport to the local address that reaches the VVS host
            String publicAddr = PjsuaHelper.getIpAddressToReach(SIPConfiguration.vvsHost);
            log.info("Using local address: " + publicAddr + " to reach VVS server.");
            transportConfig.setPublic_addr(new pj_str_t(publicAddr));
            transportConfig.setBound_addr(new pj_str_t(publicAddr));
        }

        transportConfig.setPort(SIPConfiguration.localPort);

        // Mirrors the SRTP test above: UDP only when srtpUse is exactly "Disabled", otherwise TLS
        // with the settings prepared earlier.
        status = pjsua.pjsua_transport_create(SIPConfiguration.srtpUse.equals("Disabled") ? pjsip_transport_type_e.PJSIP_TRANSPORT_UDP : pjsip_transport_type_e.PJSIP_TRANSPORT_TLS,
                transportConfig, transportIdOut);
        // Logged before the status check, so on failure it shows whatever the array holds, which
        // is 0 unless the call wrote it.
        log.info("Transport created with id: " + transportIdOut[0]);

        if (pjsua.PJ_SUCCESS != status) {
            return onError("Error creating transport: " + status, SIPStack.StackState.STATE_NULL, SIPStatus.SIP_STACK_ERROR);
        }

        Integer transportId = transportIdOut[0];
        // The local account is added on the new transport before pjsua_start.
        mAccMngr.addLocalAccount(transportId, true);

        status = pjsua.pjsua_start();
        if (pjsua.PJ_SUCCESS != status) {
            return onError("ERROR: Failed to start pjsua [" + status + "]", SIPStack.StackState.STATE_NULL, SIPStatus.SIP_STACK_ERROR);
        }

        // Codecs are ranked only after the stack has started; a malformed codec entry throws from
        // inside and does not pass through onError.
        SIPStatus codecStatus = configureMediaCodecs();
        if (codecStatus != SIPStatus.SIP_SUCCESS) {
            return onError("Error configuring audio media codecs.", SIPStack.StackState.STATE_NULL, codecStatus);
        }

        // sets the TX (to network) level
        pjsua.pjsua_conf_adjust_tx_level(0, SIPConfiguration.txVolume);

        // When mic opening is delayed, input starts disabled here, with PJ_TRUE; enableMicrophone
        // and disableMicrophone later toggle it with PJ_FALSE.
        if (SIPConfiguration.delayMicOpening) {
            pjsua.set_input_audio_route(pjmedia_aud_dev_route.PJMEDIA_AUD_DEV_ROUTE_DISABLE.swigValue(), pjsua.PJ_TRUE);
        }

        // Success path: the state is set, then the thread registration is cleared just as onError
        // does.
        mCurrState = SIPStack.StackState.STATE_INITIATED;

        pjsua.pj_clean_stack_thread();
        return SIPStatus.SIP_SUCCESS;
    }

    /**
     * Gives each configured codec a priority in list order, starting at PJMEDIA_CODEC_PRIO_HIGHEST
     * and decreasing by one per enabled codec, then disables every supported codec left over.
     * Example: config ["opus@16000","PCMU@8000"] with supported "opus/48000/2", "PCMU/8000/1" and
     * "PCMA/8000/1" gives opus the highest priority at 16000 Hz with its SDP rate parameters, PCMU
     * the next one down, and PCMA the disabled priority.
     */
    private SIPStatus configureMediaCodecs() {
        long numCodecs;

        numCodecs = pjsua.num_supported_codecs();

        short DISABLED_CODEC = (short) pjmedia_codec_priority.PJMEDIA_CODEC_PRIO_DISABLED.swigValue();
        short HIGHEST_PRIORITY = (short) pjmedia_codec_priority.PJMEDIA_CODEC_PRIO_HIGHEST.swigValue();
        short codecPriority = HIGHEST_PRIORITY;

        // With no supported codecs nothing can be ranked, so SIP_NO_VALID_CODEC is returned before
        // any priority changes.
        if (numCodecs == 0) {
            log.severe("Error: Number of supported codecs is 0.");
            return SIPStatus.SIP_NO_VALID_CODEC;
        }

        log.info("Got " + numCodecs + " codecs.");

        // Collects the names of all supported codecs
        List<String> supportedCodecs = new ArrayList<>();
        for (int i = 0; i < numCodecs; i++) {
            supportedCodecs.add(PjsuaHelper.pjStr2String(pjsua.get_codec(i)));
        }

        List<String> enabledCodecs = new ArrayList<>();
        boolean opusEnabled = false;

        for (String codecInfo : SIPConfiguration.audioCodecs) {
            // Entries must be exactly "id@rate": "opus@48000" passes, while "pcmu" or "a@b@c"
            // throws a RuntimeException instead of returning a status.
            String[] codecData = codecInfo.split("@");
            if (codecData.length != 2) {
                throw new RuntimeException("Codec description does not contain the \"@\" delimiter character");
            }

            // Only the id is lowercased; the rate stays a string and is compared textually below.
            String codecId = codecData[0].toLowerCase();
            String codecSpRate = codecData[1];

            // only enable one 'Opus' codec
            if (codecId.equals(OPUS_CODEC_STR) && opusEnabled) {
                continue;
            }

            // A supported name matches when it starts with the id plus "/", so "opus" matches
            // "opus/48000/2" but not "opusx/48000". Every matching supported entry is handled
            // within the same configured entry.
            for (String supportedCodec : supportedCodecs) {
                pj_str_t sc = new pj_str_t(supportedCodec);

                // the comparison is case-insensitive
                if (supportedCodec.toLowerCase().startsWith(codecId + "/")) {
                    // For Opus the rate in the supported name is not checked; the configured rate
                    // is applied to the codec directly.
                    if (codecId.equals(OPUS_CODEC_STR)) { // Opus codec
                        pjsua.pjsua_codec_set_complexity(sc, SIPConfiguration.opusComplexity);

                        // config music rate as necessary
                        if (!codecSpRate.equals(String.valueOf(OPUS_DEFAULT_SAMPLING_RATE))) {
                            pjsua.set_sdp_codec_param(sc, new pj_str_t(OPUS_MAX_PLAYBACK_RATE_NAME), new pj_str_t(codecSpRate));
                            pjsua.set_sdp_codec_param(sc, new pj_str_t(OPUS_MAX_RECORD_RATE_NAME), new pj_str_t(codecSpRate));
                            pjsua.set_sdp_codec_param(sc, new pj_str_t(OPUS_MAX_AVERAGE_BIT_RATE), new pj_str_t(PjsuaHelper.getOpusMaxAverageBitRate(Integer.valueOf(codecSpRate))));
                        }
                        log.info("Enabling 'Opus' codec with priority level " + codecPriority);

                        // Integer.valueOf throws NumberFormatException if the rate part is not
                        // numeric.
                        pjsua.set_codec_rate_and_channel_count(sc, Integer.valueOf(codecSpRate), SIPConfiguration.channelCount);
                        pjsua.pjsua_codec_set_priority(sc, codecPriority);
                        enabledCodecs.add(supportedCodec);

                        codecPriority--;
                        // This flag only makes later configured Opus entries skip; matches inside
                        // the current entry are not stopped by it.
                        opusEnabled = true;
                    } else { // not an Opus codec
                        // Non-Opus codecs need the rate after a slash in the supported name, e.g.
                        // "pcmu@8000" matches "PCMU/8000/1".
                        if (!supportedCodec.contains("/" + codecSpRate)) {
                            continue;
                        }

                        if (codecId.equals(SILK_CODEC_STR)) {
                            pjsua.pjsua_codec_set_complexity(sc, SIPConfiguration.silkComplexity);
                        }

                        log.info("Enabling codec '" + supportedCodec + "' with priority level " + codecPriority);
                        pjsua.pjsua_codec_set_priority(sc, codecPriority);
                        enabledCodecs.add(supportedCodec);

                        codecPriority--;
                    }
                }
            }
        }

        // Matching is by exact supported name, so only entries enabled above keep their priority.
        for (String stc : supportedCodecs) {
            if (!enabledCodecs.contains(stc)) {
                pj_str_t sc = new pj_str_t(stc);
                log.info("Disabling codec " + stc);
                pjsua.pjsua_codec_set_priority(sc, DISABLED_CODEC);
            }
        }
        return SIPStatus.SIP_SUCCESS;
    }

    @Override
    public AccountManager getAccountManger() {
        return mAccMngr;
    }

    @Override
    public SIPCallManager getCallManager() {
        return mCallMngr;
    }

    @Override
    public void enableMicrophone() {
        // Both microphone toggles are no-ops with a warning unless delayed mic opening was
        // configured, since only then was input routed off at init.
        if (!SIPConfiguration.delayMicOpening) {
            log.warning("Trying to enable pjsua microphone when delayed opening is disabled");
            return;
        }

        pjsua.set_input_audio_route(pjmedia_aud_dev_route.PJMEDIA_AUD_DEV_ROUTE_ENABLE.swigValue(), pjsua.PJ_FALSE);
    }

    @Override
    public void disableMicrophone() {
        if (!SIPConfiguration.delayMicOpening) {
            log.warning("Trying to disable pjsua microphone when delayed opening is disabled");
            return;
        }

        pjsua.set_input_audio_route(pjmedia_aud_dev_route.PJMEDIA_AUD_DEV_ROUTE_DISABLE.swigValue(), pjsua.PJ_FALSE);
    }

    @Override
    public SIPStatus dispose() {
        // Calls are disposed before accounts, and both before pjsua_destroy; a failed destroy is
        // logged and reported as SIP_STACK_ERROR.
        pjsua.pj_register_stack_thread();

        mCallMngr.dispose();
        mAccMngr.dispose();

        int status = pjsua.pjsua_destroy();
        if (pjsua.PJ_SUCCESS != status) {
            log.severe("Error disposing PJSUA: " + status);
            return SIPStatus.SIP_STACK_ERROR;
        }
        return SIPStatus.SIP_SUCCESS;
    }

}
