/*
 * Reports the delivery state of one chat message, identified by conversation id and order, as one
 * of the sent, delivered or read strings. Both reset overloads go through the five-argument reset,
 * which stamps the type "chat_status". Because several statuses can arrive for one message,
 * multipleResponses reports true.
 */
package com.sytetix.protocol.vap.message;

import java.util.Date;

public class ChatStatus extends AsyncVapMessage {

    public static final String SENT_STATUS      = "sent";

    public static final String DELIVERED_STATUS = "delivered";

    public static final String READ_STATUS      = "read";

    private String  conversation_id;
    private String  status;
    private String  order;

    /**
     * Package-private and empty; fields stay unset until a reset is called.
     */
    ChatStatus() {}

    public VapMessage reset(String key, Date time, String conversation_id, String status, String order) {
        super.reset("chat_status", key, time);
        this.conversation_id = conversation_id;
        this.status          = status;
        this.order           = order;
        return this;
    }

    public VapMessage reset(String status, String order) {
        // Generates the key and time, and sets conversation_id to "0" until setConversationId
        // replaces it.
        return reset(generateKey(), now(), "0", status, order);
    }

    @Override
    public VapMessage reset() {
        // Clears the key, time, status and order, while conversation_id again becomes "0".
        return reset(null, null, "0", null, null);
    }

    @Override
    protected void appendFieldsToString(StringBuffer sb) {
        super.appendFieldsToString(sb);
        sb.append("  conversation_id: "); sb.append(conversation_id); sb.append('\n');
        sb.append("  status: ");          sb.append(status);          sb.append('\n');
        sb.append("  order: ");           sb.append(order);           sb.append('\n');
    }

    public String   getStatus()                             { return status; }
    public String   getConversationId()                     { return conversation_id; }
    public void     setConversationId(String conversation_id) { this.conversation_id = conversation_id; }
    public String   getOrder()                              { return order; }

    @Override
    public String getMinimumLog() {
        // Joins three fields with colons; for example, conversation "c1", order "5" and status
        // "read" give "c1:5:read".
        return conversation_id + ":" + order + ":" + status;
    }

    @Override
    public boolean multipleResponses() { return true; }

}
