/*
 * Logs a protocol client in as the named user and records every message and error that its
 * listeners get, so that tests can play the other side of a chat. The constructor registers all
 * listeners before login, polls for protocol negotiation, logs in, polls until the first message
 * arrives and then sets presence to available. got filters the record by type.
 */
package com.sytetix.android.me.chat;

import com.sytetix.protocol.client.Configuration;
import com.sytetix.protocol.client.SytetixClient;
import com.sytetix.protocol.vap.VapMessageListener;
import com.sytetix.protocol.vap.datamodel.AppInfo;
import com.sytetix.protocol.vap.datamodel.DeviceInfo;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;
import com.sytetix.protocol.vap.message.ErrorMessage;
import com.sytetix.protocol.vap.message.LoginRequest;
import com.sytetix.protocol.vap.message.VapMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Another user on another device: a SytetixClient of its own, logged in to the app's server (the
 * Configuration the app set), keeping what it receives.
 */
class Peer implements AutoCloseable {
    final SytetixClient client = new SytetixClient() {};
    /**
     * Copy-on-write, so got can iterate while listener callbacks keep adding.
     */
    final List<VapMessage> received = new CopyOnWriteArrayList<>();

    Peer(String username) throws Exception {
        client.getSessionManager().registerLoginListener(into());
        client.getChatManager().registerChatReceiveListener(into());
        client.getChatManager().registerReceivingUserActivityUpdateListener(into());
        client.getChatManager().registerChatStatusUpdateListener(into());
        client.getChatManager().registerChatStatusListener(into());
        client.getDirectoryManager().registerDirectoryResponseListener(into());
        // At most 200 polls of 50 ms, 10 s in all; if negotiation never completes, login is still
        // attempted and no exception is thrown.
        for (int i = 0; i < 200 && !client.getSessionManager().isProtocolNegotiationComplete(); i++) {
            Thread.sleep(50);
        }
        client.getSessionManager().login(new LoginRequest(new SytetixCaseInsensitiveString(username), username + "-pw",
                Configuration.domain, Configuration.clientType, new DeviceInfo("peer", "test"), new AppInfo("peer", "1", "1")));
        // The first message of any kind, whether the login reply or an error, ends this wait,
        // again after at most 10 s.
        for (int i = 0; i < 200 && received.isEmpty(); i++) {
            Thread.sleep(50);
        }
        client.getDirectoryManager().updatePresenceToAvailable();
    }

    /** The messages of the given type received so far. */
    <T extends VapMessage> List<T> got(Class<T> type) {
        // isInstance also matches subclasses; the result is a new list, so messages that arrive
        // later do not appear in it.
        List<T> found = new CopyOnWriteArrayList<>();
        for (VapMessage message : received) {
            if (type.isInstance(message)) {
                found.add(type.cast(message));
            }
        }
        return found;
    }

    /**
     * One listener shape serves every manager: replies and errors both land in received, so
     * got(ErrorMessage.class) finds failures.
     */
    private <S extends VapMessage, R extends VapMessage> VapMessageListener<S, R> into() {
        return new VapMessageListener<S, R>() {
            public void receivedVapMessage(R message) { received.add(message); }
            public void sentVapMessage(S message) {}
            public void receivedVapError(ErrorMessage error, S sentMessage) { received.add(error); }
            public void couldNotDeliverVapMessage(S message) {}
        };
    }

    @Override
    public void close() {
        client.close();
    }
}
