/*
 * Carries one incoming-call notice to the consumer, with the caller described by a UUID, an id, a
 * number, a display name and a directory user object, plus a flag for whether the number may be
 * shown. Every constructor funnels into the private reset, which stamps the message type
 * "call_notification" and overwrites all six fields together. The getters for caller id and caller
 * name derive their results instead of returning the raw field. Nothing is checked at
 * construction, so any field may be null.
 */
package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.User;

/*
 * Indicates to the consumer that a call is available.
 *
 * The caller may be identified by caller_id, caller_number, caller_name or caller_obj (the directory user).
 * When no caller_id is set, the id of caller_obj is used.
 *
 * The caller name may contain quote marks that are stripped out when it is read.
 */


public class CallNotification extends AsyncVapMessage {

    private String caller_uuid;
    private String caller_id;
    private String caller_number;
    private String caller_name;
    private User   caller_obj;

    private Boolean number_displayed;

    /**
     * All arguments may be null; they are stored as given through reset.
     */
    public CallNotification(String caller_uuid, String caller_id, String caller_number, String caller_name, User caller_obj, Boolean displayed) {
        reset(caller_uuid, caller_id, caller_number, caller_name, caller_obj, displayed);
    }

    public CallNotification() {
        this(null, null, null, null, null, null);
    }

    /**
     * Copies field by field, so the new message shares the same User instance as the source rather
     * than a copy of it.
     */
    public CallNotification(CallNotification callNotification) {
        this(callNotification.caller_uuid, callNotification.caller_id, callNotification.caller_number, 
            callNotification.caller_name, callNotification.caller_obj, callNotification.number_displayed);
    }

    /**
     * Calls super.reset first so the base fields are re-initialised before the caller fields are
     * set; all six fields are replaced, including with nulls.
     */
    private VapMessage reset(String caller_uuid, String caller_id, String caller_number, String caller_name, User caller_obj, Boolean displayed) {
        super.reset("call_notification");
        this.caller_uuid = caller_uuid;
        this.caller_id = caller_id;
        this.caller_number = caller_number;
        this.caller_name = caller_name;
        this.caller_obj = caller_obj;
        this.number_displayed = displayed;
        return this;
    }

    @Override
    public VapMessage reset() {
        // Clears every caller field back to null.
        return reset(null, null, null, null, null, null);
    }

    @Override
    protected void appendFieldsToString(StringBuffer sb) {
        // Parent fields come first, then one labelled line per caller field, each ending in a
        // newline; null fields print as "null".
        super.appendFieldsToString(sb);
        sb.append(" caller_uuid: "); sb.append(caller_uuid); sb.append('\n');
        sb.append(" caller_id: "); sb.append(caller_id); sb.append('\n');
        sb.append(" caller_number: "); sb.append(caller_number); sb.append('\n');
        sb.append(" caller_obj: "); sb.append(caller_obj); sb.append('\n');
        sb.append(" caller_name: "); sb.append(caller_name); sb.append('\n');
        sb.append(" number_displayed: "); sb.append(number_displayed); sb.append('\n');
    }

    public String getCallerUuid() {
        return this.caller_uuid;
    }

    public void setCallerUuid(String caller_uuid) {
        this.caller_uuid = caller_uuid;
    }

    public String getCallerId() {
        // An explicitly set id wins even when caller_obj is present; for example, with caller_id
        // "42" and a user whose id is "7", the result is "42". Only when caller_id is null is the
        // user's id used, and null is returned when both are absent.
        if (caller_id != null)
            return caller_id;
        else if (caller_obj != null)
            return caller_obj.getUserId();
        return null;
    }

    public void setCallerId(String caller_id) {
        this.caller_id = caller_id;
    }

    public String getCallerNumber() {
        return this.caller_number;
    }

    public void setCallerNumber(String caller_number) {
        this.caller_number = caller_number;
    }

    public String getCallerName() {
        // The quote stripping happens on every read, so the stored value keeps its quotes; for
        // example, a stored name of "\"Ann Lee\"" is returned as Ann Lee.
        return StringUtil.getSafeString(caller_name).replace("\"", "");
    }

    public void setCallerName(String caller_name) {
        this.caller_name = caller_name;
    }

    public User getCallerInfo() {
        return caller_obj;
    }

    public void setCallerInfo(User caller_obj) {
        this.caller_obj = caller_obj;
    }

    /**
     * Returns the Boolean as stored, so it can be null when the flag was never given.
     */
    public Boolean canDisplayNumber() {
        return number_displayed;
    }

}
