package com.sytetix.android.ui.chat.history;

import com.sytetix.android.lib.storage.text.ConversationInfo;
import com.sytetix.android.lib.storage.text.UnifiedChatData;

/**
 * One row of the conversation list: a conversation with its newest chat and its unread count.
 */
public class ChatPreview {
    private final ConversationInfo conversationInfo;
    private final UnifiedChatData message;
    private final int unreadCount;

    public ChatPreview(ConversationInfo conversationInfo, UnifiedChatData message, int unreadCount) {
        this.conversationInfo = conversationInfo;
        this.message = message;
        this.unreadCount = unreadCount;
    }

    public ConversationInfo getConversationInfo() {
        return conversationInfo;
    }

    /**
     * The newest chat of the conversation.
     */
    public UnifiedChatData getMessage() {
        return message;
    }

    public int getUnreadCount() {
        return unreadCount;
    }
}
