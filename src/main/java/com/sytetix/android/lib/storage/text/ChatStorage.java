package com.sytetix.android.lib.storage.text;

import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.Conversation;
import com.sytetix.protocol.vap.message.ChatHistoryResponse;
import com.sytetix.protocol.vap.message.ChatMessage;
import com.sytetix.protocol.vap.message.ChatStatus;
import com.sytetix.protocol.vap.message.ConversationInfoResponse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

/**
 * The app's local chat store for one logged-in user and session: conversations by id, their chats
 * in order, unread counts, drafts, and the chats sent into a conversation that has only a
 * temporary id so far. A conversation started on the device gets a TEMP_ID id; when the server's
 * status for one of its chats names the real id, the conversation moves there and the listener is
 * told.
 */
public class ChatStorage {
    private static Logger log = Logger.getLogger(ChatStorage.class.getName());

    private static final String TEMP_ID_PREFIX = "TEMP_ID";

    private static ChatStorage instance;

    private final String userId;
    private final String sessionToken;
    private ChatStorageListener listener;

    private final Map<String, ConversationInfo> conversations = new LinkedHashMap<String, ConversationInfo>();
    private final Map<String, List<UnifiedChatData>> chats = new HashMap<String, List<UnifiedChatData>>();
    private final Map<String, Draft> drafts = new HashMap<String, Draft>();
    /** Message key of a chat sent into a new conversation, to the conversation's temporary id. */
    private final Map<String, String> outstandingChats = new HashMap<String, String>();
    /** A temporary id to the id its conversation moved to, until the temporary one is removed. */
    private final Map<String, String> movedIds = new HashMap<String, String>();
    /** Received chats not read yet, in the order they were stored. */
    private final List<UnifiedChatData> unreadChats = new ArrayList<UnifiedChatData>();
    private NewConversationDraft newConversationDraft;
    private boolean hasMoreConversations;
    private int lastTempId;

    /**
     * Chats with a known order (not null, not "0") come first, by order; chats still waiting for
     * theirs (just sent) follow in the order they were stored.
     */
    private static final Comparator<UnifiedChatData> CHAT_ORDER = new Comparator<UnifiedChatData>() {
        @Override
        public int compare(UnifiedChatData a, UnifiedChatData b) {
            boolean aKnown = isKnownOrder(a.getOrder());
            boolean bKnown = isKnownOrder(b.getOrder());
            if (aKnown && bKnown) {
                return compareOrders(a.getOrder(), b.getOrder());
            }
            return aKnown == bKnown ? 0 : (aKnown ? -1 : 1);
        }
    };

    private ChatStorage(String userId, String sessionToken, ChatStorageListener listener) {
        this.userId = userId;
        this.sessionToken = sessionToken;
        this.listener = listener;
    }

    /**
     * The store of this user and session: the current one when both match, otherwise a new, empty
     * one.
     */
    public static synchronized ChatStorage getInstance(String userId, String sessionToken, ChatStorageListener listener) {
        if (instance == null || !Objects.equals(instance.userId, userId)
                || !Objects.equals(instance.sessionToken, sessionToken)) {
            instance = new ChatStorage(userId, sessionToken, listener);
        }
        instance.listener = listener;
        return instance;
    }

    public static synchronized void clearInstance() {
        instance = null;
    }

    public synchronized void clearStorage() {
        conversations.clear();
        chats.clear();
        drafts.clear();
        outstandingChats.clear();
        movedIds.clear();
        unreadChats.clear();
        newConversationDraft = null;
        hasMoreConversations = false;
    }

    /**
     * Stores a received chat as unread, or a chat the user sends as SENDING. A sent chat without a
     * conversation id goes to the temporary conversation it was registered under with
     * {@link #addOutstandingChat(String, String)}.
     */
    public synchronized void addChat(ChatMessage chat) {
        String conversationId = chat.getConversationId();
        if (conversationId == null) {
            conversationId = outstandingChats.get(chat.getMsgKey());
        }
        if (conversationId == null) {
            log.warning("Chat without conversation dropped: " + chat.getMsgKey());
            return;
        }
        boolean received = chat.getFromId() != null && !chat.getFromId().equals("0") && !chat.getFromId().equals(userId);
        UnifiedChatData ucd = new UnifiedChatData(chat,
                received ? UnifiedChatData.Status.RECEIVED : UnifiedChatData.Status.SENDING, sessionToken);
        ucd.setConversationId(conversationId);

        ConversationInfo conversationInfo = conversations.get(conversationId);
        if (conversationInfo == null) {
            conversationInfo = new ConversationInfo(chat);
            conversationInfo.setConversationId(conversationId);
            conversations.put(conversationId, conversationInfo);
        }
        List<UnifiedChatData> chatList = getChatList(conversationId);
        if (findChat(chatList, chat.getMsgKey()) != null) {
            return;
        }
        chatList.add(ucd);
        Collections.sort(chatList, CHAT_ORDER);

        if (received) {
            conversationInfo.incrementUnreadCount();
            unreadChats.add(ucd);
            notifyUnreadListChanged();
        }
    }

    /**
     * Applies a delivery status to the chat it names. The first status of a chat sent into a new
     * conversation carries the server's conversation id; the conversation moves there from its
     * temporary id.
     */
    public synchronized void addChatStatus(ChatStatus status) {
        String tempId = outstandingChats.remove(status.getMsgKey());
        if (tempId != null && status.getConversationId() != null && !tempId.equals(status.getConversationId())) {
            moveConversation(tempId, status.getConversationId());
        }
        UnifiedChatData ucd = findChat(chats.get(status.getConversationId()), status.getMsgKey());
        if (ucd == null) {
            log.warning("Status for unknown chat " + status.getMsgKey() + " in " + status.getConversationId());
            return;
        }
        ucd.setChatStatus(status);
        Collections.sort(getChatList(status.getConversationId()), CHAT_ORDER);
    }

    /**
     * Merges a history response: new conversations are stored with the server's unread count,
     * known ones keep theirs; chats not held yet are added and each conversation is kept in order.
     */
    public synchronized void addChatHistory(ChatHistoryResponse response) {
        if (response.getConversations() == null) {
            return;
        }
        boolean unreadChanged = false;
        for (Conversation conversation : response.getConversations()) {
            String conversationId = conversation.getConversationId();
            ConversationInfo conversationInfo = conversations.get(conversationId);
            boolean newConversation = conversationInfo == null;
            if (newConversation) {
                conversationInfo = new ConversationInfo(conversation);
                conversations.put(conversationId, conversationInfo);
                unreadChanged |= conversationInfo.getUnreadCount() > 0;
            }
            if (conversation.getChats() == null) {
                continue;
            }
            List<UnifiedChatData> chatList = getChatList(conversationId);
            for (ChatMessage chat : conversation.getChats()) {
                if (findChat(chatList, chat.getMsgKey()) != null) {
                    continue;
                }
                boolean received = chat.getFromId() != null && !chat.getFromId().equals("0") && !chat.getFromId().equals(userId);
                UnifiedChatData.Status status;
                if (received) {
                    status = UnifiedChatData.Status.RECEIVED;
                } else if (chat.getReadTime() != null) {
                    status = UnifiedChatData.Status.READ;
                } else if (chat.getDeliveredTime() != null) {
                    status = UnifiedChatData.Status.DELIVERED;
                } else {
                    status = UnifiedChatData.Status.SENT;
                }
                UnifiedChatData ucd = new UnifiedChatData(chat, status, sessionToken);
                ucd.setConversationId(conversationId);
                chatList.add(ucd);
                // only a new conversation's chats count: a known one's count is already up to date
                if (newConversation && received && ucd.getReadTimestamp() == null
                        && isAfter(ucd.getOrder(), conversationInfo.getLastReadOrder())) {
                    unreadChats.add(ucd);
                }
            }
            Collections.sort(chatList, CHAT_ORDER);
        }
        if (unreadChanged) {
            notifyUnreadListChanged();
        }
    }

    public synchronized void updateConversationInfo(ConversationInfoResponse response) {
        ConversationInfo conversationInfo = conversations.get(response.getConversationId());
        if (conversationInfo == null) {
            conversations.put(response.getConversationId(), new ConversationInfo(response));
        } else {
            conversationInfo.updateFields(response);
        }
    }

    public synchronized void updateConversationInfo(ConversationInfo conversationInfo) {
        if (conversationInfo != null && conversationInfo.getConversationId() != null) {
            conversations.put(conversationInfo.getConversationId(), conversationInfo);
        }
    }

    /**
     * The user has read the chat: it leaves the unread chats and its conversation's count drops by
     * one. A chat already read, or sent by the user, changes nothing.
     */
    public synchronized void removeUnreadMsg(String msgKey, String conversationId) {
        UnifiedChatData ucd = findChat(chats.get(conversationId), msgKey);
        if (ucd == null || ucd.getStatus() != UnifiedChatData.Status.RECEIVED || ucd.getReadTimestamp() != null) {
            return;
        }
        ucd.setReadTimestamp(new Date());
        unreadChats.remove(ucd);
        ConversationInfo conversationInfo = conversations.get(conversationId);
        if (conversationInfo != null && conversationInfo.getUnreadCount() > 0) {
            conversationInfo.decrementUnreadCount();
        }
        notifyUnreadListChanged();
    }

    /**
     * A conversation that moved is still found by its temporary id until removeIdFromHistory.
     */
    public synchronized ConversationInfo getConversationInfo(String conversationId) {
        return conversations.get(movedIds.containsKey(conversationId) ? movedIds.get(conversationId) : conversationId);
    }

    /**
     * The one-on-one conversation with this user; a new one under a temporary id when there is
     * none yet.
     */
    public synchronized ConversationInfo getConversationInfoForUser(String otherUserId, String subject) {
        for (ConversationInfo conversationInfo : conversations.values()) {
            if (conversationInfo.isOneOnOneConversation() && !conversationInfo.isBroadcast()
                    && !conversationInfo.isOneShotMessage() && conversationInfo.getWithIds() != null
                    && otherUserId.equalsIgnoreCase(conversationInfo.getOtherSingleUserId(userId))) {
                return conversationInfo;
            }
        }
        ConversationInfo conversationInfo = new ConversationInfo(generateNewConversationId(), otherUserId, subject);
        conversations.put(conversationInfo.getConversationId(), conversationInfo);
        return conversationInfo;
    }

    /**
     * Every conversation held, in the order they were first stored.
     */
    public synchronized List<ConversationInfo> getConversations() {
        return new ArrayList<ConversationInfo>(conversations.values());
    }

    public synchronized int getUnreadChatCount() {
        int count = 0;
        for (ConversationInfo conversationInfo : conversations.values()) {
            count += Math.max(0, conversationInfo.getUnreadCount());
        }
        return count;
    }

    /**
     * The newest unread chats first, at most maxChats of them.
     */
    public synchronized List<UnifiedChatData> getUnreadChats(int maxChats) {
        List<UnifiedChatData> newestFirst = new ArrayList<UnifiedChatData>(unreadChats);
        Collections.reverse(newestFirst);
        Collections.sort(newestFirst, new Comparator<UnifiedChatData>() {
            @Override
            public int compare(UnifiedChatData a, UnifiedChatData b) {
                if (a.getMsgTime() == null || b.getMsgTime() == null) {
                    return a.getMsgTime() == b.getMsgTime() ? 0 : (a.getMsgTime() == null ? 1 : -1);
                }
                return b.getMsgTime().compareTo(a.getMsgTime());
            }
        });
        return new ArrayList<UnifiedChatData>(newestFirst.subList(0, Math.min(maxChats, newestFirst.size())));
    }

    public synchronized int getConversationUnreadCount(String conversationId) {
        ConversationInfo conversationInfo = conversations.get(conversationId);
        return conversationInfo == null ? 0 : conversationInfo.getUnreadCount();
    }

    /**
     * A copy of the conversation's chats, oldest first; empty for an unknown conversation.
     */
    public synchronized List<UnifiedChatData> getConversationChatList(String conversationId) {
        List<UnifiedChatData> chatList = chats.get(conversationId);
        return chatList == null ? new ArrayList<UnifiedChatData>() : new ArrayList<UnifiedChatData>(chatList);
    }

    /**
     * @return the key of the oldest chat held, the anchor for asking for earlier ones; null when
     * there is none
     */
    public synchronized String getFirstChatMessageKey(String conversationId) {
        List<UnifiedChatData> chatList = chats.get(conversationId);
        return chatList == null || chatList.isEmpty() ? null : chatList.get(0).getMsgKey();
    }

    /**
     * @return the highest order among the conversation's chats, "0" when none has one
     */
    public synchronized String getLastMessageOrder(String conversationId) {
        String lastOrder = "0";
        List<UnifiedChatData> chatList = chats.get(conversationId);
        if (chatList != null) {
            for (UnifiedChatData ucd : chatList) {
                if (isKnownOrder(ucd.getOrder()) && (!isKnownOrder(lastOrder) || compareOrders(ucd.getOrder(), lastOrder) > 0)) {
                    lastOrder = ucd.getOrder();
                }
            }
        }
        return lastOrder;
    }

    public synchronized UnifiedChatData getLastChatMessageFromConversation(String conversationId) {
        List<UnifiedChatData> chatList = chats.get(conversationId);
        return chatList == null || chatList.isEmpty() ? null : chatList.get(chatList.size() - 1);
    }

    public synchronized Draft getDraft(String conversationId) {
        return drafts.get(conversationId);
    }

    /**
     * A draft with no text and no image removes the conversation's draft.
     */
    public synchronized void saveDraft(String conversationId, Draft draft) {
        if (draft == null || (StringUtil.isNullOrEmpty(draft.getText()) && draft.getAttachment() == null
                && draft.getPhotoPath() == null)) {
            drafts.remove(conversationId);
        } else {
            drafts.put(conversationId, draft);
        }
    }

    public synchronized NewConversationDraft getNewConversationDraft() {
        return newConversationDraft;
    }

    public synchronized void saveNewConversationDraft(NewConversationDraft draft) {
        newConversationDraft = draft;
    }

    public synchronized void clearNewConversationDraft() {
        newConversationDraft = null;
    }

    /**
     * Drops the conversation's chats and marks it read; the conversation itself stays.
     */
    public synchronized void clearConversation(String conversationId) {
        chats.remove(conversationId);
        removeUnreadChatsOf(conversationId);
        ConversationInfo conversationInfo = conversations.get(conversationId);
        if (conversationInfo != null) {
            conversationInfo.clearUnreadCount();
        }
        notifyUnreadListChanged();
    }

    /**
     * Drops the conversation from the store: its info, chats and draft.
     */
    public synchronized void removeIdFromHistory(String conversationId) {
        movedIds.remove(conversationId);
        ConversationInfo removed = conversations.remove(conversationId);
        chats.remove(conversationId);
        drafts.remove(conversationId);
        if (removeUnreadChatsOf(conversationId) || (removed != null && removed.getUnreadCount() > 0)) {
            notifyUnreadListChanged();
        }
    }

    /**
     * Registers a chat sent into a conversation that has only a temporary id so far.
     */
    public synchronized void addOutstandingChat(String msgKey, String conversationId) {
        outstandingChats.put(msgKey, conversationId);
    }

    public synchronized String generateNewConversationId() {
        return TEMP_ID_PREFIX + "_" + (++lastTempId);
    }

    public synchronized void setHasMoreConversations(boolean hasMoreConversations) {
        this.hasMoreConversations = hasMoreConversations;
    }

    /**
     * @return true when the server holds older conversations than the ones stored
     */
    public synchronized boolean hasMoreConversations() {
        return hasMoreConversations;
    }

    private void moveConversation(String oldId, String newId) {
        ConversationInfo conversationInfo = conversations.remove(oldId);
        List<UnifiedChatData> movedChats = chats.remove(oldId);
        Draft draft = drafts.remove(oldId);
        if (conversationInfo == null && movedChats == null) {
            return;
        }
        if (conversationInfo != null && !conversations.containsKey(newId)) {
            conversationInfo.setConversationId(newId);
            conversations.put(newId, conversationInfo);
        }
        if (movedChats != null) {
            List<UnifiedChatData> chatList = getChatList(newId);
            for (UnifiedChatData ucd : movedChats) {
                ucd.setConversationId(newId);
                if (findChat(chatList, ucd.getMsgKey()) == null) {
                    chatList.add(ucd);
                }
            }
            Collections.sort(chatList, CHAT_ORDER);
        }
        if (draft != null && !drafts.containsKey(newId)) {
            drafts.put(newId, draft);
        }
        movedIds.put(oldId, newId);
        for (Map.Entry<String, String> outstanding : outstandingChats.entrySet()) {
            if (outstanding.getValue().equals(oldId)) {
                outstanding.setValue(newId);
            }
        }
        if (listener != null) {
            listener.updateConversationId(oldId, newId);
        }
    }

    private List<UnifiedChatData> getChatList(String conversationId) {
        List<UnifiedChatData> chatList = chats.get(conversationId);
        if (chatList == null) {
            chatList = new ArrayList<UnifiedChatData>();
            chats.put(conversationId, chatList);
        }
        return chatList;
    }

    private static UnifiedChatData findChat(List<UnifiedChatData> chatList, String msgKey) {
        if (chatList != null && msgKey != null) {
            for (UnifiedChatData ucd : chatList) {
                if (msgKey.equals(ucd.getMsgKey())) {
                    return ucd;
                }
            }
        }
        return null;
    }

    private boolean removeUnreadChatsOf(String conversationId) {
        boolean removed = false;
        for (Iterator<UnifiedChatData> it = unreadChats.iterator(); it.hasNext(); ) {
            if (conversationId.equals(it.next().getConversationId())) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    private void notifyUnreadListChanged() {
        if (listener == null) {
            return;
        }
        List<String> msgKeys = new ArrayList<String>();
        for (UnifiedChatData ucd : unreadChats) {
            msgKeys.add(ucd.getMsgKey());
        }
        listener.chatUnreadListChanged(StringUtil.join(",", msgKeys));
    }

    private static boolean isKnownOrder(String order) {
        return !StringUtil.isNullOrEmpty(order) && !order.equals("0");
    }

    /**
     * True when the order comes after lastReadOrder; an unknown order or last read order counts as
     * after.
     */
    private static boolean isAfter(String order, String lastReadOrder) {
        return !isKnownOrder(order) || !isKnownOrder(lastReadOrder) || compareOrders(order, lastReadOrder) > 0;
    }

    /**
     * Orders are compared as numbers when both are numbers, otherwise as text.
     */
    private static int compareOrders(String a, String b) {
        try {
            return new BigDecimal(a).compareTo(new BigDecimal(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }
}
