/*
 * Asks for stored chat history, with the scope set by conversation ids, a cap on conversations and
 * on chats per conversation, a start position or a message key to page back from, and an optional
 * time window. Every constructor and reset overload ends in the nine-argument reset, which stamps
 * the type "chat_history_req" and replaces every field at once. Overloads without a key or time
 * draw a fresh key from generateKey() and the current time from now(). Any argument left out of an
 * overload is set to null, so switching overloads clears values an earlier call had set.
 */
package com.sytetix.protocol.vap.message;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/*
 * request old chat messages
 */
public class ChatHistoryRequest extends VapMessage {

    /**
     * Null leaves the request without a conversation list.
     */
    private List<String> conversation_ids;
    private Integer      max_conversations;            // number of conversations to return
    /**
     * Together with max_conversations, bounds the size of the reply; null means no cap is sent.
     */
    private Integer      max_chats_per_conversation;
    /**
     * Only the full reset and the long constructors set this; the single-conversation forms always
     * leave it null.
     */
    private Integer      start_at_position;
    /**
     * Key of a message to page back from, used for loading older chats.
     */
    private String       start_before_msgkey;

    private Date         min_timestamp;                // used to limit returned results by time
    private Date         max_timestamp;

    public ChatHistoryRequest(String key, Date time, List<String> conversation_ids, Integer max_conversations, Integer max_chats_per_conversation, 
        Integer start_at_position, String start_before_msgkey, Date min_timestamp, Date max_timestamp) {
        // Uses the caller's key and time unchanged, so a replayed request can keep its original
        // identity.
        reset(key, time, conversation_ids, max_conversations, max_chats_per_conversation, start_at_position, start_before_msgkey,
            min_timestamp, max_timestamp);
    }

    public ChatHistoryRequest(String key, Date time, List<String> conversation_ids, Integer max_conversations, Integer max_chats_per_conversation, 
        Integer start_at_position, String start_before_msgkey) {
        // Same as the full form, with the time window left unset.
        reset(key, time, conversation_ids, max_conversations, max_chats_per_conversation, start_at_position, start_before_msgkey,
              null, null);
    }

    public ChatHistoryRequest(Integer max_conversations, Integer max_chats_per_conversation) {
        // With null as the first argument this resolves to the five-argument list overload, so the
        // request gets a generated key, the current time and no conversation list.
        reset(null, max_conversations, max_chats_per_conversation, null, null);
    }

    public ChatHistoryRequest(Integer max_conversations, Integer max_chats_per_conversation, 
                              Integer start_at_position, String start_before_msgkey) {
        reset(null, max_conversations, max_chats_per_conversation, start_at_position, start_before_msgkey);
    }

    public ChatHistoryRequest(Integer max_conversations, Integer max_chats_per_conversation, 
                              Integer start_at_position, String start_before_msgkey, Date min_timestamp, Date max_timestamp) {
        // Resolves to the seven-argument list overload, keeping the time bounds while generating
        // key and time.
        reset(null, max_conversations, max_chats_per_conversation, start_at_position, start_before_msgkey, min_timestamp, max_timestamp);
    }

    public ChatHistoryRequest(String key, Date time, String conversation_id, Integer max_chats_per_conversation, String start_before_msgkey) {
        reset(key, time, conversation_id, max_chats_per_conversation, start_before_msgkey);
    }

    public ChatHistoryRequest(String conversation_id, Integer max_chats_per_conversation, String start_before_msgkey) {
        // Generates the key and time, then follows the single-conversation path.
        this(generateKey(), now(), conversation_id, max_chats_per_conversation, start_before_msgkey);
    }

    public VapMessage reset(String key, Date time, List<String> conversation_ids, Integer max_conversations, Integer max_chats_per_conversation, 
            Integer start_at_position, String start_before_msgkey, Date min_timestamp, Date max_timestamp) {
        // Runs the base reset first with the type name, key and time, then overwrites every
        // request field.
        super.reset("chat_history_req", key, time);
        this.conversation_ids          = conversation_ids;
        this.max_conversations         = max_conversations;
        this.max_chats_per_conversation= max_chats_per_conversation;
        this.start_at_position         = start_at_position;
        this.start_before_msgkey       = start_before_msgkey;
        this.min_timestamp             = min_timestamp;
        this.max_timestamp             = max_timestamp;
        return this;
    }

    public VapMessage reset(List<String> conversation_ids, Integer max_conversations, Integer max_chats_per_conversation, 
            Integer start_at_position, String start_before_msgkey) {
        return reset(generateKey(), now(), conversation_ids, max_conversations, max_chats_per_conversation, start_at_position, 
                     start_before_msgkey, null, null);
    }

    public VapMessage reset(List<String> conversation_ids, Integer max_conversations, Integer max_chats_per_conversation, 
            Integer start_at_position, String start_before_msgkey, Date min_timestamp, Date max_timestamp) {
        return reset(generateKey(), now(), conversation_ids, max_conversations, max_chats_per_conversation, start_at_position, 
                     start_before_msgkey, min_timestamp, max_timestamp);
    }

    public VapMessage reset(String key, Date time, String conversation_id, Integer max_chats_per_conversation, String start_before_msgkey) {
        // A single id is wrapped in a new one-element list; for example, "c9" becomes [c9]. A null
        // id leaves the list null instead of holding a null entry. This form always clears
        // max_conversations, start_at_position and both timestamps.
        List<String> conversation_ids = null;
        if (conversation_id != null) 
            { conversation_ids = new ArrayList<String>(); conversation_ids.add(conversation_id); }
        return reset(key, time, conversation_ids, null, max_chats_per_conversation, 
                     null, start_before_msgkey, null, null);
    }

    public VapMessage reset(String key, List<String> conversation_ids) {
        // Only the key and ids are kept; every limit, cursor and time bound is cleared, and the
        // time is taken from now().
        return reset(key, now(), conversation_ids, null, null, null, null, null, null);
    }

    public VapMessage reset(List<String> conversation_ids) {
        return reset(generateKey(), conversation_ids);
    }

    @Override
    public VapMessage reset() {
        // Unlike the other overloads, this leaves the key and time null as well.
        return reset(null, null, null, null, null, null, null, null, null);
    }

    @Override
    protected void appendFieldsToString(StringBuffer sb) {
        // Dates print through their own toString; lists print their elements in brackets.
        super.appendFieldsToString(sb);
        sb.append("  conversation_ids: "); sb.append(conversation_ids); sb.append('\n');
        sb.append("  max_conversations: "); sb.append(max_conversations); sb.append('\n');
        sb.append("  max_chats_per_conversation: "); sb.append(max_chats_per_conversation); sb.append('\n');
        sb.append("  start_at_position: "); sb.append(start_at_position); sb.append('\n');
        sb.append("  start_before_msgkey: "); sb.append(start_before_msgkey); sb.append('\n');
        sb.append("  min_timestamp: "); sb.append(min_timestamp); sb.append('\n');
        sb.append("  max_timestamp: "); sb.append(max_timestamp); sb.append('\n');
    }

    public List<String> getConversationIds()                       { return conversation_ids; }
    public void         setConversationIds(List<String> newvalue)  { conversation_ids = newvalue; }

    public Integer      getMaxConversations()                      { return max_conversations; }
    public Integer      getMaxChatsPerConversation()               { return max_chats_per_conversation; }
    public void         setMaxConversations(Integer newvalue)      { max_conversations = newvalue; }

    public String       getStartBeforeMsgKey()                    { return start_before_msgkey; }
    public void         setStartBeforeMsgKey(String newvalue)     { start_before_msgkey = newvalue;  }

}
