/*
 * Checks the ChatStorage singleton in one scenario: chat_msg, chat_status and chat_history_resp
 * JSON decoded by JsonAppDataCodec go in, and its counts, conversation records, drafts and
 * listener events come out. The listener appends each callback to events as text, so the
 * assertions check both the order and the content of the notifications. The three steps share one
 * storage instance and each depends on the state the previous one left.
 */
package com.sytetix.android.lib.storage.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sytetix.protocol.vap.codecs.JsonAppDataCodec;
import com.sytetix.protocol.vap.message.ChatHistoryResponse;
import com.sytetix.protocol.vap.message.ChatMessage;
import com.sytetix.protocol.vap.message.ChatStatus;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The chat store's rules: unread counts, a new conversation moving to the id the server gives it,
 * drafts, and history merged into what is held.
 */
public class ChatStorageTest {
    /**
     * The date pattern of the msgtime strings that the chat helper and the literals below use.
     */
    private final JsonAppDataCodec codec = new JsonAppDataCodec("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private final List<String> events = new ArrayList<>();

    @Test
    public void keepsUnreadCountsConversationIdsDraftsAndHistory() throws Exception {
        // Drops any earlier singleton so getInstance builds a fresh store with this listener.
        ChatStorage.clearInstance();
        ChatStorage storage = ChatStorage.getInstance("1", "token", new ChatStorageListener() {
            @Override
            public void chatUnreadListChanged(String unreadList) {
                events.add("unread " + unreadList);
            }

            @Override
            public void updateConversationId(String oldId, String newId) {
                events.add(oldId + " -> " + newId);
            }
        });

        // a received chat stays unread until its read receipt; a second receipt changes nothing
        storage.addChat((ChatMessage) codec.decode(chat("k1", "c1", "2", "5")));
        assertEquals(1, storage.getUnreadChatCount());
        storage.removeUnreadMsg("k1", "c1");
        storage.removeUnreadMsg("k1", "c1");
        assertEquals(0, storage.getConversationUnreadCount("c1"));
        // Only two events: the repeated receipt adds none, and the empty unread list shows as the
        // trailing space.
        assertEquals(Arrays.asList("unread k1", "unread "), events);

        // a chat sent into a new conversation; its first status carries the server's id
        String tempId = storage.generateNewConversationId();
        storage.saveDraft(tempId, new Draft("later", 0, 0, null, null, false));
        storage.addOutstandingChat("k2", tempId);
        // Key k2 matches the outstanding chat registered above, which ties this chat to the
        // temporary id.
        storage.addChat((ChatMessage) codec.decode(chat("k2", null, null, "0")));
        storage.addChatStatus((ChatStatus) codec.decode("{\"msgtype\":\"chat_status\",\"msgkey\":\"k2\","
                + "\"msgtime\":\"2026-01-01T00:00:02.000Z\",\"conversation_id\":\"c2\",\"status\":\"sent\",\"order\":\"7\"}"));
        // Index 2 is the first event after the two unread events of the first step.
        assertEquals("temp id moves", tempId + " -> c2", events.get(2));
        assertEquals("found by the temp id until it is removed", "c2", storage.getConversationInfo(tempId).getConversationId());
        storage.removeIdFromHistory(tempId);
        assertNull(storage.getConversationInfo(tempId));
        assertEquals(UnifiedChatData.Status.SENT, storage.getLastChatMessageFromConversation("c2").getStatus());
        // The draft saved under the temporary id is now found under the server's id.
        assertEquals("later", storage.getDraft("c2").getText());
        // Saving an empty draft removes it rather than storing it.
        storage.saveDraft("c2", new Draft("", 0, 0, null, null, false));
        assertNull(storage.getDraft("c2"));

        // history adds the chats not held yet, in order
        storage.addChatHistory((ChatHistoryResponse) codec.decode("{\"msgtype\":\"chat_history_resp\",\"msgkey\":\"h\","
                + "\"msgtime\":\"2026-01-01T00:00:03.000Z\",\"conversations\":[{\"conversation_id\":\"c2\",\"chat_type\":\"group\","
                + "\"num_unread\":0,\"chats\":[" + chat("k2", "c2", "1", "7") + "," + chat("k3", "c2", "2", "3") + "]}]}"));
        List<String> keys = new ArrayList<>();
        for (UnifiedChatData ucd : storage.getConversationChatList("c2")) {
            keys.add(ucd.getMsgKey());
        }
        // k2 appears once although history sends it again, and k3 with order 3 comes before k2
        // with order 7.
        assertEquals(Arrays.asList("k3", "k2"), keys);
        // The last order is the highest, 7, not that of the last chat merged, which was 3.
        assertEquals("7", storage.getLastMessageOrder("c2"));
    }

    /**
     * A null conversation id or sender leaves that field out of the JSON entirely instead of
     * writing null.
     */
    private static String chat(String msgKey, String conversationId, String fromId, String order) {
        return "{\"msgtype\":\"chat_msg\",\"msgkey\":\"" + msgKey + "\",\"msgtime\":\"2026-01-01T00:00:01.000Z\","
                + (conversationId == null ? "" : "\"conversation_id\":\"" + conversationId + "\",")
                + (fromId == null ? "" : "\"from_id\":\"" + fromId + "\",")
                + "\"text\":\"hi\",\"order\":\"" + order + "\",\"priority\":\"normal\"}";
    }
}
