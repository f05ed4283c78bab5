/*
 * Plays the server side of chat. The handlers that the constructor registers on the router turn
 * incoming chats, read receipts, history, typing, and conversation info, mute and clear requests
 * into calls on the ServerConversation objects held in storage. Answers, statuses and forwarded
 * chats go back through the router by connection id. The caller is found by its connection, other
 * members by their user id, and a member is reached only when its stored node has a connection id.
 * receivedChat, receivedReadReceipt and receivedChatHistoryRequest are synchronized on the server,
 * so those three run one at a time.
 */
package com.sytetix.protocol.server;

import com.google.gson.Gson;
import com.sytetix.protocol.client.ChatBot;
import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.util.JsonUtil;
import com.sytetix.protocol.vap.DefaultVapMessageHandler;
import com.sytetix.protocol.vap.VapMessageHandler;
import com.sytetix.protocol.vap.VapServerRouter;
import com.sytetix.protocol.vap.datamodel.Conversation;
import com.sytetix.protocol.vap.datamodel.ServerErrorCodes;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.message.Ack;
import com.sytetix.protocol.vap.message.ChatHistoryRequest;
import com.sytetix.protocol.vap.message.ChatHistoryResponse;
import com.sytetix.protocol.vap.message.ChatMessage;
import com.sytetix.protocol.vap.message.ChatStatus;
import com.sytetix.protocol.vap.message.ConversationClearRequest;
import com.sytetix.protocol.vap.message.ConversationInfoRequest;
import com.sytetix.protocol.vap.message.ConversationInfoResponse;
import com.sytetix.protocol.vap.message.ConversationMuteRequest;
import com.sytetix.protocol.vap.message.ErrorMessage;
import com.sytetix.protocol.vap.message.NullMessage;
import com.sytetix.protocol.vap.message.ReadReceipt;
import com.sytetix.protocol.vap.message.UserActivityUpdate;
import com.sytetix.protocol.vap.message.VapMessage;
import com.sytetix.protocol.vap.message.VapMessagePool;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Logger;

/**
 * A fake server to reply to a fake client. It keeps each conversation with its chats, so history,
 * read receipts and typing reach the conversation's members.
 */
public class ChatServer {

    private static Logger log = Logger.getLogger(ChatServer.class.getName());

    private SytetixServerStorage storage;
    private VapServerRouter router;
    private ChatBot chatBot;
    /**
     * Gson with the protocol date format, handed to each conversation when it builds its history.
     */
    private Gson gson = new JsonUtil(VapMessage.DATE_FORMAT).getGson();

    public ChatServer(VapServerRouter router, SytetixServerStorage storage) {
        this.storage = storage;
        this.router = router;
        // it is not a typo to send ReadReceipts
        router.registerHandler(new SendingChatHandler());
        router.registerHandler(new ReceivingChatHandler());
        router.registerHandler(new ChatHistoryHandler());
        router.registerHandler(new ChatStatusHandler());
        router.registerHandler(new UserActivityHandler());
        router.registerHandler(new ConversationInfoHandler());
        router.registerHandler(new ConversationMuteHandler());
        router.registerHandler(new ConversationClearHandler());
    }

    public void setChatBot(ChatBot chatBot) {
        this.chatBot = chatBot;
    }

    private class ChatHistoryHandler extends DefaultVapMessageHandler<ChatHistoryResponse, ChatHistoryRequest> {
        @Override
        public void receivedMessage(ChatHistoryRequest request, long connectionId) {
            // The history response is sent before the default handling runs.
            receivedChatHistoryRequest(request, connectionId);
            super.receivedMessage(request, connectionId);
        }
    }

    /**
     * Sends ChatMessage and receives ReadReceipt. A received receipt updates the conversation and
     * notifies the sender before listeners hear of it.
     */
    private class SendingChatHandler extends VapMessageHandler<ChatMessage, ReadReceipt> {
        @Override
        public void sentMessage(ChatMessage message, long connectionId) {
            log.fine("Sent text:\n" + message);
        }

        @Override
        public void receivedMessage(ReadReceipt message, long connectionId) {
            // The Ack and any read status go out here, before listeners are told.
            receivedReadReceipt(message, connectionId);
            notifyListenersOfReceipt(message);
        }

        @Override
        public void couldNotDeliverMessage(ChatMessage message, long connectionId) {
            log.warning("Undelivered message: " + message);
            notifyListenersOfDeliveryFailure(message);
        }

        @Override
        public void sentError(ErrorMessage message, long connectionId) {
            // ignore
        }

        @Override
        protected void receivedError(ErrorMessage message, ChatMessage originalChat, long connectionId) {
            log.warning("Received error message:\n" + message);
            notifyListenersOfError(message, originalChat);
        }
    }

    /**
     * The mirror of SendingChatHandler: it sends ReadReceipt and receives ChatMessage, which
     * receivedChat stores and forwards before listeners are notified.
     */
    private class ReceivingChatHandler extends VapMessageHandler<ReadReceipt, ChatMessage> {
        @Override
        public void sentMessage(ReadReceipt message, long connectionId) {
            log.fine("Sent Read Receipt:\n" + message);
        }

        @Override
        public void receivedMessage(ChatMessage message, long connectionId) {
            receivedChat(message, connectionId);
            notifyListenersOfReceipt(message);
        }

        @Override
        public void couldNotDeliverMessage(ReadReceipt message, long connectionId) {
            log.warning("Undelivered message: " + message);
            notifyListenersOfDeliveryFailure(message);
        }

        @Override
        public void sentError(ErrorMessage message, long connectionId) {
            // ignore
        }

        @Override
        protected void receivedError(ErrorMessage message, ReadReceipt originalMessage, long connectionId) {
            log.warning("Received error message:\n" + message);
            notifyListenersOfError(message, originalMessage);
        }
    }

    /**
     * Statuses go to the sender of a chat, keyed by the chat's msgKey.
     */
    private class ChatStatusHandler extends DefaultVapMessageHandler<ChatStatus, NullMessage> {}

    /**
     * Typing goes to the other members of the conversation, or to the user it names when the
     * conversation is not known.
     */
    private class UserActivityHandler extends DefaultVapMessageHandler<UserActivityUpdate, UserActivityUpdate> {
        @Override
        public void receivedMessage(UserActivityUpdate update, long connectionId) {
            super.receivedMessage(update, connectionId);
            // The sender is looked up by its connection. toId is used only when the conversation
            // check below fails.
            User sendingUser = storage.getUser(connectionId);
            ServerConversation conversation = storage.getConversation(update.getConversationId());
            List<String> userIds = new ArrayList<>();
            // Example: in a conversation of A, B and C, typing from A goes to B and C. From a
            // non-member, or for an unknown conversation id, it goes only to toId when that is
            // set.
            if (conversation != null && conversation.getUserIds().contains(sendingUser.getUserId())) {
                userIds.addAll(conversation.getOtherUserIds(sendingUser.getUserId()));
            } else if (update.getToId() != null) {
                userIds.add(update.getToId());
            }
            for (String userId : userIds) {
                ServerDirectoryNode receivingUser = storage.getUser(userId);
                // Members that are not stored or not connected get nothing, and typing is not kept
                // for later.
                if (receivingUser != null && receivingUser.getConnectionId() != null) {
                    router.sendMessage(update, receivingUser.getConnectionId());
                }
            }
        }
    }

    private class ConversationInfoHandler extends DefaultVapMessageHandler<ConversationInfoResponse, ConversationInfoRequest> {
        @Override
        public void receivedMessage(ConversationInfoRequest request, long connectionId) {
            super.receivedMessage(request, connectionId);
            ServerConversation conversation = storage.getConversation(request.getConversationId());
            // A caller who is not a member gets the same error as for an unknown conversation. The
            // response is built for the caller's user id.
            if (conversation != null && conversation.getUserIds().contains(storage.getUser(connectionId).getUserId())) {
                router.sendMessage(conversation.toConversationInfoResponse(request.getMsgKey(), storage.getUser(connectionId).getUserId()), connectionId);
            } else {
                log.warning("Unknown conversation " + request.getConversationId());
                ErrorMessage error = VapMessage.borrowError();
                // The error is keyed by the request's msgKey and names "conversation_info_req" as
                // the failed message type.
                error.reset(request.getMsgKey(), "conversation_info_req", ServerErrorCodes.ERROR_10504_OPERATION_FAILURE);
                router.sendMessage(error, connectionId);
            }
        }
    }

    private class ConversationMuteHandler extends DefaultVapMessageHandler<NullMessage, ConversationMuteRequest> {
        @Override
        public void receivedMessage(ConversationMuteRequest request, long connectionId) {
            super.receivedMessage(request, connectionId);
            ServerConversation conversation = storage.getConversation(request.getConversationId());
            if (conversation != null) {
                // A missing mute flag counts as false, so the conversation is unmuted for this
                // user. Membership is not checked here, and an unknown conversation still gets an
                // Ack.
                conversation.setMuted(storage.getUser(connectionId).getUserId(), Boolean.TRUE.equals(request.getMute()));
            }
            router.sendMessage(new Ack(request.getMsgKey()), connectionId);
        }
    }

    /**
     * Clears the conversation's chats so far for the user that asks only.
     */
    private class ConversationClearHandler extends DefaultVapMessageHandler<NullMessage, ConversationClearRequest> {
        @Override
        public void receivedMessage(ConversationClearRequest request, long connectionId) {
            super.receivedMessage(request, connectionId);
            ServerConversation conversation = storage.getConversation(request.getConversationId());
            if (conversation != null) {
                // Only the caller's view is cleared; other members keep their chats.
                conversation.clear(storage.getUser(connectionId).getUserId());
            }
            router.sendMessage(new Ack(request.getMsgKey()), connectionId);
        }
    }

    /**
     * The reader gets an Ack, and the chat's sender, when connected, a "read" status for it.
     */
    public synchronized void receivedReadReceipt(ReadReceipt message, long connectionId) {
        ServerConversation conversation = storage.getConversation(message.getConversationId());
        // The chat is found by both its order and its msgKey, and only when the reader is a
        // member; otherwise chat stays null.
        ChatMessage chat = conversation != null && conversation.getUserIds().contains(storage.getUser(connectionId).getUserId())
                ? conversation.getChat(message.getOrder(), message.getMsgKey()) : null;
        // The Ack goes out before the chat is checked, so a receipt for an unknown chat is
        // acknowledged too.
        router.sendMessage(new Ack(message.getMsgKey()), connectionId);
        if (chat != null) {
            // The reader's last read position becomes this chat's order.
            conversation.setLastReadOrder(storage.getUser(connectionId).getUserId(), chat.getOrder());
            ServerDirectoryNode sendingUser = storage.getUser(chat.getFromId());
            // The sender is looked up by the chat's fromId, which receivedChat set from storage
            // when the chat arrived.
            if (sendingUser != null && sendingUser.getConnectionId() != null) {
                router.sendMessage(generateChatStatus(chat, ChatStatus.READ_STATUS), sendingUser.getConnectionId());
            }
        } else {
            log.warning("Read receipt for unknown chat " + message.getOrder() + " in conversation " + message.getConversationId());
        }
    }

    /**
     * The user's conversations (those asked for, when any are named), latest first, each with
     * its chats that the user has not cleared.
     */
    public synchronized void receivedChatHistoryRequest(ChatHistoryRequest request, long connectionId) {
        // The caller must be stored, since its user id is read without a check.
        String userId = storage.getUser(connectionId).getUserId();
        List<ServerConversation> conversations = new ArrayList<>();
        for (ServerConversation conversation : storage.getConversations()) {
            // Null or empty conversation ids mean every conversation the user belongs to.
            if (conversation.getUserIds().contains(userId) && (CollectionUtil.isNullOrEmpty(request.getConversationIds())
                    || request.getConversationIds().contains(conversation.getConversationId()))) {
                conversations.add(conversation);
            }
        }
        // Sorted by the latest chat first, so each listed conversation must have a last chat with
        // a sent time.
        conversations.sort((a, b) -> b.getLastChat().getSentTime().compareTo(a.getLastChat().getSentTime()));
        // Example: with five matching conversations and max 2, the two with the latest chats
        // remain. A max at or above the count keeps all of them.
        if (request.getMaxConversations() != null && request.getMaxConversations() < conversations.size()) {
            conversations = conversations.subList(0, request.getMaxConversations());
        }
        List<Conversation> history = new ArrayList<>();
        for (ServerConversation conversation : conversations) {
            // Paging within a conversation is left to toConversation. It gets the caller's id, the
            // chat limit, the msgKey to start before and the Gson instance.
            history.add(conversation.toConversation(userId, request.getMaxChatsPerConversation(), request.getStartBeforeMsgKey(), gson));
        }
        ChatHistoryResponse response = new ChatHistoryResponse(request.getMsgKey(), history);
        router.sendMessage(response, connectionId);
    }

    /**
     * Keeps a chat in its conversation and forwards it to each other member on that member's own
     * connection. The sender gets a "sent" status and, once a member has it, a "delivered" one.
     * Every rejection goes back to the sender's connection as error 10504, keyed by the chat's
     * msgKey.
     */
    public synchronized void receivedChat(ChatMessage chatMessage, long connectionId) {
        log.info("Received chat:\n" + chatMessage);
        // A connection with no stored user gives null here, which the last branch answers with an
        // error.
        User sendingUser = storage.getUser(connectionId);
        // a missing user is a sign that the user was not registered
        if (sendingUser != null) {
            // A stored sender that is not text capable is refused in the else branch, whose log
            // line calls it offline.
            if (sendingUser.isTextVapCapable()) {
                // Recipients are handled one at a time and each unknown one sends its own error. For
                // example, a chat to three users, one of them unknown, reaches two users, and the
                // sender gets one error. An offline member finds the chat in the chat history.
                chatMessage.setFromId(sendingUser.getUserId());
                // The id and display name from storage replace whatever the client put in the chat
                // before it is stored or forwarded.
                chatMessage.setFrom(sendingUser.getDisplayName());
                // Unknown recipients get their errors now, before the conversation is chosen;
                // getConversation leaves them out of any new conversation.
                for (String userId : CollectionUtil.safeList(chatMessage.getToIds())) {
                    if (storage.getUser(userId) == null) {
                        log.warning("Receiving user ID, " + userId + " is invalid");
                        router.sendMessage(generateChatError(chatMessage.getMsgKey(), ServerErrorCodes.ERROR_10504_OPERATION_FAILURE), connectionId);
                    }
                }
                // The conversation is either the one the chat names, an existing one with the same
                // members, or a new one.
                ServerConversation conversation = getConversation(chatMessage, sendingUser.getUserId());
                // A named conversation the sender is not in falls through to the error branch
                // below.
                if (conversation != null && conversation.getUserIds().contains(sendingUser.getUserId())) {
                    // The chat is stored before any status is built. Its statuses take the
                    // conversation id and order from the chat as it stands after addChat.
                    conversation.addChat(chatMessage);
                    router.sendMessage(generateChatStatus(chatMessage, ChatStatus.SENT_STATUS), connectionId);
                    boolean delivered = false;
                    for (String userId : conversation.getOtherUserIds(sendingUser.getUserId())) {
                        ServerDirectoryNode receivingUser = storage.getUser(userId);
                        // Every member of the conversation is expected to have a stored user,
                        // since its connection id is read without a check.
                        Long receivingUserConnectionId = receivingUser.getConnectionId();
                        if (receivingUserConnectionId != null) {
                            // grab the user to which to send the chat message
                            // the chat is forwarded with the sender's id and name and the members
                            // filled in (from protocol 3.6.0 on they include the receiving one)
                            chatMessage.setWithUserIds(conversation.getUserIds());
                            router.sendMessage(chatMessage, receivingUserConnectionId);
                            delivered = true;
                            log.info("Forwarded chat to user at connection ID " + receivingUserConnectionId + ":\n"
                                    + receivingUser);
                        } else {
                            log.info("Chat to offline user " + receivingUser.getUsername() + " is kept for the chat history");
                        }
                    }
                    // At most one "delivered" status is sent per chat, and only when at least one
                    // member was connected. When every other member is offline, the sender sees
                    // only "sent".
                    if (delivered) {
                        router.sendMessage(generateChatStatus(chatMessage, ChatStatus.DELIVERED_STATUS), connectionId);
                    }
                } else if (conversation != null || CollectionUtil.isNullOrEmpty(chatMessage.getToIds())) {
                    // Reached for a named conversation the sender is not in, or for a chat with no
                    // recipients that names no known conversation. A chat whose recipients are all
                    // unknown skips this branch, since its per-recipient errors already went out.
                    // So a chat to one unknown user gets exactly one error.
                    log.warning("Chat names neither a conversation of the sender nor a recipient");
                    router.sendMessage(generateChatError(chatMessage.getMsgKey(), ServerErrorCodes.ERROR_10504_OPERATION_FAILURE), connectionId);
                }
            } else {
                log.warning("Sending user, " + sendingUser.getUsername() + " is offline");
                router.sendMessage(generateChatError(chatMessage.getMsgKey(), ServerErrorCodes.ERROR_10504_OPERATION_FAILURE), connectionId);
            }
        } else {
            // The chat's own fromId is logged, since no stored user was found for the connection.
            log.warning("Sending user ID, " + chatMessage.getFromId() + " is invalid");
            router.sendMessage(generateChatError(chatMessage.getMsgKey(), ServerErrorCodes.ERROR_10504_OPERATION_FAILURE), connectionId);
        }
    }

    /**
     * The conversation the chat names, else the one whose members are the sender and the known
     * recipients, else a new one; null when the chat names no known recipient.
     */
    private ServerConversation getConversation(ChatMessage chatMessage, String senderId) {
        // A named conversation is returned even when the sender is not a member; receivedChat
        // checks membership.
        ServerConversation conversation = storage.getConversation(chatMessage.getConversationId());
        if (conversation != null) {
            return conversation;
        }
        List<String> userIds = new ArrayList<>();
        userIds.add(senderId);
        for (String userId : CollectionUtil.safeList(chatMessage.getToIds())) {
            // Repeated ids and the sender's own id are skipped. A chat listing the sender and B
            // twice gives members [sender, B].
            if (storage.getUser(userId) != null && !userIds.contains(userId)) {
                userIds.add(userId);
            }
        }
        // Only the sender remains when no recipient is known.
        if (userIds.size() == 1) {
            return null;
        }
        for (ServerConversation existing : storage.getConversations()) {
            // Members are compared as sets, so order does not matter: [A, B] matches a
            // conversation stored as [B, A].
            if (new HashSet<>(existing.getUserIds()).equals(new HashSet<>(userIds))) {
                return existing;
            }
        }
        // The new id is the stored count plus one as a string, so with three conversations stored
        // it is "4". The subject and broadcast flag come from the chat that starts the
        // conversation.
        conversation = new ServerConversation(String.valueOf(storage.getConversations().size() + 1), userIds,
                chatMessage.getSubject(), chatMessage.isBroadcast());
        storage.store(conversation);
        return conversation;
    }

    /**
     * Every status of a chat carries the chat's msgKey, conversation and order.
     */
    private ChatStatus generateChatStatus(ChatMessage chat, String status) {
        // Statuses are borrowed from a pool and stamped with the current time.
        ChatStatus chatStatus = VapMessagePool.borrowChatStatus();
        chatStatus.reset(chat.getMsgKey(), new Date(), chat.getConversationId(), status, chat.getOrder());
        return chatStatus;
    }

    private ErrorMessage generateChatError(String msgKey, int errorCode) {
        ErrorMessage errorMessage = VapMessage.borrowError();
        // "chat_msg" names the message type the error refers to.
        errorMessage.reset(msgKey, "chat_msg", errorCode);
        return errorMessage;
    }
}
