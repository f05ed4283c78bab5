/*
 * Runs a scripted chat account on its own thread. The thread creates a SytetixClient, attaches its
 * login and chat listeners, waits for protocol negotiation, and then logs in with the given
 * directory user's credentials. Each incoming chat goes to formulateReply. The exact text
 * "disconnect" makes the server force the sender off, and "!" makes the server send the sender an
 * alarm with yes/no/cancel choices; in both cases nothing is sent back. Any other text gets a
 * reply quoting the sender's name and text, sent back through the client's ChatManager.
 */
package com.sytetix.protocol.client;

import com.sytetix.protocol.server.ServerDirectoryNode;
import com.sytetix.protocol.server.SytetixServer;
import com.sytetix.protocol.util.ExceptionUtil;
import com.sytetix.protocol.vap.VapMessageListener;
import com.sytetix.protocol.vap.datamodel.AppInfo;
import com.sytetix.protocol.vap.datamodel.DeviceInfo;
import com.sytetix.protocol.vap.datamodel.WctpChoiceType;
import com.sytetix.protocol.vap.message.ChatMessage;
import com.sytetix.protocol.vap.message.ErrorMessage;
import com.sytetix.protocol.vap.message.LoginRequest;
import com.sytetix.protocol.vap.message.LoginResponse;
import com.sytetix.protocol.vap.message.NullMessage;
import com.sytetix.protocol.vap.message.VapMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class ChatBot extends Thread
{

    public static final String CHATBOT_USERNAME      = "chat_bot";
    /**
     * Matched with String.equals, so it is case-sensitive and untrimmed: "Disconnect" or
     * "disconnect " get the ordinary reply instead.
     */
    public static final String DISCONNECT_COMMAND    = "disconnect";
    public static final String ALARM_COMMAND         = "!";
    private static Logger      log                   = Logger.getLogger(ChatBot.class.getName());
    /**
     * Assigned only inside run(). The chat listener uses it to reply, and it is set before that
     * listener is registered.
     */
    private SytetixClient       sytetixClient;
    private ServerDirectoryNode user;
    private SytetixServer       sytetixServer;

    /**
     * Starts its own thread, so callers must not call start() again; a second start on the same
     * Thread throws IllegalThreadStateException. Both fields are set before the start, so run()
     * sees them.
     */
    public ChatBot(ServerDirectoryNode user, SytetixServer sytetixServer)
    {
        this.user = user;
        this.sytetixServer = sytetixServer;
        this.setName(getClass().getSimpleName());
        super.start();
    }

    @Override
    public void run()
    {
        try
        {
            // Listeners are attached before the login is sent, so they are already in place when
            // the LoginResponse or the first chats arrive.
            sytetixClient = new SytetixClient(true);

            sytetixClient.getSessionManager().registerLoginListener(new LoginListener());
            sytetixClient.getChatManager().registerChatReceiveListener(new ChatListener());
            // Polls every 50 ms with no time limit. Login is sent only once the protocol
            // negotiation has completed.
            while (!sytetixClient.getSessionManager().isProtocolNegotiationComplete())
            {
                Thread.sleep(50);
            }

            // The client identity comes entirely from static Configuration values; only the
            // username and password come from the directory user.
            AppInfo appInfo = new AppInfo(Configuration.appName, Configuration.appVersion, Configuration.libVersion);
            DeviceInfo deviceInfo = new DeviceInfo(Configuration.deviceId, Configuration.deviceType);

            LoginRequest loginRequest = new LoginRequest(user.getUsername(), user.getPassword(), Configuration.domain,
                    Configuration.clientType, deviceInfo, appInfo);
            sytetixClient.getSessionManager().login(loginRequest);
        }
        catch (Exception e)
        {
            // Any failure here, including an interrupt during the wait, ends the thread after a
            // severe log; login is not retried.
            log.severe(ExceptionUtil.toString(e));
        }
    }

    private class ChatListener implements VapMessageListener<NullMessage, ChatMessage>
    {
        @Override
        public void receivedVapMessage(ChatMessage incomingChat)
        {
            incomingChat(incomingChat);
        }

        @Override
        public void couldNotDeliverVapMessage(NullMessage message)
        {
            // These callbacks throw rather than recover, so the exception reaches whatever code
            // invokes the listener.
            throw new RuntimeException("Could not deliver message: " + message);
        }

        @Override
        public void receivedVapError(ErrorMessage errorMessage, NullMessage sentChatMessage)
        {
            throw new RuntimeException("Error \n" + errorMessage + "\nfor message \n" + sentChatMessage);
        }

        @Override
        public void sentVapMessage(NullMessage message)
        {

        }
    }

    private class LoginListener implements VapMessageListener<LoginRequest, LoginResponse>
    {

        @Override
        public void receivedVapMessage(LoginResponse message)
        {
            // A successful login is only logged; the chat listener was registered earlier and is
            // already active.
            log.info("Logged in successfully");
        }

        @Override
        public void couldNotDeliverVapMessage(LoginRequest message)
        {
            throw new RuntimeException("Undelivered message: " + message);
        }

        @Override
        public void receivedVapError(ErrorMessage errorMessage, LoginRequest loginRequest)
        {
            throw new RuntimeException("Error \n" + errorMessage + "\nfor message \n" + loginRequest);
        }

        @Override
        public void sentVapMessage(LoginRequest message)
        {

        }

    }

    /**
     * A null reply means a command was handled, so no chat is sent back.
     */
    private void incomingChat(ChatMessage message)
    {
        ChatMessage chatReply = getChatReply(message);
        if (chatReply != null)
        {
            // Only the text and recipients of the built reply are used; sendChat(String, List)
            // wraps them in a new chat of type "normal".
            sytetixClient.getChatManager().sendChat(chatReply.getText(), chatReply.getToIds());
        }
    }

    private ChatMessage getChatReply(ChatMessage message)
    {
        String reply = formulateReply(message.getFromId(), message.getFrom(), message.getText());
        // Addresses the reply to the sender's id. For example, text "hello" from sender "user1"
        // gives "user1! What do you mean, hello?!".
        return reply == null ? null : VapMessage.borrowClientChat(message.getFromId(), reply);
    }

    private String formulateReply(String fromId, String from, String message)
    {
        if (message.equals(DISCONNECT_COMMAND))
        {
            // Asks the server's login server to disconnect the sender, passing the sender's id and
            // a fixed code.
            sytetixServer.getLoginServer().forceDisconnect(fromId, 10401);
        }
        else if (message.equals(ALARM_COMMAND))
        {
            List<WctpChoiceType> alarmOptions = new ArrayList<>();
            alarmOptions.add(new WctpChoiceType("yes", "yes"));
            alarmOptions.add(new WctpChoiceType("no", "no"));
            alarmOptions.add(new WctpChoiceType("cancel", "cancel"));
            // The alarm goes from the bot's own user id to the sender, and each choice uses the
            // same string for both arguments.
            sytetixServer.getAlarmServer().sendAlarm(user.getUserId(), fromId, "alarm", alarmOptions);
        }
        else
        {
            return from + "! What do you mean, " + message + "?!";
        }
        // Both command branches reach here, so commands never produce a chat reply.
        return null;
    }

}
