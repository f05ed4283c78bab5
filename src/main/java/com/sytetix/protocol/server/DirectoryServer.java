package com.sytetix.protocol.server;

import com.sytetix.protocol.vap.DefaultVapMessageHandler;
import com.sytetix.protocol.vap.VapServerRouter;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.Presence;
import com.sytetix.protocol.vap.datamodel.Profile;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.message.Ack;
import com.sytetix.protocol.vap.message.DirectoryRequest;
import com.sytetix.protocol.vap.message.DirectoryResponse;
import com.sytetix.protocol.vap.message.DirectoryUpdate;
import com.sytetix.protocol.vap.message.NullMessage;
import com.sytetix.protocol.vap.message.PrefRequest;
import com.sytetix.protocol.vap.message.PrefResponse;
import com.sytetix.protocol.vap.message.ProfileUpdate;
import com.sytetix.protocol.vap.message.ShiftOptionRequest;
import com.sytetix.protocol.vap.message.ShiftOptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

/**
 * Answers directory, preference, profile and shift-option requests, and sends presence updates to
 * the connection that changed them.
 */
public class DirectoryServer {

    private static Logger log = Logger.getLogger(DirectoryServer.class.getName());

    private SytetixServerStorage storage;
    private VapServerRouter router;

    public DirectoryServer(VapServerRouter router, SytetixServerStorage storage) {
        this.storage = storage;
        this.router = router;
        // we should expect to receive these
        router.registerHandler(new DirectoryRequestHandler());
        router.registerHandler(new DirectoryUpdateHandler());
        router.registerHandler(new PrefHandler());
        router.registerHandler(new ProfileHandler());
        router.registerHandler(new ShiftOptionHandler());
    }

    private class ShiftOptionHandler extends DefaultVapMessageHandler<ShiftOptions, ShiftOptionRequest> {
        @Override
        public void receivedMessage(ShiftOptionRequest request, long connectionId) {
            // Default handling runs before the shift options are sent, as in the preference and
            // profile handlers below.
            super.receivedMessage(request, connectionId);
            receivedShiftOptionReq(request, connectionId);
        }
    }

    private class ProfileHandler extends DefaultVapMessageHandler<NullMessage, ProfileUpdate> {
        @Override
        public void receivedMessage(ProfileUpdate request, long connectionId) {
            super.receivedMessage(request, connectionId);
            receivedProfileUpdate(request, connectionId);
        }
    }

    private class PrefHandler extends DefaultVapMessageHandler<PrefResponse, PrefRequest> {
        @Override
        public void receivedMessage(PrefRequest request, long connectionId) {
            super.receivedMessage(request, connectionId);
            receivedPrefReq(request, connectionId);
        }
    }

    /**
     * Registered for the DirectoryUpdate messages that receivedProfileUpdate sends.
     */
    private class DirectoryUpdateHandler extends DefaultVapMessageHandler<DirectoryUpdate, NullMessage> {}

    private class DirectoryRequestHandler extends DefaultVapMessageHandler<DirectoryResponse, DirectoryRequest> {
        @Override
        public void receivedMessage(DirectoryRequest request, long connectionId) {
            // The directory response is sent before default handling runs.
            receivedDirectoryRequest(request, connectionId);
            super.receivedMessage(request, connectionId);
        }
    }

    /**
     * Unknown ids are skipped with a warning and the response is still sent. For example, 3
     * requested ids with 1 unknown yield 2 users in request order, and all unknown ids yield an
     * empty list.
     */
    public void receivedDirectoryRequest(DirectoryRequest request, long connectionId) {
        List<User> nodeList = new ArrayList<User>();
        for (DirectoryObjectId objectId : request.getObjIds()) {
            ServerDirectoryNode node = storage.getNode(objectId);
            if (node != null) {
                nodeList.add(node);
            } else {
                log.warning("Could not find requested node " + objectId.getPrintableIdTag());
            }
        }
        DirectoryResponse response = new DirectoryResponse(request.getMsgKey(), nodeList);
        router.sendMessage(response, connectionId);
    }

    public void receivedProfileUpdate(ProfileUpdate request, long connectionId) {
        // The connection must belong to a registered user. A null user throws NullPointerException
        // once the update carries a presence, PIN or password.
        ServerDirectoryNode user = storage.getUser(connectionId);
        boolean presenceChanged = false;
        Presence newPresence = null;
        Profile updateProfile = request.getProfile();
        if (updateProfile != null) {
            newPresence = updateProfile.getPresence();
            // A presence equal to the current one is not a change, so no update is sent for it.
            if (newPresence != null && !newPresence.equals(user.getPresence())) {
                log.info("Presence changed for " + user.getPrintableIdTag() + " from " + user.getPresence() + " to "
                        + newPresence);
                user.setPresence(newPresence);
                presenceChanged = true;
            }
        }
        if (request.getPin() != null) {
            user.setPin(request.getPin());
        }
        if (request.getPassword() != null) {
            // The current password must be present whenever a new one is. On a mismatch the
            // password stays unchanged and the Ack is still sent.
            if (request.getCurrentPassword().equals(user.getPassword())) {
                user.setPassword(request.getPassword());
            }
        }

        // always send back an Ack
        router.sendMessage(new Ack(request.getMsgKey()), connectionId);

        // if presence has changed, send an update
        if (presenceChanged) {
            // The update goes only to the connection that sent the profile change, after its Ack.
            log.info("Sending delta update for presence");
            User userForDelta = new User();
            // only objId, display name and presence are set for the delta
            userForDelta.setObjId(user.getObjId());
            userForDelta.setDisplayName(user.getDisplayName());
            userForDelta.setPresence(newPresence);
            router.sendMessage(new DirectoryUpdate(userForDelta), connectionId);
        }
    }

    public void receivedPrefReq(PrefRequest request, long connectionId) {
        // The preference reply is always empty and echoes only the request's msgKey.
        router.sendMessage(new PrefResponse(request.getMsgKey(), null, null, new ArrayList<>()),
                connectionId);
    }

    public void receivedShiftOptionReq(ShiftOptionRequest request, long connectionId) {
        // The reply is always the fixed option "none", keyed by the request's msgKey.
        router.sendMessage(new ShiftOptions().reset(request.getMsgKey(), new Date(), "none", null, null, null, null, null, null), connectionId);
    }

}
