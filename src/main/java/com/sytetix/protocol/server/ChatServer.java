package com.sytetix.protocol.server;

import com.sytetix.protocol.client.ChatBot;
import com.sytetix.protocol.vap.DefaultVapMessageHandler;
import com.sytetix.protocol.vap.VapMessageHandler;
import com.sytetix.protocol.vap.VapServerRouter;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.message.ChatHistoryRequest;
import com.sytetix.protocol.vap.message.ChatHistoryResponse;
import com.sytetix.protocol.vap.message.ChatMessage;
import com.sytetix.protocol.vap.message.ErrorMessage;
import com.sytetix.protocol.vap.message.ReadReceipt;
import com.sytetix.protocol.vap.message.VapMessage;

import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * A fake server to reply to a fake client.
 */
public class ChatServer {

    private static Logger log = Logger.getLogger(ChatServer.class.getName());

    private SytetixServerStorage storage;
    private VapServerRouter router;
    private ChatBot chatBot;

    public ChatServer(VapServerRouter router, SytetixServerStorage storage) {
        this.storage = storage;
        this.router = router;
        // it is not a typo to send ReadReceipts
        router.registerHandler(new SendingChatHandler());
        // Handles incoming ChatMessages and the ReadReceipts sent back for them.
        router.registerHandler(new ReceivingChatHandler());
        router.registerHandler(new ChatHistoryHandler());
    }

    public void setChatBot(ChatBot chatBot) {
        this.chatBot = chatBot;
    }

    private class ChatHistoryHandler extends DefaultVapMessageHandler<ChatHistoryResponse, ChatHistoryRequest> {
        @Override
        public void receivedMessage(ChatHistoryRequest request, long connectionId) {
            // The empty history response is sent before default handling runs, the reverse of the
            // order used by the alarm and directory handlers.
            receivedChatHistoryRequest(request, connectionId);
            super.receivedMessage(request, connectionId);
        }
    }

    /**
     * Covers chats this server sends: ChatMessage is the outgoing type and ReadReceipt is the
     * incoming one.
     */
    private class SendingChatHandler extends VapMessageHandler<ChatMessage, ReadReceipt> {
        @Override
        public void sentMessage(ChatMessage message, long connectionId) {
            log.fine("Sent text:\n" + message);
        }

        @Override
        public void receivedMessage(ReadReceipt message, long connectionId) {
            receivedReadReceipt(message);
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
            // The original chat is passed along with the error so listeners can match the two.
            log.warning("Received error message:\n" + message);
            notifyListenersOfError(message, originalChat);
        }
    }

    /**
     * Covers chats this server receives: ReadReceipt is the outgoing type and ChatMessage is the
     * incoming one.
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

    public void receivedReadReceipt(ReadReceipt message) {
        // do nothing
    }

    public void receivedChatHistoryRequest(ChatHistoryRequest request, long connectionId) {
        // no chat history is kept, so the response is always empty
        ChatHistoryResponse response = new ChatHistoryResponse(request.getMsgKey(), new ArrayList<>());
        router.sendMessage(response, connectionId);
    }

    /**
     * Forwards a chat to each listed recipient on that recipient's own connection. Every rejection
     * goes back to the sender's connection as error 10504, keyed by the chat's msgKey.
     */
    public void receivedChat(ChatMessage chatMessage, long connectionId) {
        log.info("Received chat:\n" + chatMessage);
        User sendingUser = storage.getUser(connectionId);
        // a missing user is a sign that the user was not registered
        if (sendingUser != null) {
            if (sendingUser.isTextVapCapable()) {
                // Recipients are handled one at a time and each failure sends its own error. For
                // example, a chat to three users, one of them offline, reaches two users, and the
                // sender gets one error.
                chatMessage.setFromId(sendingUser.getUserId());
                chatMessage.setFrom(sendingUser.getDisplayName());
                for (String userId : chatMessage.getToIds()) {
                    ServerDirectoryNode receivingUser = storage.getUser(userId);
                    if (receivingUser != null) {
                        Long receivingUserConnectionId = receivingUser.getConnectionId();
                        if (receivingUserConnectionId != null) {
                            // grab the user to which to send the chat message
                            // the chat is forwarded with the sender's id and name filled in
                            router.sendMessage(chatMessage, receivingUserConnectionId);
                            log.info("Forwarded chat to user at connection ID " + receivingUserConnectionId + ":\n"
                                    + receivingUser);
                        } else {
                            log.warning("Sending chats to offline users is currently unsupported. Chat to "
                                    + receivingUser.getUsername() + " will not be delivered");
                            router.sendMessage(generateChatError(chatMessage.getMsgKey(), 10504), connectionId);
                        }
                    } else {
                        log.warning("Receiving user ID, " + userId + " is invalid");
                        router.sendMessage(generateChatError(chatMessage.getMsgKey(), 10504), connectionId);
                    }
                }
            } else {
                log.warning("Sending user, " + sendingUser.getUsername() + " is offline");
                router.sendMessage(generateChatError(chatMessage.getMsgKey(), 10504), connectionId);
            }
        } else {
            log.warning("Sending user ID, " + chatMessage.getFromId() + " is invalid");
            router.sendMessage(generateChatError(chatMessage.getMsgKey(), 10504), connectionId);
        }
    }

    /**
     * A new error is borrowed for each send and reset with the chat's key, type "chat_msg" and the
     * given code.
     */
    private ErrorMessage generateChatError(String msgKey, int errorCode) {
        ErrorMessage errorMessage = VapMessage.borrowError();
        errorMessage.reset(msgKey, "chat_msg", errorCode);
        return errorMessage;
    }
}
