/*
 * Holds the stored state of one conversation: id, subject, participant ids, type flags, mute,
 * callback details, unread count, reading position and read-order markers. Three constructors
 * build it from protocol objects: a server Conversation, an incoming ChatMessage or a
 * ConversationInfoResponse. Each of these turns a missing Boolean flag into false and a null or
 * empty subject into "". A fourth constructor builds a plain local one-on-one chat. Whether a chat
 * is one-on-one comes from the explicit chat type when there is one; otherwise
 * isConversationOneOnOne derives it from member count, broadcast and the negotiated protocol.
 * updateFields later refreshes an existing instance from a newer response.
 */
package com.sytetix.android.lib.storage.text;

import com.sytetix.protocol.client.SytetixClient;
import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.ProtocolUtil;
import com.sytetix.protocol.vap.datamodel.Conversation;
import com.sytetix.protocol.vap.message.ChatMessage;
import com.sytetix.protocol.vap.message.ConversationInfoResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConversationInfo implements Serializable {
    /**
     * Marks lastReadingPosition as having no saved position, and shouldScrollToLastMessage tests
     * for it, so a real position stored here must not be -1.
     */
    public final static int SCROLL_TO_LAST_MESSAGE = -1;
    String conversationId;
    String subject;
    List<String> withIds;
    boolean broadcast;
    /**
     * Set by the constructors and updateFields; an explicit chat type always wins over the
     * member-count rule.
     */
    boolean isOneOnOneConversation;
    boolean isOneShotMessage;
    boolean isMuted;           // if true no notifications
    String callbackText;
    String callbackUrl;
    String externalImageUrl;

    /**
     * Taken from the server count in the Conversation constructor and 0 in the other protocol
     * constructors, then adjusted one step at a time by increment and decrement.
     */
    int unreadCount;
    private int lastReadingPosition = SCROLL_TO_LAST_MESSAGE;

    /**
     * lastReadOrder defaults to "0" in the protocol constructors; lastUnreadOrder is set only from
     * a Conversation that carries one and otherwise stays null.
     */
    String lastReadOrder;
    String lastUnreadOrder;

    /**
     * Leaves every field at its Java default except lastReadingPosition, which starts at
     * SCROLL_TO_LAST_MESSAGE.
     */
    public ConversationInfo(){
    }

    public ConversationInfo(Conversation conversation) {
        conversationId = conversation.getConversationId();
        withIds = conversation.getWithUserIds();

        if(StringUtil.isNullOrEmpty(conversation.getSubject())) {
            subject = "";
        } else {
            subject = conversation.getSubject();
        }

        if (conversation.getBroadcast() == null) {
            broadcast = false;
        } else {
            broadcast = conversation.getBroadcast();
        }

        // Without a chat type the count rule decides: two participants, not broadcast, gives true
        // on protocol 3.6.0 or later and false below it. The chat type comparison here is
        // case-sensitive.
        if (conversation.getChatType() == null) {
            isOneOnOneConversation = isConversationOneOnOne(conversation.getWithUserIds().size(), broadcast);
        } else {
            isOneOnOneConversation = conversation.getChatType().equals("one_on_one");
        }

        if (conversation.getMuteNotifications() == null) {
            isMuted = false;
        } else {
            isMuted = conversation.getMuteNotifications();
        }

        if (conversation.getOneShot() == null) {
            isOneShotMessage = false;
        } else {
            isOneShotMessage = conversation.getOneShot();
        }

        this.unreadCount = conversation.getNumUnread();

        if (conversation.getLastReadOrder() != null) {
            lastReadOrder = conversation.getLastReadOrder();
        } else {
            lastReadOrder = "0";
        }

        if (conversation.getLastUnreadOrder() != null) {
            lastUnreadOrder = conversation.getLastUnreadOrder();
        }

    }

    /**
     * Fields are filled in stages: the early withIds and one-on-one values are overwritten by the
     * chat-type block at the end, which decides the final result.
     */
    public ConversationInfo(ChatMessage chatMessage) {

        conversationId = chatMessage.getConversationId();
        if (chatMessage.getWithUserIds() != null && !chatMessage.getWithUserIds().isEmpty()) {
            withIds = chatMessage.getWithUserIds();
            // Reads the message's broadcast flag directly because the broadcast field is only
            // assigned further down.
            isOneOnOneConversation = isConversationOneOnOne(withIds.size(), chatMessage.isBroadcast() != null && chatMessage.isBroadcast());
        }

        if(StringUtil.isNullOrEmpty(chatMessage.getSubject())) {
            subject = "";
        } else {
            subject = chatMessage.getSubject();
        }

        if (chatMessage.isBroadcast() == null) {
            broadcast = false;
        } else {
            broadcast = chatMessage.isBroadcast();
        }

        if (chatMessage.getOneShot() == null) {
            isOneShotMessage = false;
        } else {
            isOneShotMessage = chatMessage.getOneShot();
        }
        // A conversation first seen through a message starts with nothing unread and read order
        // "0"; isMuted keeps its default false.
        unreadCount = 0;

        lastReadOrder = "0";

        if(chatMessage.getChatType() != null) {
            // For a one-on-one message the sender becomes the only participant, replacing any
            // withUserIds; this match ignores case, unlike the other constructors.
            if (chatMessage.getChatType().equalsIgnoreCase("one_on_one")) {
                withIds = new ArrayList<String>();
                withIds.add(chatMessage.getFromId());
                isOneOnOneConversation = true;
            } else {
                isOneOnOneConversation = false;
                if (chatMessage.getWithUserIds() != null && !chatMessage.getWithUserIds().isEmpty()) {
                    withIds = chatMessage.getWithUserIds();
                }
            }
        } else {
            // Without a chat type, participants come from withUserIds if non-empty, else from
            // toIds; if both are empty the list stays empty and the chat is not one-on-one.
            // broadcast is already set at this point, so this.broadcast is valid.
            withIds = new ArrayList<String>();

            if ( CollectionUtil.isNullOrEmpty(chatMessage.getWithUserIds()) &&  CollectionUtil.isNullOrEmpty(chatMessage.getToIds()) ){
                isOneOnOneConversation = false;
            } else {

                if ( !CollectionUtil.isNullOrEmpty(chatMessage.getWithUserIds()) ){
                    withIds.addAll(chatMessage.getWithUserIds());

                } else {
                    withIds.addAll(chatMessage.getToIds());
                }

                isOneOnOneConversation = isConversationOneOnOne(withIds.size(), this.broadcast);
            }

        }

    }


    /**
     * Same defaults as the Conversation constructor, but unread count is always 0, and mute and
     * lastUnreadOrder are left unset.
     */
    public ConversationInfo(ConversationInfoResponse conversationInfoResponse) {
        conversationId = conversationInfoResponse.getConversationId();
        withIds = conversationInfoResponse.getWithUserIds();
        if(StringUtil.isNullOrEmpty(conversationInfoResponse.getSubject())) {
            subject = "";
        } else {
            subject = conversationInfoResponse.getSubject();
        }

        if (conversationInfoResponse.isBroadcast()== null) {
            broadcast = false;
        } else {
            broadcast = conversationInfoResponse.isBroadcast();
        }
        if (conversationInfoResponse.getOneShot() == null) {
            isOneShotMessage = false;
        } else {
            isOneShotMessage = conversationInfoResponse.getOneShot();
        }
        if (conversationInfoResponse.getChatType() == null) {
            isOneOnOneConversation = isConversationOneOnOne(conversationInfoResponse.getWithUserIds().size(), broadcast);
        } else {
            isOneOnOneConversation = conversationInfoResponse.getChatType().equals("one_on_one");
        }
        unreadCount = 0;

        lastReadOrder = "0";

    }

    /**
     * Subject is stored exactly as given, even null, and lastReadOrder stays null because this
     * path skips the "0" default.
     */
    public ConversationInfo(String conversationId, String withId, String title) {
        this.conversationId = conversationId;
        withIds = new ArrayList<String>();
        withIds.add(withId);
        broadcast = false;
        this.subject = title;
        isOneOnOneConversation = true;
        isOneShotMessage = false;
    }

    /**
     * Broadcast is never one-on-one. When ProtocolUtil.isVersionSmaller reports the session's
     * negotiated protocol below 3.6.0, at most 1 member qualifies; otherwise at most 2. This needs
     * SytetixClient to have a session manager available.
     */
    private boolean isConversationOneOnOne(int numMembers, boolean isBroadcast) {
        if (ProtocolUtil.isVersionSmaller(SytetixClient.getClient()
            .getSessionManager()
            .getNegotiatedProtocol(), "3.6.0")) {
            return numMembers <= 1 && !isBroadcast;
        } else {
            return numMembers <= 2 && !isBroadcast;
        }
    }


    public String getLastReadOrder() {
        return lastReadOrder;
    }

    public void setLastReadOrder(String lastReadOrder) {
        this.lastReadOrder = lastReadOrder;
    }

    public String getLastUnreadOrder() {
        return lastUnreadOrder;
    }

    public boolean isOneOnOneConversation() {
        return isOneOnOneConversation;
    }

    public void setIsOneOnOneConversation(boolean isOneOnOneConversation) {
        this.isOneOnOneConversation = isOneOnOneConversation;
    }



    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject){
        this.subject = subject;
    }

    public boolean isBroadcast() {
        return broadcast;
    }

    public void setBroadcast(boolean isBroadcast) {
        this.broadcast = isBroadcast;
    }


    public boolean isOneShotMessage() {
        return isOneShotMessage;
    }

    public void setOneShotMessage(boolean isOneShotMessage) {
        this.isOneShotMessage = isOneShotMessage;
    }

    public boolean isMuted() {
        return isMuted;
    }

    public void setMuted(boolean isMuted) {
        this.isMuted = isMuted;
    }


    public String getConversationId(){
        return conversationId;
    }

    public void setConversationId(String conversationId){
        this.conversationId = conversationId;
    }

    public List<String> getWithIds() {
        return withIds;
    }

    public void setWithIds(List<String> withIds) {
        this.withIds = withIds;
    }


    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public void incrementUnreadCount(){
        this.unreadCount++;
    }

    public void decrementUnreadCount(){
        this.unreadCount--;
    }

    /**
     * Returns the first participant whose id differs from the given user, ignoring case, or null
     * when every entry matches or the list is empty; for [me, bob] and me it returns bob.
     */
    public String getOtherSingleUserId(String loggedInUserId) {
        for (String id : withIds ) {
            if (!id.equalsIgnoreCase(loggedInUserId)){
                return id;
            }
        }
        return null;
    }

    public int getLastReadingPosition() {
        return lastReadingPosition;
    }

    public void setLastReadingPosition(int lastReadingPostion) {
        this.lastReadingPosition = lastReadingPostion;
    }

    /**
     * True until setLastReadingPosition stores a value other than -1.
     */
    public boolean shouldScrollToLastMessage() {
        return lastReadingPosition == SCROLL_TO_LAST_MESSAGE;
    }

    /**
     * Unlike the constructors, subject is taken as is, so it may be null or empty. Mute, one-shot,
     * unread count and the read orders are left untouched, and one-on-one is recomputed from the
     * new ids and broadcast.
     */
    public void updateFields(ConversationInfoResponse conversationInfoResponse) {
        setSubject(conversationInfoResponse.getSubject());
        setBroadcast(conversationInfoResponse.isBroadcast() != null && conversationInfoResponse.isBroadcast());
        setWithIds(conversationInfoResponse.getWithUserIds());
        if (conversationInfoResponse.getChatType() == null) {
            isOneOnOneConversation = isConversationOneOnOne(conversationInfoResponse.getWithUserIds().size(), broadcast);
        } else {
            isOneOnOneConversation = conversationInfoResponse.getChatType().equals("one_on_one");
        }
    }

    public void clearUnreadCount() {
        unreadCount = 0;
    }

    public void setCallbackText(String callbackText) {
        this.callbackText = callbackText;
    }

    public String getCallbackText() {
        return this.callbackText;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public String getCallbackUrl() {
        return this.callbackUrl;
    }

    public void setExternalImageUrl(String externalImageUrl) {
        this.externalImageUrl = externalImageUrl;
    }

    public String getExternalImageUrl() {
        return externalImageUrl;
    }

    /**
     * False for a null id or one that starts with TEMP_ID.
     */
    public boolean hasValidConversationId(){
        return this.conversationId != null && !this.conversationId.startsWith("TEMP_ID") ;
    }

    /**
     * Prints only the conversation id.
     */
    @Override
    public String toString() {
        return "ConversationInfo{"
                + "conversationId=" + conversationId
                + "}";
    }
}
