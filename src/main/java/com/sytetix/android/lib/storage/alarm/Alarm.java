/*
 * Wraps one WCTP alarm request together with the reply and the status history that arrive for it
 * later. An alarm starts active and becomes inactive once a reply is set. Statuses are appended in
 * arrival order, so the latest one is the current status, and an earlier "read" still counts. Most
 * getters read straight from the request, while the response getters fall back to an empty string
 * or null until a reply exists. Priority parses the request's priority name and drives
 * comparePriorityTo for sorting.
 */
package com.sytetix.android.lib.storage.alarm;

import com.sytetix.protocol.vap.datamodel.WctpChoiceType;
import com.sytetix.protocol.vap.message.WctpReply;
import com.sytetix.protocol.vap.message.WctpRequest;
import com.sytetix.protocol.vap.message.WctpStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Alarm implements Serializable {

    private WctpRequest request;
    private WctpReply reply;
    /**
     * Initialised here so addStatus and getStatus work without a null check; entries are never
     * removed, so the list keeps the full history.
     */
    private List<String> statuses = new ArrayList<>();
    private boolean active;

    public Alarm(WctpRequest request) {
        this.request = request;
        this.active = true;
    }

    /**
     * Setting any reply, including one restored from history, moves the alarm out of the active
     * set; nothing here sets it active again.
     */
    public void setReply(WctpReply reply) {
        this.reply = reply;
        active = false;
    }

    public void addStatus(WctpStatus wctpStatus) {
        addStatus(wctpStatus.getStatus());
    }

    public void addStatus(String status) {
        this.statuses.add(status);
    }

    /**
     * Returns null once a reply has been set, so a caller cannot build a second reply for the same
     * request.
     */
    public WctpReply generateReply(int messageNumber) {
        if (!hasReply()) {
            return new WctpReply(request, messageNumber);
        } else {
            return null;
        }
    }

    public WctpReply createReply(String reply) {
        return new WctpReply(request, reply);
    }

    /**
     * The "read" text here is the same value isRead looks for, so once this receipt is recorded as
     * a status, the alarm counts as read.
     */
    public WctpStatus createReadReceipt() {
        return new WctpStatus(request, "read");
    }

    public String getId() {
        return request.getMessageId();
    }

    /**
     * Returns the most recent status, e.g. statuses [delivered, read] give "read"; null when none
     * has been added.
     */
    public String getStatus() {
        if (statuses.size() > 0) {
            return statuses.get(statuses.size() - 1);
        }
        return null;
    }

    /**
     * Scans the whole history rather than only the last entry, so a later status after "read" does
     * not make the alarm unread.
     */
    public boolean isRead() {
        boolean alarmRead = false;
        for (String statusStr : statuses) {
            if (statusStr.equals("read")) {
                alarmRead = true;
                break;
            }
        }
        return alarmRead;
    }

    public boolean isActive() {
        return active;
    }

    public boolean hasReply() {
        return reply != null;
    }

    public WctpReply getReply() {
        return reply;
    }

    public Date getTime() {
        return request.getMsgTime();
    }

    public String getLocation() {
        return request.getLocation();
    }

    public String getText() {
        return request.getText();
    }

    public String getDisplayPriority() {
        return request.getDisplayPriority();
    }

    public Priority getPriority() {
        return Priority.fromName(request.getSytetixPriority());
    }

    public String getType() {
        return request.getTitle();
    }

    public String getCallback() {
        return request.getCallback();
    }

    /**
     * Returns a fresh list on each call, empty when the request has no choices, so callers can
     * change it without touching the request's list.
     */
    public List<WctpChoiceType> getChoices() {
        List<WctpChoiceType> choices = request.getChoice();
        return (choices == null ? new ArrayList<>() : new ArrayList<>(choices));
    }

    public String getResponseString() {
        String response = "";
        if (reply != null) {
            response = reply.getReply();
        }
        return response;
    }

    public Date getResponseTime() {
        Date responseTime = null;
        if (reply != null) {
            responseTime = reply.getMsgTime();
        }
        return responseTime;
    }

    public String getRingtone() {
        return request.getRingtone();
    }

    public String getTitle() {
        return request.getTitle();
    }

    public boolean getMuteIfBusy() {
        // busy_mute is optional in the request; absent means no muting
        return Boolean.TRUE.equals(request.getBusyMute());
    }

    public WctpRequest getRequest() {
        return request;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(getClass().getSimpleName()).append("{\n");
        appendFieldsToString(sb);
        sb.append("}");
        return sb.toString();
    }

    // Used when sorting alarms by priority: HIGH ranks above NORMAL, NORMAL above LOW.
    public int comparePriorityTo(Alarm thatAlarm) {
        Priority thisPriority = this.getPriority();
        Priority thatPriority = thatAlarm.getPriority();
        if (thisPriority == thatPriority) {
            return 0;
        } else if (thisPriority == Priority.HIGH) {
            return 1;
        } else {
            // This point is reached only when the priorities differ and this one is not HIGH.
            // Priorities rank in declaration order, so UNKNOWN ranks below LOW.
            return (thisPriority.ordinal() > thatPriority.ordinal() ? 1 : -1);
        }
    }

    /**
     * Protected so subclasses can add their own fields; the reply is appended as-is and prints
     * "null" when absent.
     */
    protected void appendFieldsToString(StringBuffer sb) {
        sb.append("  isActive: ").append(active).append("\n");
        sb.append("  request: ").append(request.toString()).append("\n");
        sb.append("  reply: ").append(reply).append("\n");
        if (statuses != null) {
            for (String status : statuses) {
                sb.append("  status: ").append(status).append("\n");
            }
        }
    }

    public enum Priority {
        UNKNOWN,
        LOW,
        NORMAL,
        HIGH;

        private static Map<String, Priority> nameToPriorityMap = new HashMap<>();

        static {
            nameToPriorityMap.put("high", Priority.HIGH);
            nameToPriorityMap.put("normal", Priority.NORMAL);
            nameToPriorityMap.put("low", Priority.LOW);
        }

        /**
         * Reverse lookup over the name map; UNKNOWN has no entry, so it gives null.
         */
        public static String toName(Priority priority) {
            for (Map.Entry<String, Priority> entry : nameToPriorityMap.entrySet()) {
                if (entry.getValue() == priority) {
                    return entry.getKey();
                }
            }
            return null;
        }

        /**
         * Matching ignores case, e.g. "High" lowercases to "high" and gives HIGH; null or any
         * unmapped name gives UNKNOWN.
         */
        public static Priority fromName(String priorityName) {
            if (priorityName == null) {
                return Priority.UNKNOWN;
            }

            Priority priority = nameToPriorityMap.get(priorityName.toLowerCase());

            return priority == null ? Priority.UNKNOWN : priority;
        }
    }
}
