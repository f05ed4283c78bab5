/*
 * Holds one set of client settings in boxed, nullable fields and hands each back unchanged through
 * a getter; no method here validates, defaults or converts a value. There are two ways to fill it:
 * the full positional constructor, or the no-argument one, which leaves every field null. toString
 * writes the runtime class name and then calls appendFieldsToString, which subclasses can override
 * to add their own lines. Lists and nested configuration objects are stored by reference, so the
 * instance shares them with whoever passed them in or reads them out.
 */
package com.sytetix.android.lib.rest;

import com.sytetix.protocol.vap.datamodel.AvailablePresenceType;
import com.sytetix.protocol.vap.datamodel.EhrInterApp;
import com.sytetix.protocol.vap.datamodel.SSOConfiguration;

import java.util.List;

/**
 * Mutable holder: the fields are package-private, so classes in the same package can read or
 * assign them without the getters. Such a change is seen by every holder of the same instance.
 */
public class AutoConfig {

    /**
     * Connection settings. The full constructor takes port and secure as primitives, so after it
     * they are non-null, while host and vcp_path can still be null if passed so.
     */
    String host;
    String vcp_path;
    Integer port;
    Boolean secure;
    /**
     * The timeouts and intervals named with ms carry their unit only in the name, since nothing
     * here converts them. Keep new timing fields named the same way so readers know what they
     * hold.
     */
    Integer open_socket_ms_timeout;
    Integer response_socket_ms_timeout;
    Integer response_http_ms_timeout;
    Integer reconnect_ms_interval;

    /**
     * Passed in as Integer, so unlike the ms fields around them they can be null even after the
     * full constructor.
     */
    Integer reconnect_tries_for_unexpected_errors;
    Integer reconnect_failure_tone_repeats;

    /**
     * These two are named in minutes while their neighbours are in milliseconds, so any code
     * mixing them must convert, for example 5 mins is 5 * 60 * 1000 = 300000 ms.
     */
    Integer session_inactivity_mins;
    Integer background_connectivity_ms_duration;
    String client_log_upload_url;
    Integer client_log_upload_period_mins;
    Boolean has_external_access;
    String vvs_host;
    Integer vvs_port;
    /**
     * Byte holds -128 to 127. DSCP codes are six bits wide (0 to 63), so every valid code fits as
     * a positive byte. Both are set from primitive byte parameters and are non-null after the full
     * constructor.
     */
    Byte sip_qos_dscp;
    Byte rtp_qos_dscp;
    Integer rtp_loss_ms_timeout;
    Integer rtp_detect_loss_timer;
    /**
     * The voice_stack values are stored as given with no range checks. Most are Integer or Boolean
     * taken as boxed parameters, so any of them may be null.
     */
    Integer voice_stack_log_level;
    Boolean voice_stack_log_sip_messages;
    Boolean voice_stack_use_logcat;
    Integer voice_stack_ptime;
    Integer voice_stack_eco_cancel_tail_len;
    Integer voice_stack_eco_cancel_op;
    Integer voice_stack_play_latency;
    Integer voice_stack_rec_latency;
    Integer voice_stack_media_quality;
    Integer voice_stack_opus_complexity;
    Integer voice_stack_silk_complexity;
    /**
     * The four jb values are stored independently; no ordering between init, min_pre, max_pre and
     * max is enforced here.
     */
    Integer voice_stack_jb_init;
    Integer voice_stack_jb_min_pre;
    Integer voice_stack_jb_max_pre;
    Integer voice_stack_jb_max;
    Boolean voip_security;
    Integer voice_stack_transport_options;
    /**
     * The only Float field; a null argument stays null and is printed as null.
     */
    Float voice_stack_volume_am;
    Integer voice_call_establishment_timeout;
    Boolean voice_stack_delay_mic_opening;
    Boolean voice_stack_incoming_ready_vibration;
    Integer voice_stack_audio_sampling_rate;
    Boolean autocorrect;
    /**
     * Count limits stored as given: zero or negative numbers are accepted unchanged, since nothing
     * here checks them.
     */
    Integer search_limit;
    Integer search_patient_limit;
    Integer compose_limit;
    Integer backup_limit;
    Integer dir_limit;
    Boolean vcp_compression;
    /**
     * override_pin and require_pin are independent Booleans; both can be true or null at once, and
     * this class does not decide which wins.
     */
    Boolean override_pin;
    Boolean require_pin;
    Integer pin_timeout;
    Boolean preferred_number_display;
    /**
     * The three busy_failure values are only stored and returned; no arithmetic is done on them in
     * this class.
     */
    Integer busy_failure_exponent_max;
    Integer busy_failure_multiplier_ms;
    Integer busy_failure_retry_count_before_display;

    Integer max_unconfirmed_messages;

    Boolean enable_screen_shots;
    Boolean use_alarm_volume;
    Boolean alarm_use_inapp_browser;
    Boolean analytics_enabled;
    Boolean disable_keypad_until_connected;

    /**
     * Lists are kept by reference: the constructor stores the caller's list object and the getter
     * returns that same object. Changes made through either side therefore show up in both, and a
     * null list stays null.
     */
    List<AvailablePresenceType> available_presence_types;
    Boolean images_enabled;
    Boolean intercom_enabled;
    List<String> ntp_hosts;
    Boolean mute_conversation;
    Boolean patients_enhanced_view;
    List<String> supported_codecs;
    Integer self_selection_limit_roles;
    Integer self_selection_limit_rooms;
    Integer self_selection_limit_targets;
    Integer self_selection_limit_teams;
    Integer self_selection_limit_assignments;
    String on_call_schedule;
    Boolean patient_conversation_subject;
    Boolean dictation_enabled;
    Boolean offline_preferred_number_dialing;
    Boolean new_alert_banner;
    Boolean custom_text_tone;
    Boolean override_mute_switch;
    /**
     * sso and interapp are nested objects held by reference, printed in toString through their own
     * toString.
     */
    SSOConfiguration sso;
    Boolean display_linked_phone_numbers;
    EhrInterApp interapp;
    Boolean display_ehr_role;
    Boolean auto_fill_patient_info_conversation;
    Boolean client_request_retry_enabled;
    Boolean video_call_enabled;


    /**
     * Leaves every field null, so each getter returns null until something assigns the field.
     * Unboxing such a result into a primitive, for example int p = getPort(), throws
     * NullPointerException.
     */
    public AutoConfig () { }

    /**
     * Arguments are positional and many share a type. Their order differs from the field order in
     * places: port before vcp_path, reconnect_ms_interval before response_http_ms_timeout,
     * search_patient_limit before search_limit, and voice_stack_log_sip_messages before
     * voice_stack_log_level. Swapping two same-typed arguments still compiles, so callers must
     * match this list exactly. Primitive parameters are autoboxed, so those fields are non-null
     * afterwards; boxed ones pass null through.
     */
    public AutoConfig (final String host,
                       final int port,
                       final String vcp_path,
                       final boolean secure,
                       final int open_socket_ms_timeout,
                       final int response_socket_ms_timeout,
                       final int reconnect_ms_interval,
                       final int response_http_ms_timeout,
                       final int session_inactivity_mins,
                       final int background_connectivity_ms_duration,
                       final String client_log_upload_url,
                       final int client_log_upload_period_mins,
                       final boolean has_external_access,
                       final String vvs_host,
                       final int vvs_port,
                       final byte sip_qos_dscp,
                       final byte rtp_qos_dscp,
                       final Integer rtp_loss_ms_timeout,
                       final Boolean voice_stack_log_sip_messages,
                       final Integer voice_stack_log_level,
                       final Boolean voice_stack_use_logcat,
                       final Integer voice_stack_ptime,
                       final Integer voice_stack_eco_cancel_tail_len,
                       final Integer voice_stack_eco_cancel_op,
                       final Integer voice_stack_play_latency,
                       final Integer voice_stack_rec_latency,
                       final Integer voice_stack_media_quality,
                       final Integer voice_stack_opus_complexity,
                       final Integer voice_stack_silk_complexity,
                       final Integer voice_stack_jb_init,
                       final Integer voice_stack_jb_min_pre,
                       final Integer voice_stack_jb_max_pre,
                       final Integer voice_stack_jb_max,
                       final Boolean voip_security,
                       final Integer voice_stack_transport_options,
                       final Float voice_stack_volume_am,
                       final Boolean autocorrect,
                       final Integer search_patient_limit,
                       final Integer search_limit,
                       final Integer compose_limit,
                       final Integer backup_limit,
                       final Integer dir_limit,
                       final Boolean vcp_compression,
                       final Boolean override_pin,
                       final Boolean require_pin,
                       final Integer pin_timeout,
                       final boolean preferred_number_display,
                       final Integer busy_failure_exponent_max,
                       final Integer busy_failure_multiplier_ms,
                       final Integer busy_failure_retry_count_before_display,
                       final Integer max_unconfirmed_messages,
                       final Integer reconnect_tries_for_unexpected_errors,
                       final Integer reconnect_failure_tone_repeats,
                       final Integer voice_call_establishment_timeout,
                       final Boolean enable_screen_shots,
                       final Boolean use_alarm_volume,
                       final Boolean alarm_use_inapp_browser,
                       final Boolean voice_stack_delay_mic_opening,
                       final Boolean voice_stack_incoming_ready_vibration,
                       final Boolean analytics_enabled,
                       final Boolean disable_keypad_until_connected,
                       final Boolean images_enabled,
                       final Boolean intercom_enabled,
                       final List<String> ntp_hosts,
                       final Boolean mute_conversation,
                       final Boolean patients_enhanced_view,
                       final List<AvailablePresenceType> available_presence_types,
                       final Integer self_selection_limit_roles,
                       final Integer self_selection_limit_rooms,
                       final Integer self_selection_limit_targets,
                       final Integer self_selection_limit_teams,
                       final Integer self_selection_limit_assignments,
                       final String on_call_schedule,
                       final List<String> supported_codecs,
                       final Integer voice_stack_audio_sampling_rate,
                       final Boolean dictation_enabled,
                       final Boolean offline_preferred_number_dialing,
                       final Boolean patient_conversation_subject,
                       final Boolean new_alert_banner,
                       final Integer rtp_detect_loss_timer,
                       final Boolean custom_text_tone,
                       final Boolean override_mute_switch,
                       final SSOConfiguration sso,
                       final Boolean display_linked_phone_numbers,
                       final EhrInterApp interapp,
                       final Boolean auto_fill_patient_info_conversation,
                       final Boolean client_request_retry_enabled,
                       final Boolean video_call_enabled) {
        // Assignments follow field order rather than parameter order. Each one copies a single
        // argument into the same-named field, with no checks and no defaults.
        this.host = host;
        // int is autoboxed to Integer here, so port 443 is stored as Integer 443 and getPort
        // returns it unchanged.
        this.port = port;
        this.vcp_path = vcp_path;
        this.secure = secure;
        this.open_socket_ms_timeout = open_socket_ms_timeout;
        this.response_socket_ms_timeout = response_socket_ms_timeout;
        this.response_http_ms_timeout = response_http_ms_timeout;
        this.reconnect_ms_interval = reconnect_ms_interval;
        this.reconnect_tries_for_unexpected_errors = reconnect_tries_for_unexpected_errors;
        this.reconnect_failure_tone_repeats = reconnect_failure_tone_repeats;
        this.session_inactivity_mins = session_inactivity_mins;
        this.background_connectivity_ms_duration = background_connectivity_ms_duration;
        this.client_log_upload_url = client_log_upload_url;
        this.client_log_upload_period_mins = client_log_upload_period_mins;
        this.has_external_access = has_external_access;
        this.vvs_host = vvs_host;
        this.vvs_port = vvs_port;
        // A primitive byte cannot exceed 127, so a caller with a larger int must cast, and the
        // cast wraps: (byte) 200 stores -56.
        this.sip_qos_dscp = sip_qos_dscp;
        this.rtp_qos_dscp = rtp_qos_dscp;
        this.rtp_loss_ms_timeout = rtp_loss_ms_timeout;
        // rtp_detect_loss_timer comes late in the parameter list, after new_alert_banner, but is
        // assigned here beside rtp_loss_ms_timeout. Check both places when adding or reordering
        // parameters.
        this.rtp_detect_loss_timer = rtp_detect_loss_timer;
        this.voice_stack_log_level = voice_stack_log_level;
        this.voice_stack_log_sip_messages = voice_stack_log_sip_messages;
        this.voice_stack_use_logcat = voice_stack_use_logcat;
        this.voice_stack_ptime = voice_stack_ptime;
        this.voice_stack_eco_cancel_tail_len = voice_stack_eco_cancel_tail_len;
        this.voice_stack_eco_cancel_op = voice_stack_eco_cancel_op;
        this.voice_stack_play_latency = voice_stack_play_latency;
        this.voice_stack_rec_latency = voice_stack_rec_latency;
        this.voice_stack_media_quality = voice_stack_media_quality;
        this.voice_stack_opus_complexity = voice_stack_opus_complexity;
        this.voice_stack_silk_complexity = voice_stack_silk_complexity;
        this.voice_stack_jb_init = voice_stack_jb_init;
        this.voice_stack_jb_min_pre = voice_stack_jb_min_pre;
        this.voice_stack_jb_max_pre = voice_stack_jb_max_pre;
        this.voice_stack_jb_max = voice_stack_jb_max;
        this.voip_security = voip_security;
        this.voice_stack_transport_options = voice_stack_transport_options;
        this.voice_stack_volume_am = voice_stack_volume_am;
        this.voice_call_establishment_timeout = voice_call_establishment_timeout;
        this.voice_stack_delay_mic_opening = voice_stack_delay_mic_opening;
        this.voice_stack_incoming_ready_vibration = voice_stack_incoming_ready_vibration;
        this.voice_stack_audio_sampling_rate = voice_stack_audio_sampling_rate;
        this.autocorrect = autocorrect;
        this.search_limit = search_limit;
        this.search_patient_limit = search_patient_limit;
        this.compose_limit = compose_limit;
        this.backup_limit = backup_limit;
        this.dir_limit = dir_limit;
        this.vcp_compression = vcp_compression;
        this.override_pin = override_pin;
        this.require_pin = require_pin;
        this.pin_timeout = pin_timeout;
        this.preferred_number_display = preferred_number_display;
        this.busy_failure_exponent_max = busy_failure_exponent_max;
        this.busy_failure_multiplier_ms = busy_failure_multiplier_ms;
        this.busy_failure_retry_count_before_display = busy_failure_retry_count_before_display;
        this.max_unconfirmed_messages = max_unconfirmed_messages;
        this.enable_screen_shots = enable_screen_shots;
        this.use_alarm_volume = use_alarm_volume;
        this.alarm_use_inapp_browser = alarm_use_inapp_browser;
        this.analytics_enabled = analytics_enabled;
        this.disable_keypad_until_connected = disable_keypad_until_connected;
        // Stored by reference, not copied, so later edits to the caller's list change this
        // configuration too.
        this.available_presence_types = available_presence_types;
        this.images_enabled = images_enabled;
        this.intercom_enabled = intercom_enabled;
        this.ntp_hosts = ntp_hosts;
        this.mute_conversation = mute_conversation;
        this.patients_enhanced_view = patients_enhanced_view;
        // supported_codecs keeps the caller's list order, which is also the order toString prints.
        this.supported_codecs = supported_codecs;
        this.self_selection_limit_roles = self_selection_limit_roles;
        this.self_selection_limit_rooms = self_selection_limit_rooms;
        this.self_selection_limit_targets = self_selection_limit_targets;
        this.self_selection_limit_teams = self_selection_limit_teams;
        this.self_selection_limit_assignments = self_selection_limit_assignments;
        this.on_call_schedule = on_call_schedule;
        this.patient_conversation_subject = patient_conversation_subject;
        this.dictation_enabled = dictation_enabled;
        this.offline_preferred_number_dialing = offline_preferred_number_dialing;
        this.new_alert_banner = new_alert_banner;
        this.custom_text_tone = custom_text_tone;
        this.override_mute_switch = override_mute_switch;
        // sso and interapp keep the caller's objects, so mutations made through them are visible
        // here.
        this.sso = sso;
        this.display_linked_phone_numbers = display_linked_phone_numbers;
        this.interapp = interapp;
        this.auto_fill_patient_info_conversation = auto_fill_patient_info_conversation;
        this.client_request_retry_enabled = client_request_retry_enabled;
        this.video_call_enabled = video_call_enabled;
    }


    /**
     * Writes one line per field: two spaces, the name, a colon, a space, the value and a newline,
     * for example "  port: 443\n". A null value is written as the text null, because
     * StringBuffer.append(Object) does that. The method is protected so a subclass can call super
     * and then add its own lines, which land inside the braces toString writes. Line order is
     * fixed here and differs from the field order.
     */
    protected void appendFieldsToString (StringBuffer sb) {
        // Each field takes three append calls on one line; the label text must be kept in step
        // with the field by hand, since nothing derives it.
        sb.append("  host: "); sb.append(host); sb.append("\n");
        sb.append("  port: "); sb.append(port); sb.append("\n");
        sb.append("  secure: "); sb.append(secure); sb.append("\n");
        sb.append("  vcp_path: "); sb.append(vcp_path); sb.append("\n");
        sb.append("  open_socket_ms_timeout: "); sb.append(open_socket_ms_timeout); sb.append("\n");
        sb.append("  response_socket_ms_timeout: "); sb.append(response_socket_ms_timeout); sb.append("\n");
        sb.append("  reconnect_ms_interval: "); sb.append(reconnect_ms_interval); sb.append("\n");
        sb.append("  reconnect_tries_for_unexpected_errors: "); sb.append(reconnect_tries_for_unexpected_errors); sb.append("\n");
        sb.append("  reconnect_failure_tone_repeats: "); sb.append(reconnect_failure_tone_repeats); sb.append("\n");
        sb.append("  response_http_ms_timeout: "); sb.append(response_http_ms_timeout); sb.append("\n");
        sb.append("  session_inactivity_mins: "); sb.append(session_inactivity_mins); sb.append("\n");
        sb.append("  background_connectivity_ms_duration: "); sb.append(background_connectivity_ms_duration); sb.append("\n");
        sb.append("  client_log_upload_url: "); sb.append(client_log_upload_url); sb.append("\n");
        sb.append("  client_log_upload_period_mins: "); sb.append(client_log_upload_period_mins); sb.append("\n");
        sb.append("  has_external_access: "); sb.append(has_external_access); sb.append("\n");
        sb.append("  vvs_host: "); sb.append(vvs_host); sb.append("\n");
        sb.append("  vvs_port: "); sb.append(vvs_port); sb.append("\n");
        sb.append("  sip_qos_dscp: "); sb.append(sip_qos_dscp); sb.append("\n");
        sb.append("  rtp_qos_dscp: "); sb.append(rtp_qos_dscp); sb.append("\n");
        sb.append("  rtp_loss_ms_timeout: "); sb.append(rtp_loss_ms_timeout); sb.append("\n");
        sb.append("  voice_stack_log_level: "); sb.append(voice_stack_log_level); sb.append("\n");
        sb.append("  voice_stack_log_sip_messages: "); sb.append(voice_stack_log_sip_messages); sb.append("\n");
        sb.append("  voice_stack_use_logcat: "); sb.append(voice_stack_use_logcat); sb.append("\n");
        sb.append("  voice_stack_ptime: "); sb.append(voice_stack_ptime); sb.append("\n");
        sb.append("  voice_stack_eco_cancel_tail_len: "); sb.append(voice_stack_eco_cancel_tail_len); sb.append("\n");
        sb.append("  voice_stack_eco_cancel_op: "); sb.append(voice_stack_eco_cancel_op); sb.append("\n");
        sb.append("  voice_stack_play_latency: "); sb.append(voice_stack_play_latency); sb.append("\n");
        sb.append("  voice_stack_rec_latency: "); sb.append(voice_stack_rec_latency); sb.append("\n");
        sb.append("  voice_stack_media_quality: "); sb.append(voice_stack_media_quality); sb.append("\n");
        sb.append("  voice_stack_opus_complexity: "); sb.append(voice_stack_opus_complexity); sb.append("\n");
        sb.append("  voice_stack_silk_complexity: "); sb.append(voice_stack_silk_complexity); sb.append("\n");
        sb.append("  voice_stack_jb_init: "); sb.append(voice_stack_jb_init); sb.append("\n");
        sb.append("  voice_stack_jb_min_pre: "); sb.append(voice_stack_jb_min_pre); sb.append("\n");
        sb.append("  voice_stack_jb_max_pre: "); sb.append(voice_stack_jb_max_pre); sb.append("\n");
        sb.append("  voice_stack_jb_max: "); sb.append(voice_stack_jb_max); sb.append("\n");
        sb.append("  voip_security: "); sb.append(voip_security); sb.append("\n");
        sb.append("  voice_stack_transport_options: "); sb.append(voice_stack_transport_options); sb.append("\n");
        sb.append("  voice_stack_volume_am: "); sb.append(voice_stack_volume_am); sb.append("\n");
        sb.append("  voice_call_establishment_timeout: "); sb.append(voice_call_establishment_timeout); sb.append("\n");
        sb.append("  voice_stack_delay_mic_opening: "); sb.append(voice_stack_delay_mic_opening); sb.append("\n");
        sb.append("  voice_stack_incoming_ready_vibration: "); sb.append(voice_stack_incoming_ready_vibration); sb.append("\n");
        sb.append("  voice_stack_audio_sampling_rate: "); sb.append(voice_stack_audio_sampling_rate); sb.append("\n");
        sb.append("  autocorrect: "); sb.append(autocorrect); sb.append("\n");
        sb.append("  search_limit: "); sb.append(search_limit); sb.append("\n");
        sb.append("  search_patient_limit: "); sb.append(search_patient_limit); sb.append("\n");
        sb.append("  compose_limit: "); sb.append(compose_limit); sb.append("\n");
        sb.append("  backup_limit: "); sb.append(backup_limit); sb.append("\n");
        sb.append("  dir_limit: "); sb.append(dir_limit); sb.append("\n");
        sb.append("  vcp_compression: "); sb.append(vcp_compression); sb.append("\n");
        sb.append("  override_pin: "); sb.append(override_pin); sb.append("\n");
        sb.append("  require_pin: "); sb.append(require_pin); sb.append("\n");
        sb.append("  pin_timeout: "); sb.append(pin_timeout); sb.append("\n");
        sb.append("  preferred_number_display: "); sb.append(preferred_number_display); sb.append("\n");
        sb.append("  busy_failure_exponent_max: "); sb.append(busy_failure_exponent_max); sb.append("\n");
        sb.append("  busy_failure_multiplier_ms: "); sb.append(busy_failure_multiplier_ms); sb.append("\n");
        sb.append("  busy_failure_retry_count_before_display: "); sb.append(busy_failure_retry_count_before_display); sb.append("\n");
        sb.append("  max_unconfirmed_messages: "); sb.append(max_unconfirmed_messages); sb.append("\n");
        // These five lines chain the appends instead of using separate statements.
        // StringBuffer.append returns the same buffer, so the output is identical.
        sb.append("  enable_screen_shots: ") .append(enable_screen_shots).append("\n");
        sb.append("  use_alarm_volume: ") .append(use_alarm_volume).append("\n");
        sb.append("  alarm_use_inapp_browser: ") .append(alarm_use_inapp_browser).append("\n");
        sb.append("  analytics_enabled: ") .append(analytics_enabled).append("\n");
        sb.append("  disable_keypad_until_connected: ") .append(disable_keypad_until_connected).append("\n");
        sb.append("  images_enabled: "); sb.append(images_enabled); sb.append("\n");
        sb.append("  intercom_enabled: "); sb.append(intercom_enabled); sb.append("\n");
        // Lists are printed through their own toString, so the element format and order come from
        // the list type and from AvailablePresenceType's toString.
        sb.append("  available_presence_types: "); sb.append(available_presence_types); sb.append("\n");
        sb.append("  ntp_hosts: "); sb.append(ntp_hosts); sb.append("\n");
        sb.append("  mute_conversation: "); sb.append(mute_conversation); sb.append("\n");
        sb.append("  patients_enhanced_view: "); sb.append(patients_enhanced_view); sb.append("\n");
        sb.append("  supported_codecs: "); sb.append(supported_codecs); sb.append("\n");
        sb.append("  self_selection_limit_roles: "); sb.append(self_selection_limit_roles); sb.append("\n");
        sb.append("  self_selection_limit_rooms: "); sb.append(self_selection_limit_rooms); sb.append("\n");
        sb.append("  self_selection_limit_targets: "); sb.append(self_selection_limit_targets); sb.append("\n");
        sb.append("  self_selection_limit_teams: "); sb.append(self_selection_limit_teams); sb.append("\n");
        sb.append("  self_selection_limit_assignments: "); sb.append(self_selection_limit_assignments); sb.append("\n");
        sb.append("  on_call_schedule: "); sb.append(on_call_schedule); sb.append("\n");
        sb.append("  patient_conversation_subject: "); sb.append(patient_conversation_subject); sb.append("\n");
        sb.append("  dictation_enabled: "); sb.append(dictation_enabled); sb.append("\n");
        sb.append("  offline_preferred_number_dialing: "); sb.append(offline_preferred_number_dialing); sb.append("\n");
        sb.append("  new_alert_banner: "); sb.append(new_alert_banner); sb.append("\n");
        sb.append("  custom_text_tone: "); sb.append(custom_text_tone); sb.append("\n");
        sb.append("  override_mute_switch: "); sb.append(override_mute_switch); sb.append("\n");
        sb.append("  display_linked_phone_numbers: "); sb.append(display_linked_phone_numbers); sb.append("\n");
        // Nested objects are embedded as their toString output, unchanged, without re-indenting it
        // to the two-space layout.
        sb.append("  sso: "); sb.append(sso); sb.append("\n");
        sb.append("  interapp: "); sb.append(interapp); sb.append("\n");
        sb.append("  display_ehr_role: "); sb.append(display_ehr_role); sb.append("\n");
        sb.append("  auto_fill_patient_info_conversation: "); sb.append(auto_fill_patient_info_conversation); sb.append("\n");
        sb.append("  client_request_retry_enabled: "); sb.append(client_request_retry_enabled); sb.append("\n");
        // Last field line; a subclass override that calls super adds its own lines after this one.
        sb.append("  video_call_enabled: "); sb.append(video_call_enabled); sb.append("\n");
    }

    /**
     * Builds "Name{", a newline, the field lines and then "}". getSimpleName reports the runtime
     * class, so a subclass prints its own name. A default-built AutoConfig prints "AutoConfig{\n
     * host: null\n  port: null\n" and so on.
     */
    @Override
    public String toString() {
        // StringBuffer is used because appendFieldsToString takes that type; switching to
        // StringBuilder would also change the signature any overriding method must match.
        StringBuffer sb = new StringBuffer();
        sb.append(this.getClass().getSimpleName()).append("{\n");
        appendFieldsToString(sb);
        sb.append("}");
        return sb.toString();
    }

    /**
     * Returns the stored host as is, null after the no-argument constructor.
     */
    public String getHost() {
        return host;
    }

    /**
     * Returns Integer, not int, so it can be null. Assigning the result to an int then throws
     * NullPointerException.
     */
    public Integer getPort() {
        return port;
    }

    public String getVcpPath() {
        return vcp_path;
    }

    /**
     * Boolean wrapper: writing if (isSecure()) unboxes it and throws NullPointerException when the
     * field is null.
     */
    public Boolean isSecure() {
        return secure;
    }

    /**
     * The getter says Millis where the field says ms; both refer to open_socket_ms_timeout.
     */
    public Integer getOpenSocketMillisTimeout() {
        return open_socket_ms_timeout;
    }

    public Integer getResponseSocketMillisTimeout() {
        return response_socket_ms_timeout;
    }

    /**
     * Reads reconnect_ms_interval, which the constructor takes before response_http_ms_timeout.
     */
    public Integer getReconnectMillisInterval() {
        return reconnect_ms_interval;
    }

    public Integer getReconnectTriesForUnexpectedErrors() {
        return reconnect_tries_for_unexpected_errors;
    }

    public Integer getReconnectFailureToneRepeats() {
        return reconnect_failure_tone_repeats;
    }

    /**
     * Uses Ms rather than Millis in its name, unlike the neighbouring getters.
     */
    public Integer getResponseHttpMsTimeout() { return response_http_ms_timeout; }

    public Integer getSessionInactivityMins() { return session_inactivity_mins; }

    /**
     * Reads background_connectivity_ms_duration, which the full constructor sets from a primitive
     * and so is non-null after it.
     */
    public Integer getBackgroundConnectivityMillisDuration() {
        return background_connectivity_ms_duration;
    }

    public String getClientLogUploadUrl() {
        return client_log_upload_url;
    }

    public Integer getClientLogUploadPeriodMins() {
        return client_log_upload_period_mins;
    }

    /**
     * Has a has prefix and returns a Boolean, so, like the is getters, it can return null.
     */
    public Boolean hasExternalAccess() {
        return has_external_access;
    }

    /**
     * getVVSHost and getVVSPort read vvs_host and vvs_port; the host can be null even when the
     * port is set.
     */
    public String getVVSHost() {
        return vvs_host;
    }

    public Integer getVVSPort() {
        return vvs_port;
    }

    /**
     * Reads sip_qos_dscp; the value can be negative only if it was passed as a wrapped byte.
     */
    public Byte getSipDSCP() {
        return sip_qos_dscp;
    }

    public Byte getRTPDSCP() {
        return rtp_qos_dscp;
    }

    /**
     * The name drops ms, but it returns rtp_loss_ms_timeout unchanged.
     */
    public Integer getRTPLossTimeout() {
        return rtp_loss_ms_timeout;
    }

    /**
     * Returns rtp_detect_loss_timer, a separate value from the loss timeout above; no relation
     * between the two is enforced.
     */
    public Integer getRtpDetectLossTimer() {
        return rtp_detect_loss_timer;
    }

    /**
     * The voice getters drop the word stack: voice_stack_X is read by getVoiceX or by a similarly
     * named method.
     */
    public Integer getVoiceLogLevel() {
        return voice_stack_log_level;
    }

    /**
     * Has no get or is prefix, so tools that find properties by JavaBeans getter names will not
     * see this value.
     */
    public Boolean voiceLogSipMessages() {
        return voice_stack_log_sip_messages;
    }

    public Boolean voiceUseLogcat() {
        return voice_stack_use_logcat;
    }

    public Integer getVoicePtime() {
        return voice_stack_ptime;
    }

    /**
     * Reads voice_stack_eco_cancel_tail_len; getVoiceEcoCancelOp reads the separate op field.
     */
    public Integer getVoiceEcoCancelTailLen() {
        return voice_stack_eco_cancel_tail_len;
    }

    public Integer getVoiceEcoCancelOp() {
        return voice_stack_eco_cancel_op;
    }

    public Integer getVoicePlayLatency() {
        return voice_stack_play_latency;
    }

    public Integer getVoiceRecLatency() {
        return voice_stack_rec_latency;
    }

    public Integer getVoiceMediaQuality() {
        return voice_stack_media_quality;
    }

    public Integer getVoiceOpusComplexity() {
        return voice_stack_opus_complexity;
    }

    public Integer getVoiceSilkComplexity() {
        return voice_stack_silk_complexity;
    }

    public Integer getVoiceJBInit() {
        return voice_stack_jb_init;
    }

    public Integer getVoiceJBMinPre() {
        return voice_stack_jb_min_pre;
    }

    public Integer getVoiceJBMaxPre() {
        return voice_stack_jb_max_pre;
    }

    public Integer getVoiceJBMax() {
        return voice_stack_jb_max;
    }

    /**
     * Reads voice_call_establishment_timeout, which has no stack in its field name, unlike the
     * other voice values.
     */
    public Integer getVoiceCallEstablishmentTimeout() {
        return voice_call_establishment_timeout;
    }

    /**
     * Reads voip_security; when the field is null, a caller must choose its own fallback.
     */
    public Boolean getVoipSecurity() {
        return voip_security;
    }

    public Integer getVoiceTransportOptions() {
        return voice_stack_transport_options;
    }

    /**
     * Reads voice_stack_volume_am under the name Amp; it is the only Float getter here.
     */
    public Float getVoiceVolumeAmp() {
        return voice_stack_volume_am;
    }

    /**
     * Reads voice_stack_delay_mic_opening; the getter name says Delayed.
     */
    public Boolean getVoiceDelayedMicOpening() {
        return voice_stack_delay_mic_opening;
    }

    /**
     * Reads voice_stack_incoming_ready_vibration; the getter adds Call to the name.
     */
    public Boolean getVoiceIncomingCallReadyVibration() {
        return voice_stack_incoming_ready_vibration;
    }


    /**
     * Reads search_patient_limit, which is separate from search_limit returned by getSearchLimit;
     * the constructor takes the patient limit first.
     */
    public Integer getPatientSearchLimit() {
        return search_patient_limit;
    }

    public Integer getVoiceAudioSamplingRate() {
        return voice_stack_audio_sampling_rate;
    }

    /**
     * General search limit, stored without checks; zero or negative values come back as given.
     */
    public Integer getSearchLimit() {
        return search_limit;
    }

    public Integer getComposeLimit() {
        return compose_limit;
    }

    public Integer getBackupLimit() {
        return backup_limit;
    }

    public Integer getDirLimit() {
        return dir_limit;
    }

    /**
     * Reads vcp_compression; it has no link to vcp_path in this class.
     */
    public Boolean getVcpCompression() {
        return vcp_compression;
    }

    public Boolean getAutocorrect() {
        return autocorrect;
    }

    /**
     * Reads pin_timeout, whose name carries no unit, unlike the ms and mins fields.
     */
    public Integer getPinTimeout() {
        return pin_timeout;
    }

    /**
     * Independent of getRequirePin; both values are returned as stored and can disagree.
     */
    public Boolean getOverridePin() {
        return override_pin;
    }

    public Boolean getRequirePin() {
        return require_pin;
    }

    /**
     * Taken as a primitive boolean by the full constructor, so it is null only after the
     * no-argument constructor.
     */
    public Boolean getPreferredNumberDisplay() {
        return preferred_number_display;
    }

    /**
     * Returned as stored; any combination of the three busy_failure values is the caller's to
     * interpret.
     */
    public Integer getBusyFailureExponentMax() {
        return busy_failure_exponent_max;
    }

    public Integer getBusyFailureMultiplierMillis() {
        return busy_failure_multiplier_ms;
    }

    public Integer getBusyFailureRetryCountBeforeDisplay() {
        return busy_failure_retry_count_before_display;
    }

    /**
     * Reads max_unconfirmed_messages; zero or null are passed back unchanged.
     */
    public Integer getMaxUnconfirmedMessages() {
        return max_unconfirmed_messages;
    }

    /**
     * One-line getter; it returns enable_screen_shots as stored.
     */
    public Boolean getEnableScreenShots() { return enable_screen_shots; }

    public Boolean getUseAlarmVolume() { return use_alarm_volume; }

    public Boolean getAlarmUseInappBrowser() {
        return alarm_use_inapp_browser;
    }

    public Boolean getAnalyticsEnabled() {
        return analytics_enabled;
    }

    /**
     * Reads disable_keypad_until_connected; null must be treated by the caller as either true or
     * false.
     */
    public Boolean getDisableKeypadUntilConnected() {
        return disable_keypad_until_connected;
    }

    public Boolean getImagesEnabled() {
        return images_enabled;
    }

    public Boolean getIntercomEnabled() {
        return intercom_enabled;
    }

    /**
     * Returns the stored list itself, so adding to or clearing the result changes this
     * configuration for every reader.
     */
    public List<String> getNtpHosts() {
        return ntp_hosts;
    }

    public Boolean getMuteConversation() {
        return mute_conversation;
    }

    public Boolean getPatientsEnhancedView() {
        return patients_enhanced_view;
    }

	/**
	 * Same reference as the constructor argument, so it is null if null was passed in.
	 */
	public List<AvailablePresenceType> getAvailablePresenceTypes() {
		return available_presence_types;
	}

    /**
     * Returns the caller's codec list in the order it was given.
     */
    public List<String> getSupportedCodecs() {
        return supported_codecs;
    }

    /**
     * on_call_schedule is a plain String returned as is; nothing here parses it.
     */
    public String getOnCallSchedule() {
        return on_call_schedule;
    }

    public Boolean getPatientConversationSubject() {
        return patient_conversation_subject;
    }

    /**
     * The self_selection limits are five separate Integers; they are not checked against each
     * other or against zero.
     */
    public Integer getSelfSelectionLimitRoles() { return self_selection_limit_roles; }

    public Integer getSelfSelectionLimitRooms() { return self_selection_limit_rooms; }

    public Integer getSelfSelectionLimitTargets() { return self_selection_limit_targets; }

    public Integer getSelfSelectionLimitTeams() { return self_selection_limit_teams; }

    public Integer getSelfSelectionLimitAssignments() { return self_selection_limit_assignments; }

    /**
     * Uses an is prefix on a Boolean wrapper. JavaBeans reserves is for primitive boolean, so bean
     * tools may not list this property.
     */
    public Boolean isDictationEnabled() {
        return dictation_enabled;
    }

    /**
     * Reads offline_preferred_number_dialing, which is separate from preferred_number_display.
     */
    public Boolean isOfflinePreferredNumberDialing() {
        return offline_preferred_number_dialing;
    }

    public Boolean getNewAlertBanner() {
        return new_alert_banner;
    }

    public Boolean getCustomTextTone() {
        return custom_text_tone;
    }

    /**
     * Reads override_mute_switch; the getter name drops switch.
     */
    public Boolean isOverrideMute() {
        return override_mute_switch;
    }

    /**
     * Returns the stored sso object under the name SingleSignOn; it is the same object the
     * constructor received.
     */
    public SSOConfiguration getSingleSignOn() {
        return sso;
    }

    /**
     * Reads display_linked_phone_numbers, a Boolean that is null until set.
     */
    public Boolean isDisplayLinkedPhoneNumbers() {
        return display_linked_phone_numbers;
    }

    /**
     * Returns the EhrInterApp object held by reference, not a copy.
     */
    public EhrInterApp getInterapp() {
        return interapp;
    }

    public Boolean getDisplayEhrRole() {
        return display_ehr_role;
    }

    /**
     * Reads auto_fill_patient_info_conversation as stored.
     */
    public Boolean isAutoFillPatientInfoConversation() {
        return auto_fill_patient_info_conversation;
    }

    /**
     * Reads client_request_retry_enabled; retry counts live in separate fields such as
     * reconnect_tries_for_unexpected_errors.
     */
    public Boolean isClientRequestRetryEnabled() {
        return client_request_retry_enabled;
    }

    /**
     * Last getter; it returns video_call_enabled, which is null unless it was passed in.
     */
    public Boolean isVideoCallEnabled() {
        return video_call_enabled;
    }

}
