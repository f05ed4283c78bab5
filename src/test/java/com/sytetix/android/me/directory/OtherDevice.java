package com.sytetix.android.me.directory;

import com.sytetix.android.me.AppHost;
import com.sytetix.protocol.client.SytetixClient;
import com.sytetix.protocol.vap.VapMessageListener;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.message.DirectoryUpdate;
import com.sytetix.protocol.vap.message.ErrorMessage;
import com.sytetix.protocol.vap.message.NullMessage;
import com.sytetix.protocol.vap.message.VapMessage;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Another user on another device: a protocol client logged in to the host's server (as
 * Configuration points it), that makes its user available and keeps the directory updates it gets.
 */
class OtherDevice implements AutoCloseable {
    final SytetixClient client = new SytetixClient() {};
    /** The users of the directory updates received, in order. */
    final List<User> updated = new CopyOnWriteArrayList<>();
    private final AppHost host;

    OtherDevice(AppHost host, String username) throws InterruptedException {
        this.host = host;
        client.getDirectoryManager().registerDirectoryUpdateListener(new VapMessageListener<NullMessage, DirectoryUpdate>() {
            public void receivedVapMessage(DirectoryUpdate update) {
                updated.addAll(update.getNodes());
            }

            public void sentVapMessage(NullMessage message) {
            }

            public void receivedVapError(ErrorMessage error, NullMessage sentMessage) {
            }

            public void couldNotDeliverVapMessage(NullMessage message) {
            }
        });
        host.await("protocol negotiation", client.getSessionManager()::isProtocolNegotiationComplete);
        client.getSessionManager().login(username, username + "-pw");
        host.await(username + " logged in", client.getSessionManager()::isLoggedIn);
        client.getDirectoryManager().updatePresenceToAvailable();
        host.await(username + " available", () -> host.storage.getUser(new SytetixCaseInsensitiveString(username))
                .getPresence().isPresenceStyleAvailable());
    }

    /** Shows the users of the object, subscribed to its changes as the app's lists are. */
    void open(DirectoryObjectId id) throws InterruptedException {
        client.getDirectoryManager().sendDirectoryRequest(VapMessage.borrowDirectoryRequest(id, Set.of("user"), "1s"));
        host.await("the subscription to " + id.getPrintableIdTag(), () -> !host.storage.getNode(id).getSubscribers().isEmpty());
    }

    @Override
    public void close() {
        client.close();
    }
}
