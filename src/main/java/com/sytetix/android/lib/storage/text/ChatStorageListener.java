package com.sytetix.android.lib.storage.text;

/**
 * Told by {@link ChatStorage} when the unread chats change and when a conversation created under a
 * temporary id gets its id from the server.
 */
public interface ChatStorageListener {

    /**
     * @param unreadList the message keys of the unread chats, comma separated
     */
    void chatUnreadListChanged(String unreadList);

    void updateConversationId(String oldId, String newId);
}
