/*
 * Starts a standalone server on free ports, logs bob in with a Peer and sends two identical
 * directory requests for user 4, the second flagged as an update. The first response must carry
 * the one node and the second none. This is what lets the chat screens resubscribe on each update
 * without the node being sent again.
 */
package com.sytetix.android.me.chat;

import static org.junit.Assert.assertEquals;

import com.sytetix.protocol.client.Configuration;
import com.sytetix.protocol.server.SytetixServer;
import com.sytetix.protocol.server.SytetixServerConfig;
import com.sytetix.protocol.server.SytetixServerMain;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.message.DirectoryRequest;
import com.sytetix.protocol.vap.message.DirectoryResponse;
import com.sytetix.protocol.vap.message.VapMessage;

import org.junit.Test;

import java.net.ServerSocket;
import java.util.Collections;

/**
 * The rule the chat screens rest on (they subscribe to the other user on every update of that
 * user): a subscription update for a node the connection already holds is answered without the
 * node, which comes again only as it changes.
 */
public class SubscriptionUpdateTest {
    @Test
    public void updateOfHeldSubscriptionSendsNoNode() throws Exception {
        SytetixServerConfig config = new SytetixServerConfig();
        // Both ports come from the OS, and Configuration.port is set to the TCP port after
        // configure(), so Peer's client connects to this server.
        config.tcpPort = freePort();
        config.httpPort = freePort();
        Configuration.configure();
        Configuration.port = config.tcpPort;
        SytetixServer server = SytetixServerMain.start(config, SytetixServerMain.loadUsers(SytetixServerMain.USERS_FILE_CLASSPATH));
        try (Peer bob = new Peer("bob")) {
            for (boolean update : new boolean[] {false, true}) {
                DirectoryRequest request = VapMessage.borrowDirectoryRequest(DirectoryObjectId.createUserObjId("4"), Collections.<String>emptySet(), "1s");
                request.setUpdate(update);
                bob.client.getDirectoryManager().sendDirectoryRequest(request);
            }
            // At most 200 polls of 25 ms, 5 s in all, for both responses.
            for (int i = 0; i < 200 && bob.got(DirectoryResponse.class).size() < 2; i++) {
                Thread.sleep(25);
            }
            assertEquals(1, bob.got(DirectoryResponse.class).get(0).getNodes().size());
            assertEquals(0, bob.got(DirectoryResponse.class).get(1).getNodes().size());
        } finally {
            // The server is closed even if an assertion fails.
            server.close();
        }
    }

    /**
     * Port 0 lets the OS choose; the socket closes before the number is returned, so the server
     * can bind it.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
