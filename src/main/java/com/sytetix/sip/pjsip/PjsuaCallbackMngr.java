/*
 * Receives pjsua's native callbacks by overriding Callback methods, logs each one, and passes it
 * to the account manager (registration state) or to the call manager (call state, media, incoming
 * calls, DTMF, transfer, buffer, caller ID, UUID, transaction and call path events). Most handlers
 * forward on the calling thread and return when the manager returns. Media-state and caller-ID
 * updates each start a new thread instead, so the native callback returns without waiting for the
 * manager. Java threads give no ordering, so two such updates for the same call may reach the call
 * manager in either order.
 */
package com.sytetix.sip.pjsip;

import java.util.logging.Logger;

import org.pjsip.pjsua.Callback;
import org.pjsip.pjsua.SWIGTYPE_p_int;
import org.pjsip.pjsua.SWIGTYPE_p_pjsip_event;
import org.pjsip.pjsua.SWIGTYPE_p_pjsip_rx_data;
import org.pjsip.pjsua.pj_str_t;
import org.pjsip.pjsua.pjsip_transaction;
import org.pjsip.pjsua.pjsua_buffer_status;
import org.pjsip.pjsua.pjsua_reg_info;

/**
 * CallbackManager.
 * <p>
 * Helps manage all the callbacks that come from PjSip.
 *
 */
public class PjsuaCallbackMngr extends Callback {

    private static Logger log = Logger.getLogger(PjsuaCallbackMngr.class.getName());
    PjsuaAccountMngr mAccMngr = null;
    PjsuaCallMngr mCallMng = null;

    public PjsuaCallbackMngr(PjsuaAccountMngr accMngr, PjsuaCallMngr callMng) {
        mAccMngr = accMngr;
        mCallMng = callMng;
    }

    /**
     * The account manager's onRegState has an empty body, so a registration change only leaves
     * this log line.
     */
    public void on_reg_state2(int acc_id, pjsua_reg_info info) {
        log.info("on_reg_state2 callback called.");
        mAccMngr.onRegState(acc_id, info);
    }

    public void on_call_state(int call_id, SWIGTYPE_p_pjsip_event e) {
        log.info("on_call_state callback called.");
        mCallMng.onCallState(call_id, e);
    }

    public void on_call_media_state(final int call_id) {
        Thread onCallMediaState = new Thread(new Runnable() {
            @Override
            public void run() {
                log.info("on_call_media_state callback called for " + call_id);
                mCallMng.onCallMediaState(call_id);
                return;
            }
        });
        onCallMediaState.start();
    }

    public void on_incoming_call(int acc_id, int call_id, SWIGTYPE_p_pjsip_rx_data rdata) {
        log.info("on_incoming_call callback called.");
        mCallMng.onIncomingCall(acc_id, call_id, rdata);
        return;
    }

    public void on_dtmf_digit(int call_id, int digit) {
        log.info("DTMF " + digit + " tone received on call " + call_id);
        mCallMng.onDtmfDigit(call_id, digit);
        return;
    }

    /**
     * Only the call ID and status code are forwarded; status_text, isFinal and continueNotify are
     * not passed on.
     */
    public void on_call_transfer_status(int call_id, int status_code, pj_str_t status_text,
            int isFinal, SWIGTYPE_p_int continueNotify) {
        log.info("on_call_transfer_status called " + status_code);
        mCallMng.onCallTransferStatus(call_id, status_code);
        return;
    }

    public void on_buffer_status(int call_id, pjsua_buffer_status status) {
        // Logged at fine level, unlike the other callbacks, which log at info.
        log.fine("on_buffer_status called on " + call_id + " with status " + status);
        mCallMng.onBufferStatus(call_id, status);
        return;
    }

    @Override
    public void on_vlt_remote_hold_info_update(int call_id, int active) {
    }

    @Override
    public void on_vlt_caller_id_update(final int call_id, final pj_str_t name,
            final pj_str_t number, final int attended_transfer, final pj_str_t calluuid) {
        // The native strings are converted here, on the callback thread, so the worker thread
        // below uses only Java strings.
        final String displayName = PjsuaHelper.pjStr2String(name);
        final String number_id = PjsuaHelper.pjStr2String(number);
        // pjStr2String returns "" for a null pj_str_t, so the null check keeps a missing UUID as
        // null rather than an empty string.
        final String newCallUuid = (calluuid == null) ? null : PjsuaHelper
                .pjStr2String(calluuid);
        Thread onVltCallerUpdate = new Thread(new Runnable() {
            @Override
            public void run() {
                log.info("on_vlt_caller_id_update for call ID: " + call_id);
                mCallMng.onCallerIdUpdated(call_id, displayName, number_id, attended_transfer,
                        newCallUuid);
                return;
            }
        });
        onVltCallerUpdate.start();
    }

    @Override
    public void on_vlt_call_uuid_reception(int call_id, pj_str_t calluuid) {
        log.info("on_vlt_call_uuid_reception call ID: " + call_id);
        mCallMng.onCallUUIDReception(call_id, calluuid);
    }

    @Override
    public void on_call_tsx_state(int call_id, pjsip_transaction tsx, SWIGTYPE_p_pjsip_event e) {
        // Only the transaction is forwarded; the event argument is not.
        log.info("on_call_tsx_state for call ID: " + call_id);
        mCallMng.onCallTsxState(call_id, tsx);
    }

    @Override
    public void on_vlt_callpath_type(int call_id, pj_str_t vltCallPath) {
        log.info("on_vlt_callpath_type for call ID: " + call_id + " and call path: " + vltCallPath);
        mCallMng.updateSessionCallPath(call_id, vltCallPath);
    }
}
