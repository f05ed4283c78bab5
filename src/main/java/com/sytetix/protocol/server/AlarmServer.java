/*
 * Keeps a shared history of WCTP alarms in storage and serves it over the router. sendAlarm
 * records each new request and routes it to the recipient's connection. The handlers registered in
 * the constructor fold incoming statuses and replies into the stored entry with the same message
 * id, answer history requests with a page of the caller's alarms, and delete entries on clear
 * requests. Each handler that changes the history answers with an Ack keyed by the incoming
 * msgKey. The handlers lock the alarm list on itself while they scan or rewrite it.
 */
package com.sytetix.protocol.server;

import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.util.RandomUtil;
import com.sytetix.protocol.vap.DefaultIncomingVapMessageHandler;
import com.sytetix.protocol.vap.DefaultVapMessageHandler;
import com.sytetix.protocol.vap.VapServerRouter;
import com.sytetix.protocol.vap.datamodel.WctpChoiceType;
import com.sytetix.protocol.vap.message.AbstractWctpMessage;
import com.sytetix.protocol.vap.message.Ack;
import com.sytetix.protocol.vap.message.NullMessage;
import com.sytetix.protocol.vap.message.WctpHistoryClearRequest;
import com.sytetix.protocol.vap.message.WctpHistoryItemType;
import com.sytetix.protocol.vap.message.WctpHistoryRequest;
import com.sytetix.protocol.vap.message.WctpHistoryResponse;
import com.sytetix.protocol.vap.message.WctpReply;
import com.sytetix.protocol.vap.message.WctpRequest;
import com.sytetix.protocol.vap.message.WctpStatus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Serves WCTP alarms. The constructor registers handlers for status, reply, history and history
 * clear messages on the router. Every alarm sent is kept with its latest reply and status.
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
        router.registerHandler(new WctpHistoryClearHandler());
    }

    public void sendAlarm(String sender, String userId, String message, List<WctpChoiceType> choices) {
        // The recipient must be stored and connected, since its connection id is unboxed to a
        // long.
        ServerDirectoryNode toUser = storage.getUser(userId);
        long connectionId = toUser.getConnectionId();
        WctpRequest request = generateWctpRequest(sender, userId, message, choices);
        // The entry starts with no reply and no status. It is stored before the request goes out,
        // so a status or reply naming its message id can be matched in updateAlarm.
        storage.getAlarms().add(new WctpHistoryItemType(request, null, null));
        router.sendMessage(request, connectionId);
    }

    private class WctpHistoryHandler extends DefaultVapMessageHandler<WctpHistoryResponse, WctpHistoryRequest> {
        @Override
        public void receivedMessage(WctpHistoryRequest request, long connectionId) {
            super.receivedMessage(request, connectionId);
            receivedHistoryRequest(request, connectionId);
        }
    }

    /**
     * Registered so that WctpRequest and WctpReply have a handler; a reply is kept with its alarm.
     */
    private class WctpReplyHandler extends DefaultVapMessageHandler<WctpRequest, WctpReply> {
        @Override
        public void receivedMessage(WctpReply reply, long connectionId) {
            super.receivedMessage(reply, connectionId);
            // A reply carries no status, so updateAlarm stores the reply and keeps the entry's
            // current status.
            updateAlarm(reply.getMessageId(), reply, null);
            // The Ack goes out whether or not an alarm matched; an unknown message id is only
            // logged.
            router.sendMessage(new Ack(reply.getMsgKey()), connectionId);
        }
    }

    /**
     * Registered for incoming WctpStatus messages; a status is kept with its alarm.
     */
    private class WctpStatusHandler extends DefaultIncomingVapMessageHandler<WctpStatus> {
        @Override
        public void receivedMessage(WctpStatus status, long connectionId) {
            super.receivedMessage(status, connectionId);
            updateAlarm(status.getMessageId(), null, status.getStatus());
            router.sendMessage(new Ack(status.getMsgKey()), connectionId);
        }
    }

    /**
     * Removes the named alarms, or all of them when none is named, from the user's history.
     */
    private class WctpHistoryClearHandler extends DefaultVapMessageHandler<NullMessage, WctpHistoryClearRequest> {
        @Override
        public void receivedMessage(WctpHistoryClearRequest request, long connectionId) {
            super.receivedMessage(request, connectionId);
            // Ids of the alarms the request names. When the request names none, this list stays
            // empty and every alarm of this user is removed.
            List<String> messageIds = new ArrayList<>();
            for (AbstractWctpMessage alarm : CollectionUtil.safeList(request.getClearAlarms())) {
                messageIds.add(alarm.getMessageId());
            }
            String userId = storage.getUser(connectionId).getUserId();
            synchronized (storage.getAlarms()) {
                Iterator<WctpHistoryItemType> alarms = storage.getAlarms().iterator();
                while (alarms.hasNext()) {
                    WctpRequest alarm = alarms.next().getRequest();
                    // Only alarms addressed to the caller are touched. Removal goes through the
                    // iterator, so the list can shrink while it is walked under the lock.
                    if (userId.equals(alarm.getRecipientId()) && (messageIds.isEmpty() || messageIds.contains(alarm.getMessageId()))) {
                        alarms.remove();
                    }
                }
            }
            router.sendMessage(new Ack(request.getMsgKey()), connectionId);
        }
    }

    /**
     * A null reply or status keeps the one the alarm already has.
     */
    private void updateAlarm(String messageId, WctpReply reply, String status) {
        List<WctpHistoryItemType> alarms = storage.getAlarms();
        synchronized (alarms) {
            for (int i = 0; i < alarms.size(); i++) {
                WctpHistoryItemType alarm = alarms.get(i);
                // The entry is replaced by a new item at the same index rather than changed, so
                // its place in the history order is kept. Example: an entry holding reply R and
                // status "delivered" that gets status "read" becomes (request, R, "read").
                if (alarm.getRequest().getMessageId().equals(messageId)) {
                    alarms.set(i, new WctpHistoryItemType(alarm.getRequest(), reply != null ? reply : alarm.getReply(),
                            status != null ? status : alarm.getStatus()));
                    // Only the first alarm with this id is updated.
                    return;
                }
            }
        }
        log.warning("Unknown alarm " + messageId);
    }

    /**
     * The user's alarms in the order sent, from start_at_position and at most max of them.
     */
    private void receivedHistoryRequest(WctpHistoryRequest request, long connectionId) {
        String userId = storage.getUser(connectionId).getUserId();
        List<WctpHistoryItemType> alarms = new ArrayList<>();
        synchronized (storage.getAlarms()) {
            for (WctpHistoryItemType alarm : storage.getAlarms()) {
                if (userId.equals(alarm.getRequest().getRecipientId())) {
                    alarms.add(alarm);
                }
            }
        }
        // start_at_position defaults to 0 and is clamped into 0..size, and a missing or negative
        // max means all the rest. Example: with 7 alarms, start 5 and max 4 give end 5 + min(4, 2)
        // = 7, which is two items. Start 10 gives an empty page at 7.
        int start = Math.max(0, Math.min(request.getStartAtPosition() != null ? request.getStartAtPosition() : 0, alarms.size()));
        int end = request.getMax() != null && request.getMax() >= 0 ? start + Math.min(request.getMax(), alarms.size() - start) : alarms.size();
        // The page is copied out of the sublist into its own list.
        WctpHistoryResponse response = new WctpHistoryResponse(request.getMsgKey(), null, null, null, new ArrayList<>(alarms.subList(start, end)));
        router.sendMessage(response, connectionId);
    }

    private WctpRequest generateWctpRequest(String from, String userId, String message, List<WctpChoiceType> choices) {
        // The message id is five random letters and is not checked against stored alarms.
        // updateAlarm and clear requests match alarms by this id.
        return new WctpRequest(RandomUtil.randomAlphabeticString(5), from, userId, message, choices);
    }
}
