package com.sytetix.android.ui.chat.history;

import com.sytetix.android.lib.storage.text.ChatStorage;
import com.sytetix.protocol.vap.message.ChatHistoryResponse;

import java.util.logging.Logger;

/**
 * Tells the chat store whether the server holds more conversations than it has sent. A history
 * request for all conversations asks for one more than the limit it is registered with here; when
 * its answer holds more than the limit, there are more.
 */
public class HasMoreConversationsUtil {
    private static Logger log = Logger.getLogger(HasMoreConversationsUtil.class.getName());

    private static HasMoreConversationsUtil instance;

    private String lastRequestKey;
    private int lastLimit;

    public static synchronized HasMoreConversationsUtil getInstance() {
        if (instance == null) {
            instance = new HasMoreConversationsUtil();
        }
        return instance;
    }

    /**
     * Registers the latest request for all conversations; an earlier one's answer is then ignored.
     */
    public synchronized void setLastAllConversationLimit(String requestKey, int limit) {
        lastRequestKey = requestKey;
        lastLimit = limit;
    }

    /**
     * Only the answer to the registered request counts (the answer carries the request's key);
     * answers for single conversations are ignored.
     */
    public synchronized void handleChatHistoryResponse(ChatStorage chatStorage, ChatHistoryResponse response) {
        if (lastRequestKey == null || !lastRequestKey.equals(response.getMsgKey())) {
            return;
        }
        int count = response.getConversations() == null ? 0 : response.getConversations().size();
        log.info("Received " + count + " conversations for a limit of " + lastLimit);
        chatStorage.setHasMoreConversations(count > lastLimit);
        lastRequestKey = null;
    }
}
