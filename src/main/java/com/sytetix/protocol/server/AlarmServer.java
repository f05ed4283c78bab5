package com.sytetix.protocol.server;

import com.sytetix.protocol.util.RandomUtil;
import com.sytetix.protocol.vap.DefaultIncomingVapMessageHandler;
import com.sytetix.protocol.vap.DefaultVapMessageHandler;
import com.sytetix.protocol.vap.VapServerRouter;
import com.sytetix.protocol.vap.datamodel.WctpChoiceType;
import com.sytetix.protocol.vap.message.WctpHistoryRequest;
import com.sytetix.protocol.vap.message.WctpHistoryResponse;
import com.sytetix.protocol.vap.message.WctpReply;
import com.sytetix.protocol.vap.message.WctpRequest;
import com.sytetix.protocol.vap.message.WctpStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Serves WCTP alarms. The constructor registers handlers for status, reply and history messages on
 * the router.
 */
public class AlarmServer {

    private static Logger log = Logger.getLogger(AlarmServer.class.getName());

    private SytetixServerStorage storage;
    private VapServerRouter router;

    public AlarmServer(VapServerRouter router, SytetixServerStorage storage) {
        this.storage = storage;
        this.router = router;
        router.registerHandler(new WctpStatusHandler());
        router.registerHandler(new WctpReplyHandler());
        router.registerHandler(new WctpHistoryHandler());
    }

    public void sendAlarm(String sender, String userId, String message, List<WctpChoiceType> choices) {
        // The user must exist in storage, or the next line throws NullPointerException. If
        // getConnectionId returns null, unboxing it into long throws as well.
        ServerDirectoryNode toUser = storage.getUser(userId);
        long connectionId = toUser.getConnectionId();
        router.sendMessage(generateWctpRequest(sender, userId, message, choices), connectionId);
    }

    private class WctpHistoryHandler extends DefaultVapMessageHandler<WctpHistoryResponse, WctpHistoryRequest> {
        @Override
        public void receivedMessage(WctpHistoryRequest request, long connectionId) {
            // Default handling runs before the empty history response is sent.
            super.receivedMessage(request, connectionId);
            receivedHistoryRequest(request, connectionId);
        }
    }

    /**
     * Default behaviour only. It is registered so that WctpRequest and WctpReply have a handler.
     */
    private class WctpReplyHandler extends DefaultVapMessageHandler<WctpRequest, WctpReply> {}

    /**
     * Default behaviour only, registered for incoming WctpStatus messages.
     */
    private class WctpStatusHandler extends DefaultIncomingVapMessageHandler<WctpStatus> {}

    private void receivedHistoryRequest(WctpHistoryRequest request, long connectionId) {
        // no history is kept, so the response is always empty
        WctpHistoryResponse response = new WctpHistoryResponse(request.getMsgKey(), null, null, null, new ArrayList<>());
        router.sendMessage(response, connectionId);
    }

    private WctpRequest generateWctpRequest(String from, String userId, String message, List<WctpChoiceType> choices) {
        // Each alarm gets a fresh random 5-letter key.
        return new WctpRequest(RandomUtil.randomAlphabeticString(5), from, userId, message, choices);
    }
}
