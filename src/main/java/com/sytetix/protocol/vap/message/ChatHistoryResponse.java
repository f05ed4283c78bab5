/*
 * Returns the conversations found for a history request, tagged with the type "chat_history_resp".
 * The constructor and the two-argument reset fill in the current time, and reset() clears the key,
 * time and list together. The list is held by reference and exposed as is.
 */
package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.Conversation;

import java.util.Date;
import java.util.List;

public class ChatHistoryResponse extends AsyncVapMessage {

    private  List<Conversation> conversations;

    public ChatHistoryResponse(String key, List<Conversation> conversations) {
        // The key is passed in as given; the time comes from now().
        reset(key, conversations);
    }

    public VapMessage reset(String key, Date time, List<Conversation> conversations, boolean transientMsg) {
        super.reset("chat_history_resp", key, time);
        this.conversations      = conversations;
        return this;
    }

    public VapMessage reset(String key, List<Conversation> conversations) {
        return reset(key, now(), conversations, true);
    }

    @Override
    public VapMessage reset() {
        // Clears the key, time and conversation list in one step.
        return reset(null, null, null, true);
    }

    @Override
    protected void appendFieldsToString(StringBuffer sb) {
        super.appendFieldsToString(sb);
        sb.append("  conversations: "); sb.append(conversations); sb.append('\n');
    }

    public List<Conversation> getConversations() {
        return conversations;
    }

    @Override
    public String getMinimumLog() {
        // Logs only the conversations field, formatted by DirectoryLogUtil, instead of the full
        // field dump.
        return DirectoryLogUtil.setCollectionJsonFields(null, "conversations", conversations).toString();
    }
}
