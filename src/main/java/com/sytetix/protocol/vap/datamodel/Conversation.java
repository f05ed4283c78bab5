/*
 * Carries the state of a chat conversation: id, subject, broadcast and one-shot flags, type,
 * unread count, read-order markers, mute setting, participant user ids and messages. The class
 * exposes read accessors only. It produces two renderings: a full multi-line text dump with the
 * subject hidden, and a compact JSON object for logging that keeps only the id, type, unread count
 * and participants.
 */
package com.sytetix.protocol.vap.datamodel;

import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.vap.message.ChatMessage;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Conversation extends VapDataType {

    /**
     * Fixed strings for the two chat_type values the class names; chat_type itself is a plain
     * String, so other values are not rejected.
     */
    public static final String CHAT_TYPE_GROUP = "group";
    public static final String CHAT_TYPE_ONE_ON_ONE = "one_on_one";

    private String conversation_id;
    private String subject;
    private Boolean broadcast;
    private String chat_type;
    private Boolean one_shot;
    private Integer num_unread;
    private String last_read_order;
    private String last_unread_order;
    /**
     * A primitive, so it defaults to false and never holds null, unlike the Boolean flags above.
     * The getter autoboxes it.
     */
    private boolean mute_notifications;
    private List<String> with_user_ids;
    private List<ChatMessage> chats;
    private String conversation_metaurl;

    public String getLastReadOrder() {
        return last_read_order;
    }

    public String getLastUnreadOrder() {
        return last_unread_order;
    }

    public String getConversationId() {
        return conversation_id;
    }

    public String getSubject() {
        return subject;
    }

    public Boolean getBroadcast() {
        return broadcast;
    }

    public Integer getNumUnread() {
        return num_unread;
    }

    public List<String> getWithUserIds() {
        return with_user_ids;
    }

    public List<ChatMessage> getChats() {
        return chats;
    }

    public String getChatType() {
        return chat_type;
    }

    public Boolean getOneShot() {
        return one_shot;
    }

    public String getConversationMetaurl() {
        return conversation_metaurl;
    }

    public Boolean getMuteNotifications() {
        return mute_notifications;
    }

    @Override
    protected void appendFieldsToString(StringBuffer sb) {
        super.appendFieldsToString(sb);
        sb.append(" conversation_id: ");
        sb.append(conversation_id);
        sb.append("\n");

        sb.append(" subject: ");
        // A fixed placeholder is written instead of the subject, so the subject text never reaches
        // this output.
        sb.append("[redacted]");
        sb.append("\n");

        sb.append(" broadcast: ");
        sb.append(broadcast);
        sb.append("\n");

        sb.append(" chat_type: ");
        sb.append(chat_type);
        sb.append("\n");

        sb.append(" one_shot: ");
        sb.append(one_shot);
        sb.append("\n");

        sb.append(" num_unread: ");
        sb.append(num_unread);
        sb.append("\n");

        sb.append(" last_read_order: ");
        sb.append(last_read_order);
        sb.append("\n");

        sb.append(" last_unread_order: ");
        sb.append(last_unread_order);
        sb.append("\n");

        sb.append(" mute_notifications: ");
        sb.append(mute_notifications);
        sb.append("\n");

        sb.append(" with_user_ids: ");
        sb.append(with_user_ids);
        sb.append("\n");

        sb.append(" chats: ");
        sb.append(chats);
        sb.append("\n");
        sb.append(" ");

        sb.append(" conversation_metaurl: ");
        sb.append(conversation_metaurl);
        sb.append("\n");

    }

    @Override
    public JSONObject getLoggableJsonObject() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", getConversationId());
        o.put("type", getChatType());
        o.put("unread", getNumUnread());
        // The "with" array is added only when CollectionUtil.isNullOrEmpty returns false. Ids are
        // copied in list order, so ["u1","u2"] becomes "with":["u1","u2"].
        if (!CollectionUtil.isNullOrEmpty(getWithUserIds())) {
            JSONArray a = new JSONArray();
            for (String userId : getWithUserIds()) {
                a.put(userId);
            }
            o.put("with", a);
        }
        return o;
    }
}
