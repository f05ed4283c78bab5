// Stand-in for the SWIG module class pjsua of the native pjsip library (a pjsua build with "vlt"
// extensions), which no registry serves and which cannot run here: the functions and constants
// com.sytetix.sip calls. It has no network and no audio. It keeps pjsua's state in Java (transports,
// accounts, calls, codec priorities, conference bridge slots) and plays the far end of each call:
// every call it places rings and is answered, the voice server re-INVITEs each answered call to bridge
// it, and re-INVITEs, REFERs, BYEs and CANCELs are accepted.
// Answers from the far end come on one worker thread after NETWORK_DELAY_MS, as pjsip's come from
// its worker thread; what only depends on this side (answering an incoming call) is reported at
// once on the calling thread, as pjsip does. No RTP flows, so stream counters stay zero.
// simulate_incoming_call is not part of pjsua: it is how a host or test lets a call arrive.
package org.pjsip.pjsua;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class pjsua {
    public static final int PJ_SUCCESS = 0;
    public static final int PJ_TRUE = 1;
    public static final int PJ_FALSE = 0;
    public static final int PJ_EINVALIDOP = 70013;
    public static final int PJ_QOS_PARAM_HAS_DSCP = 1;
    public static final SWIGTYPE_p_pjsua_callback PJSUA_CALLBACKS_WRAPPER_STRUCT = new SWIGTYPE_p_pjsua_callback();

    private static final int PJ_ERRNO_START = 20000;
    private static final int PJ_EINVAL = 70004;
    private static final int PJ_ENOTFOUND = 70006;
    private static final int PJ_ETOOMANY = 70010;
    private static final int PJSIP_ESESSIONTERMINATED = 171140;
    private static final int INVALID_ID = pjsua_invalid_id_const_.PJSUA_INVALID_ID.swigValue();
    /** pjsua_config's default max_calls, and PJSUA_MAX_ACC. */
    private static final int MAX_CALLS = 4;
    private static final int MAX_ACC = 8;
    private static final long NETWORK_DELAY_MS = 20;
    private static final String[] CODECS = { "opus/48000/2", "silk/8000/1", "silk/16000/1", "PCMU/8000/1", "PCMA/8000/1" };

    private static final pjsip_inv_state NULL = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    private static final pjsip_inv_state CALLING = pjsip_inv_state.PJSIP_INV_STATE_CALLING;
    private static final pjsip_inv_state INCOMING = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
    private static final pjsip_inv_state EARLY = pjsip_inv_state.PJSIP_INV_STATE_EARLY;
    private static final pjsip_inv_state CONNECTING = pjsip_inv_state.PJSIP_INV_STATE_CONNECTING;
    private static final pjsip_inv_state CONFIRMED = pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED;
    private static final pjsip_inv_state DISCONNECTED = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;

    private enum Stage { NONE, CREATED, INITIALIZED, STARTED }

    /** One call slot: an INVITE session and its media. */
    private static class Call {
        final int id;
        final pjsip_role_e role;
        String sipCallId = "";
        String remote = "";
        pjsip_inv_state state = NULL;
        pjsip_status_code lastStatus;
        String lastText = "";
        pjsua_call_media_status media = pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE;
        int confSlot = INVALID_ID;
        String codec;
        /** A re-INVITE is out, or a BYE/CANCEL (the call then only waits for its end). */
        boolean reinviting, ending;

        Call(int id, pjsip_role_e role) {
            this.id = id;
            this.role = role;
        }
    }

    private static Stage stage = Stage.NONE;
    private static Callback callback;
    private static ScheduledExecutorService worker;
    private static final List<pjsip_transport_type_e> transports = new ArrayList<pjsip_transport_type_e>();
    private static final boolean[] accounts = new boolean[MAX_ACC];
    private static final Call[] calls = new Call[MAX_CALLS];
    private static final Map<String, Integer> codecPriority = new LinkedHashMap<String, Integer>();
    /** Conference bridge: slots in use (0 is the sound device port) and links "source>sink". */
    private static final Set<Integer> confSlots = new HashSet<Integer>();
    private static final Set<String> confLinks = new HashSet<String>();
    /** Player and recorder ids to their conference slots. */
    private static final Map<Integer, Integer> players = new HashMap<Integer, Integer>();
    private static final Map<Integer, Integer> recorders = new HashMap<Integer, Integer>();
    private static int nextPortId;

    // ---- wiring and threads ----

    public static synchronized void setCallbackImpl(Callback cb) {
        callback = cb;
    }

    /** This stand-in writes no log, so the log callback is never called. */
    public static void setPjlogCallbackImpl(pjsua_logging_config cfg, PjlogCallback cb) {
    }

    public static int pj_register_stack_thread() {
        return PJ_SUCCESS;
    }

    public static int pj_clean_stack_thread() {
        return PJ_SUCCESS;
    }

    public static int pj_register_acc_thread() {
        return PJ_SUCCESS;
    }

    public static int pj_clean_acc_thread() {
        return PJ_SUCCESS;
    }

    public static SWIGTYPE_p_pj_thread_desc pj_register_call_thread() {
        return new SWIGTYPE_p_pj_thread_desc();
    }

    public static int pj_clean_call_thread() {
        return PJ_SUCCESS;
    }

    // ---- life cycle ----

    public static synchronized int pjsua_create() {
        if (stage != Stage.NONE) {
            return PJ_EINVALIDOP;
        }
        worker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "pjsua worker");
            t.setDaemon(true);
            return t;
        });
        stage = Stage.CREATED;
        return PJ_SUCCESS;
    }

    public static void pjsua_config_default(pjsua_config cfg) {
    }

    public static void pjsua_logging_config_default(pjsua_logging_config cfg) {
    }

    public static void pjsua_media_config_default(pjsua_media_config cfg) {
    }

    public static void pjsua_transport_config_default(pjsua_transport_config cfg) {
    }

    public static synchronized int pjsua_init(pjsua_config ua_cfg, pjsua_logging_config log_cfg, pjsua_media_config media_cfg) {
        if (stage != Stage.CREATED) {
            return PJ_EINVALIDOP;
        }
        for (String codec : CODECS) {
            codecPriority.put(codec, 128); // PJMEDIA_CODEC_PRIO_NORMAL
        }
        confSlots.add(0);
        stage = Stage.INITIALIZED;
        return PJ_SUCCESS;
    }

    public static synchronized int pjsua_start() {
        if (stage != Stage.INITIALIZED) {
            return PJ_EINVALIDOP;
        }
        stage = Stage.STARTED;
        return PJ_SUCCESS;
    }

    /** Drops every transport, account, call and port; answers still on their way are lost. */
    public static synchronized int pjsua_destroy() {
        if (worker != null) {
            worker.shutdownNow();
            worker = null;
        }
        transports.clear();
        Arrays.fill(accounts, false);
        Arrays.fill(calls, null);
        codecPriority.clear();
        confSlots.clear();
        confLinks.clear();
        players.clear();
        recorders.clear();
        stage = Stage.NONE;
        return PJ_SUCCESS;
    }

    private static boolean initialized() {
        return stage == Stage.INITIALIZED || stage == Stage.STARTED;
    }

    public static synchronized int pjsua_transport_create(pjsip_transport_type_e type, pjsua_transport_config cfg, int[] p_id) {
        if (!initialized()) {
            return PJ_EINVALIDOP;
        }
        if (type == null || cfg == null) {
            return PJ_EINVAL;
        }
        transports.add(type);
        p_id[0] = transports.size() - 1;
        return PJ_SUCCESS;
    }

    // ---- accounts ----

    public static void pjsua_acc_config_default(pjsua_acc_config cfg) {
        cfg.reset();
    }

    public static void pjsip_tls_setting_default(pjsip_tls_setting tls) {
    }

    private static int addAccount(int transport_id, int[] p_acc_id) {
        if (!initialized()) {
            return PJ_EINVALIDOP;
        }
        if (transport_id != INVALID_ID && (transport_id < 0 || transport_id >= transports.size())) {
            return PJ_EINVAL;
        }
        for (int i = 0; i < MAX_ACC; i++) {
            if (!accounts[i]) {
                accounts[i] = true;
                p_acc_id[0] = i;
                return PJ_SUCCESS;
            }
        }
        return PJ_ETOOMANY;
    }

    public static synchronized int pjsua_acc_add_local(int tid, int is_default, int[] p_acc_id) {
        return tid == INVALID_ID ? PJ_EINVAL : addAccount(tid, p_acc_id);
    }

    /** With register_on_acc_add the account registers, and the registrar's answer comes as on_reg_state2. */
    public static synchronized int pjsua_acc_add(pjsua_acc_config cfg, int is_default, int[] p_acc_id) {
        if (cfg.id == null || !isSipUri(cfg.id.getPtr())) {
            return PJ_EINVAL;
        }
        int status = addAccount(cfg.transport_id, p_acc_id);
        if (status == PJ_SUCCESS && cfg.register_on_acc_add != PJ_FALSE) {
            final int accId = p_acc_id[0];
            later(() -> {
                Callback cb = callback;
                if (cb != null && account(accId)) {
                    cb.on_reg_state2(accId, new pjsua_reg_info());
                }
            });
        }
        return status;
    }

    public static synchronized int pjsua_acc_del(int acc_id) {
        if (!account(acc_id)) {
            return PJ_EINVAL;
        }
        accounts[acc_id] = false;
        return PJ_SUCCESS;
    }

    private static synchronized boolean account(int acc_id) {
        return acc_id >= 0 && acc_id < MAX_ACC && accounts[acc_id];
    }

    private static boolean isSipUri(String s) {
        return s != null && (s.contains("sip:") || s.contains("sips:"));
    }

    // ---- calls: state ----

    public static synchronized int pjsua_call_get_max_count() {
        return initialized() ? MAX_CALLS : 0;
    }

    private static synchronized Call call(int call_id) {
        return call_id >= 0 && call_id < MAX_CALLS ? calls[call_id] : null;
    }

    private static int freeCallSlot() {
        for (int i = 0; i < MAX_CALLS; i++) {
            if (calls[i] == null) {
                return i;
            }
        }
        return INVALID_ID;
    }

    /** An empty slot reads as a call in the NULL state with no media, as pjsua's zeroed info. */
    public static synchronized int pjsua_call_get_info(int call_id, pjsua_call_info info) {
        if (call_id < 0 || call_id >= pjsua_call_get_max_count()) {
            return PJ_EINVAL;
        }
        Call c = calls[call_id] != null ? calls[call_id] : new Call(call_id, pjsip_role_e.PJSIP_ROLE_UAC);
        info.state = c.state;
        info.role = c.role;
        info.last_status = c.lastStatus;
        info.last_status_text = new pj_str_t(c.lastText);
        info.call_id = new pj_str_t(c.sipCallId);
        info.remote_info = new pj_str_t(c.remote);
        info.media_status = c.media;
        return PJ_SUCCESS;
    }

    /** Runs an event from the far end on the worker thread after the network delay. */
    private static synchronized void later(Runnable event) {
        if (worker != null) {
            worker.schedule(event, NETWORK_DELAY_MS, TimeUnit.MILLISECONDS);
        }
    }

    /** Whether c still holds its slot and may change to s: after a BYE/CANCEL only its end is left. */
    private static synchronized boolean alive(Call c, pjsip_inv_state s) {
        return calls[c.id] == c && c.state != DISCONNECTED && (s == DISCONNECTED || !c.ending);
    }

    /**
     * Moves c to state s (code, if given, is the last response) and reports it. Like pjsip with the
     * dialog lock, a change and its callback hold c's lock. A disconnected call frees its slot once
     * on_call_state has returned. False if c has gone or may not change.
     */
    private static boolean setState(Call c, pjsip_inv_state s, pjsip_status_code code, String text) {
        synchronized (c) {
            synchronized (pjsua.class) {
                if (!alive(c, s)) {
                    return false;
                }
                c.state = s;
                if (code != null) {
                    c.lastStatus = code;
                    c.lastText = text != null ? text : code.reason;
                }
            }
            Callback cb = callback;
            if (cb != null) {
                cb.on_call_state(c.id, null);
            }
            if (s == DISCONNECTED) {
                synchronized (pjsua.class) {
                    calls[c.id] = null;
                    freeSlot(c.confSlot);
                }
            }
            return true;
        }
    }

    /** Media negotiated with status m (null keeps it): the call gets its bridge slot and codec. */
    private static boolean setMedia(Call c, pjsua_call_media_status m) {
        synchronized (c) {
            synchronized (pjsua.class) {
                if (!alive(c, CONFIRMED)) {
                    return false;
                }
                if (c.confSlot == INVALID_ID) {
                    c.confSlot = newSlot();
                    c.codec = negotiatedCodec();
                }
                if (m != null) {
                    c.media = m;
                }
            }
            Callback cb = callback;
            if (cb != null) {
                cb.on_call_media_state(c.id);
            }
            return true;
        }
    }

    /** The INVITE (or re-INVITE) transaction of c ended with 200 OK. */
    private static void inviteDone(Call c) {
        synchronized (c) {
            synchronized (pjsua.class) {
                if (!alive(c, CONFIRMED)) {
                    return;
                }
                c.reinviting = false;
            }
            Callback cb = callback;
            if (cb != null) {
                cb.on_call_tsx_state(c.id, new pjsip_transaction(pjsip_method_e.PJSIP_INVITE_METHOD,
                        pjsip_tsx_state_e.PJSIP_TSX_STATE_TERMINATED, pjsip_status_code.PJSIP_SC_OK), null);
            }
        }
    }

    // ---- calls: outgoing ----

    public static int pjsua_call_make_call(int acc_id, pj_str_t dst_uri, pjsua_call_setting opt, byte[] user_data,
            pjsua_msg_data msg_data, int[] p_call_id) {
        Call c;
        synchronized (pjsua.class) {
            int status = checkDial(acc_id, dst_uri);
            int id = freeCallSlot();
            if (status == PJ_SUCCESS && id == INVALID_ID) {
                status = PJ_ETOOMANY;
            }
            if (status != PJ_SUCCESS) {
                return status;
            }
            c = calls[id] = new Call(id, pjsip_role_e.PJSIP_ROLE_UAC);
            p_call_id[0] = id;
        }
        dial(c, dst_uri);
        return PJ_SUCCESS;
    }

    /** Takes a call slot for a call dialled later with pjsua_call_make_prepared_call. */
    public static synchronized int pjsua_prepare_outgoing_call(int acc_id, int[] p_call_id, byte[] user_data) {
        int id = freeCallSlot();
        if (stage != Stage.STARTED || !account(acc_id)) {
            return PJ_EINVALIDOP;
        }
        if (id == INVALID_ID) {
            return PJ_ETOOMANY;
        }
        calls[id] = new Call(id, pjsip_role_e.PJSIP_ROLE_UAC);
        p_call_id[0] = id;
        return PJ_SUCCESS;
    }

    public static int pjsua_call_make_prepared_call(int acc_id, pj_str_t dst_uri, pjsua_call_setting opt,
            byte[] user_data, pjsua_msg_data msg_data, int call_id) {
        Call c;
        synchronized (pjsua.class) {
            c = call(call_id);
            if (c == null || c.state != NULL || c.role != pjsip_role_e.PJSIP_ROLE_UAC) {
                return PJ_EINVAL;
            }
            int status = checkDial(acc_id, dst_uri);
            if (status != PJ_SUCCESS) {
                return status;
            }
        }
        dial(c, dst_uri);
        return PJ_SUCCESS;
    }

    public static synchronized int pjsua_release_prepared_call(int call_id) {
        Call c = call(call_id);
        if (c == null || c.state != NULL) {
            return PJ_EINVAL;
        }
        calls[call_id] = null;
        return PJ_SUCCESS;
    }

    private static int checkDial(int acc_id, pj_str_t dst_uri) {
        if (stage != Stage.STARTED) {
            return PJ_EINVALIDOP;
        }
        return account(acc_id) && dst_uri != null && isSipUri(dst_uri.getPtr()) ? PJ_SUCCESS : PJ_EINVAL;
    }

    /** Sends the INVITE: the far end rings (180) and then answers (200 OK), and the call is confirmed. */
    private static void dial(final Call c, pj_str_t dst_uri) {
        synchronized (pjsua.class) {
            c.remote = dst_uri.getPtr();
            c.sipCallId = UUID.randomUUID().toString();
        }
        setState(c, CALLING, null, null);
        later(() -> {
            if (setState(c, EARLY, pjsip_status_code.PJSIP_SC_RINGING, null)) {
                later(() -> {
                    if (setMedia(c, pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE)
                            && setState(c, CONNECTING, pjsip_status_code.PJSIP_SC_OK, null)) {
                        inviteDone(c);
                        confirmed(c);
                    }
                });
            }
        });
    }

    // ---- calls: incoming ----

    /**
     * Not part of pjsua: a call from remote_uri arrives for account acc_id and is handed to
     * Callback.on_incoming_call on the worker thread. Returns the call id, or PJSUA_INVALID_ID when
     * pjsua is not started, the account is unknown or every call slot is taken.
     */
    public static int simulate_incoming_call(final int acc_id, String remote_uri) {
        final Call c;
        synchronized (pjsua.class) {
            int id = freeCallSlot();
            if (stage != Stage.STARTED || !account(acc_id) || !isSipUri(remote_uri) || id == INVALID_ID) {
                return INVALID_ID;
            }
            c = calls[id] = new Call(id, pjsip_role_e.PJSIP_ROLE_UAS);
            c.remote = remote_uri;
            c.sipCallId = UUID.randomUUID().toString();
            c.state = INCOMING;
        }
        later(() -> {
            synchronized (c) {
                Callback cb = callback;
                if (cb != null && alive(c, INCOMING)) {
                    cb.on_incoming_call(acc_id, c.id, null);
                }
            }
        });
        return c.id;
    }

    /**
     * Answers an incoming call: 1xx keeps it ringing (EARLY), 2xx connects it (the far end's ACK
     * confirms it), 3xx-6xx ends it. Only the status codes pjsip_status_code holds are known.
     */
    public static int pjsua_call_answer(int call_id, long code, pj_str_t reason, pjsua_msg_data msg_data) {
        final Call c = call(call_id);
        pjsip_status_code sc = pjsip_status_code.swigToEnum(code);
        String text = reason != null ? reason.getPtr() : null;
        if (c == null || sc == null) {
            return PJ_EINVAL;
        }
        synchronized (c) {
            synchronized (pjsua.class) {
                if (calls[call_id] != c) {
                    return PJ_EINVAL;
                }
                if (c.role != pjsip_role_e.PJSIP_ROLE_UAS || c.ending || (c.state != INCOMING && c.state != EARLY)) {
                    return PJ_EINVALIDOP;
                }
            }
            if (code < 200) {
                setState(c, EARLY, sc, text);
            } else if (code >= 300) {
                setState(c, DISCONNECTED, sc, text);
            } else if (setMedia(c, pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE) && setState(c, CONNECTING, sc, text)) {
                inviteDone(c);
                later(() -> confirmed(c));
            }
        }
        return PJ_SUCCESS;
    }

    // ---- calls: ending ----

    /**
     * Code 0 picks what fits the state: a ringing incoming call is declined (603) at once; an
     * answered call gets a BYE, an outgoing call not yet answered a CANCEL, and the far end's reply
     * disconnects it. A call already ending answers PJSIP_ESESSIONTERMINATED.
     */
    public static int pjsua_call_hangup(int call_id, long code, pj_str_t reason, pjsua_msg_data msg_data) {
        final Call c = call(call_id);
        if (c == null) {
            return PJ_EINVAL;
        }
        synchronized (c) {
            synchronized (pjsua.class) {
                if (calls[call_id] != c) {
                    return PJ_EINVAL;
                }
                if (c.ending || c.state == DISCONNECTED) {
                    return PJSIP_ESESSIONTERMINATED;
                }
                if (c.state == NULL) {
                    calls[call_id] = null;
                    return PJ_SUCCESS;
                }
                if (c.role != pjsip_role_e.PJSIP_ROLE_UAS || (c.state != INCOMING && c.state != EARLY)) {
                    final boolean bye = c.state == CONNECTING || c.state == CONFIRMED;
                    c.ending = true;
                    later(() -> setState(c, DISCONNECTED, bye ? pjsip_status_code.PJSIP_SC_OK
                            : pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED, bye ? "Normal call clearing" : null));
                    return PJ_SUCCESS;
                }
            }
            pjsip_status_code sc = pjsip_status_code.swigToEnum(code == 0 ? 603 : code);
            if (sc == null || sc.swigValue() < 300) {
                return PJ_EINVAL;
            }
            setState(c, DISCONNECTED, sc, reason != null ? reason.getPtr() : null);
        }
        return PJ_SUCCESS;
    }

    public static void pjsua_call_hangup_all() {
        for (int i = 0; i < MAX_CALLS; i++) {
            pjsua_call_hangup(i, 0, null, null);
        }
    }

    // ---- calls: in-call requests ----

    public static int pjsua_call_set_hold(int call_id, pjsua_msg_data msg_data) {
        return reinvite(call_id, pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD);
    }

    /** With PJSUA_CALL_UNHOLD the media becomes active again; otherwise it stays as it is. */
    public static int pjsua_call_reinvite(int call_id, long options, pjsua_msg_data msg_data) {
        boolean unhold = (options & pjsua_call_flag.PJSUA_CALL_UNHOLD.swigValue()) != 0;
        return reinvite(call_id, unhold ? pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE : null);
    }

    /** Sends a re-INVITE on a confirmed call; the far end's 200 OK sets the media to m. */
    private static synchronized int reinvite(int call_id, final pjsua_call_media_status m) {
        final Call c = call(call_id);
        if (c == null) {
            return PJ_EINVAL;
        }
        if (c.state != CONFIRMED || c.ending || c.reinviting) {
            return PJ_EINVALIDOP;
        }
        c.reinviting = true;
        reinviteDone(c, m);
        return PJ_SUCCESS;
    }

    /**
     * The ACK confirms the answered call c. The voice server then re-INVITEs it, to bridge it: with
     * no call path reported the call is v2v, and PjsuaCallMngr waits for that second INVITE before
     * the call counts as established.
     */
    private static void confirmed(Call c) {
        if (setState(c, CONFIRMED, null, null)) {
            reinviteDone(c, null);
        }
    }

    /** A re-INVITE's 200 OK sets the media to m (null keeps it). */
    private static void reinviteDone(final Call c, final pjsua_call_media_status m) {
        later(() -> {
            if (setMedia(c, m)) {
                inviteDone(c);
            }
        });
    }

    /** DTMF digits go in the audio stream, so the call needs media. */
    public static synchronized int pjsua_call_dial_dtmf(int call_id, pj_str_t digits) {
        Call c = call(call_id);
        if (c == null || digits == null || digits.getPtr() == null || !digits.getPtr().matches("[0-9*#A-Da-d]+")) {
            return PJ_EINVAL;
        }
        return c.media == pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE || c.ending ? PJ_EINVALIDOP : PJ_SUCCESS;
    }

    public static synchronized int pjsua_call_xfer(int call_id, pj_str_t dest, pjsua_msg_data msg_data) {
        Call c = call(call_id);
        if (c == null || dest == null || !isSipUri(dest.getPtr())) {
            return PJ_EINVAL;
        }
        return refer(c);
    }

    /** Attended transfer: the far end of call_id is asked to replace the call dest_call_id. */
    public static synchronized int pjsua_call_xfer_replaces(int call_id, int dest_call_id, long options,
            pjsua_msg_data msg_data) {
        Call c = call(call_id);
        Call dest = call(dest_call_id);
        if (c == null || dest == null || c == dest) {
            return PJ_EINVAL;
        }
        return dest.state == CONFIRMED && !dest.ending ? refer(c) : PJ_EINVALIDOP;
    }

    /** Sends a REFER on a confirmed call; the far end's NOTIFYs report 100 Trying and then 200 OK. */
    private static int refer(final Call c) {
        if (c.state != CONFIRMED || c.ending) {
            return PJ_EINVALIDOP;
        }
        later(() -> {
            if (transferStatus(c, 100, "Trying", PJ_FALSE)) {
                later(() -> transferStatus(c, 200, "OK", PJ_TRUE));
            }
        });
        return PJ_SUCCESS;
    }

    private static boolean transferStatus(Call c, int code, String text, int isFinal) {
        synchronized (c) {
            Callback cb = callback;
            if (!alive(c, CONFIRMED)) {
                return false;
            }
            if (cb != null) {
                cb.on_call_transfer_status(c.id, code, new pj_str_t(text), isFinal, null);
            }
            return true;
        }
    }

    public static void pjsua_msg_data_init(pjsua_msg_data msg_data) {
        msg_data.hdr_list.clear();
    }

    public static int pjsip_add_custom_hdr(pjsua_msg_data msg_data, pj_str_t name, pj_str_t value) {
        if (msg_data == null || name == null || value == null) {
            return PJ_EINVAL;
        }
        msg_data.hdr_list.add(name.getPtr() + ": " + value.getPtr());
        return PJ_SUCCESS;
    }

    // ---- calls: media ----

    public static synchronized int pjsua_call_get_conf_port(int call_id) {
        Call c = call(call_id);
        return c != null ? c.confSlot : INVALID_ID;
    }

    private static boolean hasMedia(Call c, long med_idx) {
        return c != null && med_idx == 0 && c.media != pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE;
    }

    /** The stream's far end is the remote party (there is no media transport) and its codec the one negotiated. */
    public static synchronized int get_call_stream_vlt_info(int call_id, long med_idx, vlt_stream_info info) {
        Call c = call(call_id);
        if (!hasMedia(c, med_idx)) {
            return PJ_EINVALIDOP;
        }
        info.peer = new pj_str_t(c.remote);
        info.codec = new pj_str_t(c.codec);
        return PJ_SUCCESS;
    }

    /** No RTP flows without a network, so every counter stays zero. */
    public static synchronized int pjsua_call_get_stream_stat(int call_id, long med_idx, pjsua_stream_stat stat) {
        return hasMedia(call(call_id), med_idx) ? PJ_SUCCESS : PJ_EINVALIDOP;
    }

    /** Buffer status changes never happen without a network, so on_buffer_status is never called. */
    public static synchronized int pjsua_call_receive_buff_status_changes(int call_id, int enable) {
        return call(call_id) != null ? PJ_SUCCESS : PJ_EINVAL;
    }

    // ---- codecs ----

    public static synchronized int num_supported_codecs() {
        return codecPriority.size();
    }

    public static synchronized pj_str_t get_codec(int index) {
        return index >= 0 && index < codecPriority.size() ? new pj_str_t(new ArrayList<String>(codecPriority.keySet()).get(index)) : null;
    }

    /** Codec ids match by case-insensitive prefix, so "opus" names every opus codec. */
    private static List<String> codecs(pj_str_t id) {
        List<String> found = new ArrayList<String>();
        for (String codec : codecPriority.keySet()) {
            if (id != null && id.getPtr() != null && codec.toLowerCase().startsWith(id.getPtr().toLowerCase())) {
                found.add(codec);
            }
        }
        return found;
    }

    public static synchronized int pjsua_codec_set_priority(pj_str_t codec_id, short priority) {
        List<String> found = codecs(codec_id);
        for (String codec : found) {
            codecPriority.put(codec, (int) priority);
        }
        return found.isEmpty() ? PJ_ENOTFOUND : PJ_SUCCESS;
    }

    /** Codec parameters shape the encoder and the SDP; neither exists here, so only the codec is checked. */
    public static synchronized int pjsua_codec_set_complexity(pj_str_t codec_id, int complexity) {
        return codecs(codec_id).isEmpty() ? PJ_ENOTFOUND : PJ_SUCCESS;
    }

    public static synchronized int set_codec_rate_and_channel_count(pj_str_t codec_id, int rate, int channels) {
        return codecs(codec_id).isEmpty() ? PJ_ENOTFOUND : PJ_SUCCESS;
    }

    public static synchronized int set_sdp_codec_param(pj_str_t codec_id, pj_str_t name, pj_str_t value) {
        return codecs(codec_id).isEmpty() || name == null || value == null ? PJ_ENOTFOUND : PJ_SUCCESS;
    }

    /** The enabled codec with the highest priority, by encoding name ("opus"), or null if none is enabled. */
    private static String negotiatedCodec() {
        String best = null;
        int bestPriority = pjmedia_codec_priority.PJMEDIA_CODEC_PRIO_DISABLED.swigValue();
        for (Map.Entry<String, Integer> e : codecPriority.entrySet()) {
            if (e.getValue() > bestPriority) {
                best = e.getKey();
                bestPriority = e.getValue();
            }
        }
        return best == null ? null : best.substring(0, best.indexOf('/'));
    }

    // ---- conference bridge, sound device, players and recorders ----

    private static int newSlot() {
        int slot = 1;
        while (confSlots.contains(slot)) {
            slot++;
        }
        confSlots.add(slot);
        return slot;
    }

    private static void freeSlot(int slot) {
        if (slot > 0 && confSlots.remove(slot)) {
            confLinks.removeIf(link -> link.startsWith(slot + ">") || link.endsWith(">" + slot));
        }
    }

    public static synchronized int pjsua_conf_connect(int source, int sink) {
        if (!confSlots.contains(source) || !confSlots.contains(sink)) {
            return PJ_EINVAL;
        }
        confLinks.add(source + ">" + sink);
        return PJ_SUCCESS;
    }

    public static synchronized int pjsua_conf_disconnect(int source, int sink) {
        return confLinks.remove(source + ">" + sink) ? PJ_SUCCESS : PJ_ENOTFOUND;
    }

    /** There is no audio to amplify, so only the slot is checked. */
    public static synchronized int pjsua_conf_adjust_tx_level(int slot, float level) {
        return confSlots.contains(slot) ? PJ_SUCCESS : PJ_EINVAL;
    }

    /** There is no sound device: slot 0 stays the bridge's master port, as with pjsua's null device. */
    public static synchronized int pjsua_set_null_snd_dev() {
        return initialized() ? PJ_SUCCESS : PJ_EINVALIDOP;
    }

    public static int using_null_audio_dev() {
        return PJ_TRUE;
    }

    public static synchronized int set_input_audio_route(int route, int keep) {
        return initialized() ? PJ_SUCCESS : PJ_EINVALIDOP;
    }

    public static synchronized int set_output_audio_route(int route) {
        return initialized() ? PJ_SUCCESS : PJ_EINVALIDOP;
    }

    /** Negative values (PJSUA_INVALID_ID) and pj_status_t error codes are errors. */
    public static int is_pj_error_response(int value) {
        return value < 0 || value >= PJ_ERRNO_START ? PJ_TRUE : PJ_FALSE;
    }

    private static int addPort(Map<Integer, Integer> ports, int[] p_id) {
        if (!initialized()) {
            return PJ_EINVALIDOP;
        }
        p_id[0] = nextPortId++;
        ports.put(p_id[0], newSlot());
        return PJ_SUCCESS;
    }

    private static int removePort(Map<Integer, Integer> ports, int id) {
        Integer slot = ports.remove(id);
        if (slot == null) {
            return PJ_EINVAL;
        }
        freeSlot(slot);
        return PJ_SUCCESS;
    }

    /** The WAV file must exist; with no audio nothing is played from it. */
    public static synchronized int pjsua_player_create(pj_str_t filename, long options, int[] p_id) {
        return filename != null && new File(filename.getPtr()).isFile() ? addPort(players, p_id) : PJ_ENOTFOUND;
    }

    public static synchronized int pjsua_player_get_conf_port(int id) {
        Integer slot = players.get(id);
        return slot != null ? slot : PJ_EINVAL;
    }

    public static synchronized int pjsua_player_destroy(int id) {
        return removePort(players, id);
    }

    /** With no audio nothing is recorded, so no file is written. */
    public static synchronized int pjsua_recorder_create(pj_str_t filename, long enc_type, byte[] enc_param, int max_size,
            long options, int[] p_id) {
        return filename != null && filename.getPtr() != null ? addPort(recorders, p_id) : PJ_EINVAL;
    }

    public static synchronized int pjsua_recorder_get_conf_port(int id) {
        Integer slot = recorders.get(id);
        return slot != null ? slot : PJ_EINVAL;
    }

    public static synchronized int pjsua_recorder_destroy(int id) {
        return removePort(recorders, id);
    }
}
