package com.sytetix.protocol.client;

import com.sytetix.protocol.vap.AckResponseMessageHandler;
import com.sytetix.protocol.vap.DefaultIncomingVapMessageHandler;
import com.sytetix.protocol.vap.DefaultVapMessageHandler;
import com.sytetix.protocol.vap.VapClientRouter;
import com.sytetix.protocol.vap.VapMessageListener;
import com.sytetix.protocol.vap.datamodel.Attachment;
import com.sytetix.protocol.vap.message.Ack;
import com.sytetix.protocol.vap.message.ChatHistoryRequest;
import com.sytetix.protocol.vap.message.ChatHistoryResponse;
import com.sytetix.protocol.vap.message.ChatMessage;
import com.sytetix.protocol.vap.message.ChatStatus;
import com.sytetix.protocol.vap.message.ConversationClearRequest;
import com.sytetix.protocol.vap.message.ConversationInfoRequest;
import com.sytetix.protocol.vap.message.ConversationInfoResponse;
import com.sytetix.protocol.vap.message.ConversationMuteRequest;
import com.sytetix.protocol.vap.message.NullMessage;
import com.sytetix.protocol.vap.message.ReadReceipt;
import com.sytetix.protocol.vap.message.UserActivityUpdate;
import com.sytetix.protocol.vap.message.VapMessage;
import com.sytetix.protocol.vap.message.VapMessagePool;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * ChatManager is the central interaction point for a variety of message types
 * related to instant messaging. It defines handlers that will handle the
 * communication with the server for specific message types. Associated with the
 * ChatManager, is a set of listeners. The clients implement these listeners and
 * register them with the ChatManager for a certain type of message.
 * 
 * For example, a client can implement a VapMessageListener for chat history
 * and register it with the ChatManager. Through that listener, the
 * ChatManager will return to the client, instances of VapMessages received from
 * the server.
 * 
 */
public class ChatManager
{
    private static Logger log = Logger.getLogger(ChatManager.class.getName());

    private SessionManager sessionManager;
    private VapClientRouter messageRouter;

    // Message handlers internal to the ChatManager that use generic interfaces to
    // work with specific message types.
    private SendingChatHandler sendingHandler;
    private ReceivingChatHandler receivingHandler;
    private SendingUserActivityHandler sendingUserActivityHandler;
    private ReceivingUserActivityHandler receivingUserActivityHandler;
    private ChatHistoryHandler chatHistoryHandler;
    private ConversationInfoHandler conversationInfoHandler;
    private ConversationClearHandler conversationClearHandler;
    private ConversationMuteHandler conversationMuteHandler;
    private SendingReadReceiptHandler sendingReadReceiptHandler;
    private ChatStatusUpdateHandler chatStatusUpdateHandler;

    /**
     * Each handler is registered with the router once, here. The register methods add listeners to
     * these same instances, so the fields must not be replaced.
     */
    ChatManager(SessionManager sessionManager, VapClientRouter messageRouter)
    {
        this.sessionManager = sessionManager;
        this.messageRouter = messageRouter;
        this.sendingHandler = new SendingChatHandler();
        this.receivingHandler = new ReceivingChatHandler();
        this.sendingUserActivityHandler = new SendingUserActivityHandler();
        this.receivingUserActivityHandler = new ReceivingUserActivityHandler();
        this.chatHistoryHandler = new ChatHistoryHandler();
        this.conversationInfoHandler = new ConversationInfoHandler();
        this.conversationClearHandler = new ConversationClearHandler();
        this.conversationMuteHandler = new ConversationMuteHandler();
        this.sendingReadReceiptHandler = new SendingReadReceiptHandler();
        this.chatStatusUpdateHandler = new ChatStatusUpdateHandler();
        messageRouter.registerHandler(this.sendingHandler);
        messageRouter.registerHandler(this.receivingHandler);
        messageRouter.registerHandler(this.sendingUserActivityHandler);
        messageRouter.registerHandler(this.receivingUserActivityHandler);
        messageRouter.registerHandler(this.chatHistoryHandler);
        messageRouter.registerHandler(this.conversationInfoHandler);
        messageRouter.registerHandler(this.conversationClearHandler);
        messageRouter.registerHandler(this.conversationMuteHandler);
        messageRouter.registerHandler(this.sendingReadReceiptHandler);
        messageRouter.registerHandler(this.chatStatusUpdateHandler);
    }

    /**
     * Send a chat to the server. The ChatMessage contains all of the
     * destination and conversation information required to deliver the
     * ChatMessage.
     * 
     * @param cm
     *            the pre-populated ChatMessage
     */
    public void sendChat(ChatMessage cm)
    {
        // Every send and request method below follows this rule: when not logged in, nothing is
        // queued and a warning is logged. The caller gets no other signal.
        if (sessionManager.isLoggedIn())
        {
            this.messageRouter.queueMessage(cm);
        }
        else
        {
            log.warning("Got a ChatMessage to send while not logged in");
        }
    }

    /**
     * Send a simple text chat to the given '@userId as a direct message with no
     * pre-existing conversationId
     * 
     * @param text
     *            the text to send
     * @param userId
     *            the @userId to send to
     */
    public void sendChat(String text, String userId)
    {
        // A single id becomes a one-element recipient list. The null conversation id marks a new
        // direct message, sent as type "normal" with the flag false.
        List<String> userIds = new ArrayList<>();
        userIds.add(userId);
        sendChat(VapMessage.borrowClientChat(userIds, null, text, "normal", false));
    }

    public void sendChat(String text, List<String> userIds)
    {
        // Same as the single-id overload, but for several recipients. No conversation id is given.
        sendChat(VapMessage.borrowClientChat(userIds, null, text, "normal", false));
    }

    /**
     * Send a simple text chat to the given conversationId
     * 
     * @param conversationId
     *            the conversation to send the text to
     * @param text
     *            the text to send
     */
    public void sendChat(String conversationId, String type, String text)
    {
        // The argument order is conversation id, type, text. The type is passed through here,
        // whereas the overloads above fix it to "normal".
        sendChat(VapMessage.borrowClientChat(conversationId, type, text));
    }

    public void sendChat(String conversationId, String text, List<String> userIds, String type, Boolean flag)
    {
        // borrowClientChat takes the recipient list before the conversation id, the reverse of
        // this method's order.
        sendChat(VapMessage.borrowClientChat(userIds, conversationId, text, type, flag));
    }

    public void sendChat(String text, List<String> userIds, List<Attachment> attachments, String type)
    {
        // The attachments travel with the text. The conversation id is null and the flag is false,
        // as in the other new-conversation overloads.
        sendChat(VapMessage.borrowClientChat(userIds, null, text, attachments, type, false));
    }

    /**
     * Send a typing {@link UserActivityUpdate} for the given chatroomId, only
     * when the session is logged in
     * 
     * @param chatroomId
     * @param type
     */
    public void sendTypingUserActivity(String chatroomId, String type)
    {
        // The login check is made here as well as in sendUserActivity, so no pooled update is
        // borrowed and the session's user id is not read while logged out.
        if (this.sessionManager.isLoggedIn())
        {
            UserActivityUpdate userActivityUpdate = VapMessagePool.borrowUserActivityUpdate();
            // The borrowed instance is filled here, with the session user as sender and the
            // activity "typing".
            userActivityUpdate.reset(sessionManager.getUserId(), chatroomId, type, "typing");
            sendUserActivity(userActivityUpdate);
        }
        else
        {
            log.warning("Was asked to send a UserActivityUpdate while not logged in");
        }
    }

    public void sendUserActivity(UserActivityUpdate userActivityUpdate)
    {
        // Accepts any prepared update. Typing updates come through sendTypingUserActivity.
        if (this.sessionManager.isLoggedIn())
        {
            this.messageRouter.queueMessage(userActivityUpdate);
        }
        else
        {
            log.warning("Got a UserActivityUpdate to send while not logged in");
        }
    }

    /**
     * Send a read receipt to the server.
     * 
     * @param readReceipt
     */
    public void sendReadReceipt(ReadReceipt readReceipt)
    {
        if (sessionManager.isLoggedIn())
        {
            this.messageRouter.queueMessage(readReceipt);
        }
        else
        {
            log.warning("Got a ReadReceipt to send while not logged in");
        }
    }

    /**
     * Send a request for chat history to the server.
     * 
     * @param request
     */
    public void requestChatHistory(ChatHistoryRequest request)
    {
        if (sessionManager.isLoggedIn())
        {
            this.messageRouter.queueMessage(request);
        }
        else
        {
            log.warning("Got a ChatHistoryRequest while not logged in");
        }
    }

    /**
     * Send a request for conversation information to the server.
     * 
     * @param request
     */
    public void requestConversationInfo(ConversationInfoRequest request)
    {
        if (sessionManager.isLoggedIn())
        {
            this.messageRouter.queueMessage(request);
        }
        else
        {
            log.warning("Got a ConversationInfoRequest while not logged in");
        }
    }

    /**
     * Send a request to mute a conversation
     * 
     * @param request
     */
    public void requestConversationMute(ConversationMuteRequest request)
    {
        if (sessionManager.isLoggedIn())
        {
            this.messageRouter.queueMessage(request);
        }
        else
        {
            log.warning("Got a ConversationMuteRequest while not logged in");
        }
    }

    /**
     * Send a request to clear a conversation on the server
     * 
     * @param request
     */
    public void clearConversation(ConversationClearRequest request)
    {
        if (sessionManager.isLoggedIn())
        {
            this.messageRouter.queueMessage(request);
        }
        else
        {
            log.warning("Got a ConversationClearRequest while not logged in");
        }
    }

    /**
     * Client calls this method to register a listener for incoming
     * {@link ChatMessage}s.
     * 
     * @param chatReceiveListener
     */
    public void registerChatReceiveListener(VapMessageListener<NullMessage, ChatMessage> chatReceiveListener)
    {
        // Incoming chats answer nothing this client sent, so listeners see NullMessage on the sent
        // side.
        this.receivingHandler.registerListener(chatReceiveListener);
    }

    /**
     * Client calls this method to register a listener for {@link ChatStatus}
     * updates
     * 
     * @param statusUpdateListener
     */
    public void registerChatStatusUpdateListener(VapMessageListener<NullMessage, ChatStatus> statusUpdateListener)
    {
        // Receives ChatStatus messages that arrive unprompted. Statuses that answer a chat this
        // client sent go to registerChatStatusListener instead.
        this.chatStatusUpdateHandler.registerListener(statusUpdateListener);
    }

    /**
     * Client calls this method to register a listener for ChatStatus messages
     * answering sent {@link ChatMessage}s
     * 
     * @param chatStatusListener
     */
    public void registerChatStatusListener(VapMessageListener<ChatMessage, ChatStatus> chatStatusListener)
    {
        // Receives the ChatStatus answering each sent chat. On delivery failure or error, the
        // listener gets the original ChatMessage back.
        this.sendingHandler.registerListener(chatStatusListener);
    }

    /**
     * Client calls this method to register a listener for remote
     * {@link UserActivityUpdate}s
     * 
     * @param userActivityListener
     */
    public void registerReceivingUserActivityUpdateListener(VapMessageListener<NullMessage, UserActivityUpdate> userActivityListener)
    {
        this.receivingUserActivityHandler.registerListener(userActivityListener);
    }

    /**
     * Client calls this method to register a listener for sending
     * {@link UserActivityUpdate}s to the server
     * 
     * @param sendUserActivityListener
     */
    public void registerSendingUserActivityUpdateListener(VapMessageListener<UserActivityUpdate, NullMessage> sendUserActivityListener)
    {
        // The reply type is NullMessage, so this listener hears about sent updates and failures
        // but has no reply message to receive.
        this.sendingUserActivityHandler.registerListener(sendUserActivityListener);
    }

    /**
     * Client calls this method to register a listener for
     * {@link ChatHistoryResponse}s
     * 
     * @param historyListener
     */
    public void registerChatHistoryListener(VapMessageListener<ChatHistoryRequest, ChatHistoryResponse> historyListener)
    {
        this.chatHistoryHandler.registerListener(historyListener);
    }

    /**
     * Client calls this method to register a listener for
     * {@link ConversationInfoResponse}s
     * 
     * @param infoListener
     */
    public void registerConversationInfoListener(VapMessageListener<ConversationInfoRequest, ConversationInfoResponse> infoListener)
    {
        this.conversationInfoHandler.registerListener(infoListener);
    }

    /**
     * Client calls this method to register a listener for
     * {@link ConversationMuteRequest}s
     * 
     * @param muteListener
     */
    public void registerConversationMuteListener(VapMessageListener<ConversationMuteRequest, Ack> muteListener)
    {
        // On success the listener receives the Ack for a mute request. On failure or error it gets
        // the request itself back.
        this.conversationMuteHandler.registerListener(muteListener);
    }

    /**
     * Client calls this method to register a listener for sent
     * {@link ReadReceipt}s
     * 
     * @param readReceiptListener
     */
    public void registerSendingReadReceiptListener(VapMessageListener<ReadReceipt, Ack> readReceiptListener)
    {
        this.sendingReadReceiptHandler.registerListener(readReceiptListener);
    }

    /**
     * Binds the generic handler to a ChatMessage going out and a ChatStatus coming back.
     */
    private class SendingChatHandler extends DefaultVapMessageHandler<ChatMessage, ChatStatus>
    {

    }

    private class ReceivingChatHandler extends DefaultIncomingVapMessageHandler<ChatMessage>
    {

    }

    /**
     * ChatStatus also reaches SendingChatHandler. This handler takes the statuses that answer no
     * sent chat.
     */
    private class ChatStatusUpdateHandler extends DefaultIncomingVapMessageHandler<ChatStatus>
    {

    }

    private class ChatHistoryHandler extends DefaultVapMessageHandler<ChatHistoryRequest, ChatHistoryResponse>
    {

    }

    private class ConversationInfoHandler extends DefaultVapMessageHandler<ConversationInfoRequest, ConversationInfoResponse>
    {

    }

    private class ConversationMuteHandler extends AckResponseMessageHandler<ConversationMuteRequest>
    {

    }

    /**
     * No reply type: user activity updates are sent without an expected answer.
     */
    private class SendingUserActivityHandler extends DefaultVapMessageHandler<UserActivityUpdate, NullMessage>
    {

    }

    private class ReceivingUserActivityHandler extends DefaultIncomingVapMessageHandler<UserActivityUpdate>
    {

    }

    private class SendingReadReceiptHandler extends AckResponseMessageHandler<ReadReceipt>
    {

    }

    private class ConversationClearHandler extends AckResponseMessageHandler<ConversationClearRequest>
    {

    }

}
