/*
 * Represents one chat message that can go to a conversation, a list of user ids or a group, along
 * with its sender, text, attachments, priority and delivery times. It extends the
 * conversation-info response, so conversation_id, with_user_ids, subject, broadcast, one_shot and
 * chat_type are inherited fields, written directly here. Every reset overload ends in the
 * eighteen-argument reset, which stamps the type "chat_msg". The short overloads differ only in
 * which addressing field they fill: to_ids, conversation_id or to_group. They set order to "0",
 * and the overloads without a priority parameter use PRIORITY_NORMAL. Delivery times are only set
 * through setters, never by reset.
 */
package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.Attachment;
import com.sytetix.protocol.vap.datamodel.GroupInfo;
import com.sytetix.protocol.vap.datamodel.User;

import java.util.Date;
import java.util.List;

public class ChatMessage extends ConversationInfoResponse {

    /**
     * Compared against chat_type without regard to case in isGroupChat.
     */
    public static final String  MESSAGE_TYPE_GROUP =  "group";
    public static final String  MESSAGE_TYPE_ONE_ON_ONE =  "one_on_one";

    public static final String  PRIORITY_NORMAL = "normal";
    public static final String  PRIORITY_URGENT = "urgent";

    private String              from_id;
    private String              from;
    private User                sender_info;
    private String              text;
    /**
     * Every shorthand reset and reset() set this to "0".
     */
    private String              order;
    private List<Attachment>    attachments;
    private String              priority;

    private Date                sent_time;
    private Date                delivered_time;
    private Date                read_time;
    private String              chat_metaurl;

    /**
     * When set, takes precedence over with_user_ids in getMinimumLog.
     */
    private List<String>        to_ids;
    private GroupInfo           to_group; 

    private Boolean             mute_notifications;

    /**
     * Package-private and empty, so all fields stay at Java defaults until a reset is called.
     */
    ChatMessage() {}

    public VapMessage reset(String key, Date time, String conversation_id, GroupInfo to_group, String from_id, List<String> with_user_ids, 
                            List<String> to_ids, String from, String text, String subject, String order, List<Attachment> attachments, 
                            String priority, Boolean broadcast, Boolean one_shot, String chat_metaurl, User sender_info, Boolean mute_notifications) {

        // The base reset runs first; then every field, inherited ones included, is overwritten.
        // sent_time, delivered_time, read_time and chat_type are not touched, so they keep values
        // from before the reset.
        super.reset("chat_msg", key, time);
        this.conversation_id    = conversation_id;
        this.to_group           = to_group;
        this.from_id            = from_id;
        this.with_user_ids      = with_user_ids;
        this.to_ids             = to_ids;
        this.from               = from;
        this.text               = text;
        this.order              = order;
        this.subject            = subject;
        this.attachments        = attachments;
        this.priority           = priority;
        this.broadcast          = broadcast;
        this.one_shot           = one_shot;
        this.chat_metaurl       = chat_metaurl;
        this.sender_info        = sender_info;
        this.mute_notifications = mute_notifications;
        return this;
    }

    public VapMessage reset(String from_id, List<String> to_ids, String from, String text) {
        // Direct message from a sender id to explicit recipient ids, at normal priority.
        return reset(generateKey(), now(), null, null, from_id, null, to_ids, from, text, null, "0", null, PRIORITY_NORMAL, null, 
                     null, null, null, null);
    }

    public VapMessage reset(List<String> to_ids, String subject, String text, String priority, Boolean broadcast) {
        // Sender-less message to recipient ids with a subject and a caller-chosen priority and
        // broadcast flag.
        return reset(generateKey(), now(), null, null, null, null, to_ids, null, text, subject, "0", null, priority, 
                     broadcast, null, null, null, null);
    }

    public VapMessage reset(List<String> to_ids, String subject, String text, List<Attachment> attachments, String priority, boolean broadcast) {
        // The boolean broadcast is boxed, so here it is never null.
        return reset(generateKey(), now(), null, null, null, null, to_ids, null, text, subject, "0", attachments, priority, 
                     broadcast, null, null, null, null);
    }

    public VapMessage reset(String conversation_id, String text, String priority) {
        // Message into an existing conversation; sender and recipients are left null.
        return reset(generateKey(), now(), conversation_id, null, null, null, null, null, text, null, "0", null, priority, 
                     null, null, null, null, null);
    }

    public VapMessage reset(String conversation_id, String text, List<Attachment> attachments, String priority) {
        return reset(generateKey(), now(), conversation_id, null, null, null, null, null, text, null, "0", attachments, priority, 
                     null, null, null, null, null);
    }

    public VapMessage reset(GroupInfo to_group, String subject, String text, boolean one_shot) {
        // Group messages always set broadcast to true, and one_shot comes from the caller.
        return reset(generateKey(), now(), null, to_group, null, null, null, null, text, subject, "0", null, PRIORITY_NORMAL, 
                     true, one_shot, null, null, null);
    }

    public VapMessage reset(GroupInfo to_group, String subject, String text, List<Attachment> attachments, boolean one_shot) {
        return reset(generateKey(), now(), null, to_group, null, null, null, null, text, subject, "0", attachments, PRIORITY_NORMAL, 
                     true, one_shot, null, null, null);
    }

    @Override
    public VapMessage reset() {
        // Key and time are null here, but order and priority keep their defaults rather than null.
        return reset(null, null, null, null, null, null, null, null, null, null, "0", null, PRIORITY_NORMAL, 
                     null, null, null, null, null);
    }

    /**
     * Appends to the list already held, so a list must have been supplied through reset or
     * setAttachments first; the shorthand resets without attachments leave it null.
     */
    public void addAttachment(Attachment attachment)                { attachments.add(attachment); }
    public void addAttachment(String contentType, String url)       { addAttachment(new Attachment(contentType, url)); }

    public String getPriority() { return priority; }

    @Override
    protected void appendFieldsToString(StringBuffer sb) {
        super.appendFieldsToString(sb);
        sb.append("  to_group: "); sb.append(to_group); sb.append('\n');
        sb.append("  from_id: "); sb.append(from_id); sb.append('\n');
        sb.append("  to_id: "); sb.append(to_ids); sb.append('\n');
        sb.append("  from: "); sb.append(from); sb.append('\n');
        sb.append("  sender_info: "); sb.append(sender_info); sb.append('\n');
        // The message text passes through redactIfNotNull, unlike the other fields, so the content
        // is not printed in full.
        sb.append("  text: "); sb.append(redactIfNotNull(text)); sb.append('\n');
        sb.append("  order: "); sb.append(order); sb.append('\n');
        sb.append("  attachments: "); sb.append(attachments); sb.append('\n');
        sb.append("  chat_metaurl: "); sb.append(chat_metaurl); sb.append('\n');
        sb.append("  priority: "); sb.append(priority); sb.append('\n');
        sb.append("  sent_time: "); sb.append(sent_time); sb.append('\n');
        sb.append("  delivered_time: "); sb.append(delivered_time); sb.append('\n');
        sb.append("  read_time: "); sb.append(read_time); sb.append('\n');
        sb.append("  mute_notifications: "); sb.append(mute_notifications); sb.append('\n');
    }

    public List<String>     getToIds()                              { return to_ids; }
    public void             setToIds(List<String> to_ids)           { this.to_ids = to_ids; }

    public String           getFromId()                             { return from_id; }
    public String           getFrom()                               { return from; }
    public User             getSenderInfo()                         { return sender_info; }
    public String           getText()                               { return text; }
    public String           getOrder()                              { return order; }
    public List<Attachment> getAttachments()                        { return attachments; }
    public Date             getSentTime()                           { return sent_time; }
    public Date             getDeliveredTime()                      { return delivered_time; }
    public Date             getReadTime()                           { return read_time; }
    @Override
    public String           getChatType()                           { return chat_type; }
    public String           getChatMetaUrl()                        { return chat_metaurl; }

    public void             setChatType(String chat_type)           { this.chat_type = chat_type; }
    public void             setFromId(String from_id)               { this.from_id = from_id; }
    public void             setFrom(String from)                    { this.from = from; }
    public void             setText(String text)                    { this.text = text; }
    public void             setOrder(String order)                  { this.order = order; }
    public void             setAttachments(List<Attachment> attachments) { this.attachments = attachments; }
    public void             setSentTime(Date sent_time)             { this.sent_time = sent_time; }
    public void             setDeliveredTime(Date delivered_time)   { this.delivered_time = delivered_time; }
    public void             setChatMetaUrl(String chat_metaurl)     { this.chat_metaurl = chat_metaurl; }

    /**
     * Needs chat_type set first; a value such as "Group" or "GROUP" counts as a group chat.
     */
    public boolean          isGroupChat()                           { return chat_type.equalsIgnoreCase(MESSAGE_TYPE_GROUP); }
    public GroupInfo        getToGroup()                            { return to_group; }
    /**
     * Treats null and an empty list the same, returning false for both.
     */
    public boolean          hasAttachments()                        { return (attachments != null && ! attachments.isEmpty()); }
    public Boolean          getMuteNotifications()                  { return mute_notifications; }

    @Override
    public String getMinimumLog() {
        // For example, with conversation_id null and no to_ids but three with_user_ids, the result
        // is "with unknown conversation id with 3 recipients". With to_ids [u1] and id "c1", it is
        // "c1 to [u1]". With neither list set, only the conversation id or the unknown wording
        // follows "for conversation id ".
        String conversationIdOrStatus = conversation_id == null ? "with unknown conversation id" : conversation_id;
        if (to_ids != null) {
            return conversationIdOrStatus + " to " + to_ids;
        }
        else if (with_user_ids != null) {
            return conversationIdOrStatus + " with " + with_user_ids.size() + " recipients";
        }
        else {
            return  "for conversation id " + conversationIdOrStatus;            
        }
    }

    @Override
    public boolean isAsynchronous() { return false; }
}
