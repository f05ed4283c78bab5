/*
 * Builds the "conversation_mute_req" message that names a conversation and a mute flag. The only
 * constructor stamps a generated key and the current time and hands everything to the private
 * reset, which sets the type through the parent before the fields. With no setters, both fields
 * stay as given after construction.
 */
package com.sytetix.protocol.vap.message;

import java.util.Date;

public class ConversationMuteRequest extends VapMessage {
    //fields
    String conversation_id;
    Boolean mute;

    //constructors
    /**
     * Constructor to ConversationMuteRequest
     * @param conversation_id - Conversation-id for mute request
     * @param mute - Boolean for setting the mute
     */
    public ConversationMuteRequest(String conversation_id, Boolean mute) {
        reset(generateKey(), now(), conversation_id, mute);
    }

    //special
    private VapMessage reset(String msgKey, Date msgTime, String conversation_id, Boolean mute) {
        super.reset("conversation_mute_req", msgKey, msgTime);
        this.conversation_id = conversation_id;
        this.mute = mute;
        return this;
    }

    //to string
    @Override
    protected void appendFieldsToString(StringBuffer result) {
        super.appendFieldsToString(result);
        result.append("  conversation_id: ");
        result.append(conversation_id);
        result.append("\n");
        result.append("  mute: ");
        result.append(mute);
        result.append("\n");
    }

    public String getConversationId() {
        return conversation_id;
    }

    /**
     * Boxed Boolean, so a null passed to the constructor comes back as null.
     */
    public Boolean getMute() {
        return mute;
    }

}
