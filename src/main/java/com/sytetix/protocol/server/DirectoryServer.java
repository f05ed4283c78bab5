/*
 * Serves the directory side from storage: handlers registered in the constructor pass each request
 * to a method that reads or changes stored nodes and answers through the router. Nodes leave as
 * User copies, built whole, as parent chains by reference, or with counts and children for
 * directory pages. A directory request can subscribe the connection to nodes, and later presence
 * and assignment changes go to the subscribers of the user and of related nodes. Shift selection
 * walks the user's steps in the order of its shift option keys, may detour through a bump
 * confirmation, and ends by rebuilding the user's assignments.
 */
package com.sytetix.protocol.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.util.JsonUtil;
import com.sytetix.protocol.vap.DefaultVapMessageHandler;
import com.sytetix.protocol.vap.VapServerRouter;
import com.sytetix.protocol.vap.datamodel.Assignment;
import com.sytetix.protocol.vap.datamodel.AssignmentSpecifier;
import com.sytetix.protocol.vap.datamodel.Contact;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectSpecifierType;
import com.sytetix.protocol.vap.datamodel.Pref;
import com.sytetix.protocol.vap.datamodel.Presence;
import com.sytetix.protocol.vap.datamodel.Profile;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.message.AbstractPositionalPageRequest;
import com.sytetix.protocol.vap.message.Ack;
import com.sytetix.protocol.vap.message.AddAssignments;
import com.sytetix.protocol.vap.message.AddContactRequest;
import com.sytetix.protocol.vap.message.BumpNotification;
import com.sytetix.protocol.vap.message.DirectoryDisplay;
import com.sytetix.protocol.vap.message.DirectoryRemove;
import com.sytetix.protocol.vap.message.DirectoryRequest;
import com.sytetix.protocol.vap.message.DirectoryResponse;
import com.sytetix.protocol.vap.message.DirectoryUnsubscribe;
import com.sytetix.protocol.vap.message.DirectoryUpdate;
import com.sytetix.protocol.vap.message.NullMessage;
import com.sytetix.protocol.vap.message.OptionRequest;
import com.sytetix.protocol.vap.message.OptionResponse;
import com.sytetix.protocol.vap.message.PrefRequest;
import com.sytetix.protocol.vap.message.PrefResponse;
import com.sytetix.protocol.vap.message.PrefUpdate;
import com.sytetix.protocol.vap.message.ProfileUpdate;
import com.sytetix.protocol.vap.message.RemoveAssignments;
import com.sytetix.protocol.vap.message.SearchRequest;
import com.sytetix.protocol.vap.message.SearchResponse;
import com.sytetix.protocol.vap.message.ShiftOptionRequest;
import com.sytetix.protocol.vap.message.ShiftOptions;
import com.sytetix.protocol.vap.message.ShiftSelection;
import com.sytetix.protocol.vap.message.VapMessage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Answers directory, search, option, preference, profile, shift and assignment requests from the
 * stored directory, sends presence updates to the connection that changed them, and sends
 * assignment changes to the connections subscribed to the user or its targets.
 */
public class DirectoryServer {

    private static Logger log = Logger.getLogger(DirectoryServer.class.getName());

    private SytetixServerStorage storage;
    private VapServerRouter router;
    private Gson gson = new JsonUtil(VapMessage.DATE_FORMAT).getGson();

    public DirectoryServer(VapServerRouter router, SytetixServerStorage storage) {
        this.storage = storage;
        this.router = router;
        // we should expect to receive these
        router.registerHandler(new DirectoryRequestHandler());
        router.registerHandler(new DirectoryUpdateHandler());
        router.registerHandler(new PrefHandler());
        router.registerHandler(new ProfileHandler());
        router.registerHandler(new ShiftOptionHandler());
        router.registerHandler(new ShiftSelectionHandler());
        router.registerHandler(new DirectoryUnsubscribeHandler());
        router.registerHandler(new DirectoryDisplayHandler());
        router.registerHandler(new SearchHandler());
        router.registerHandler(new OptionHandler());
        router.registerHandler(new PrefUpdateHandler());
        router.registerHandler(new AddContactHandler());
        router.registerHandler(new AddAssignmentsHandler());
        router.registerHandler(new RemoveAssignmentsHandler());
        router.registerHandler(new BumpNotificationHandler());
        router.registerHandler(new DirectoryRemoveHandler());
    }

    /**
     * A reference to a stored object, as parents, assignments and shift options carry it: its id,
     * name and subtype, and the reference to its parent.
     */
    public static User reference(SytetixServerStorage storage, DirectoryObjectId objId) {
        // An unknown id throws, and the recursion follows parents up to the root. Example: room 12
        // in unit East gives a reference to room 12 whose parent is a reference to East, with
        // East's own parent above it if it has one.
        ServerDirectoryNode node = storage.getNode(objId);
        if (node == null) {
            throw new RuntimeException("Unknown directory object " + objId.getPrintableIdTag());
        }
        User reference = new User(node.getObjId());
        reference.setDisplayName(node.getDisplayName());
        reference.setSubtype(node.getSubtype());
        if (node.getParent() != null) {
            reference.setParent(reference(storage, node.getParent().getObjId()));
        }
        return reference;
    }

    private class ShiftSelectionHandler extends DefaultVapMessageHandler<NullMessage, ShiftSelection> {
        @Override
        public void receivedMessage(ShiftSelection selection, long connectionId) {
            super.receivedMessage(selection, connectionId);
            receivedShiftSelection(selection, connectionId);
        }
    }

    private class DirectoryUnsubscribeHandler extends DefaultVapMessageHandler<NullMessage, DirectoryUnsubscribe> {
        @Override
        public void receivedMessage(DirectoryUnsubscribe request, long connectionId) {
            super.receivedMessage(request, connectionId);
            // Ids of nodes that are not stored are skipped, and the Ack is sent either way.
            for (DirectoryObjectId objId : CollectionUtil.safeList(request.getObjIds())) {
                ServerDirectoryNode node = storage.getNode(objId);
                if (node != null) {
                    node.getSubscribers().remove(connectionId);
                }
            }
            router.sendMessage(new Ack(request.getMsgKey()), connectionId);
        }
    }

    /**
     * The objects a user has displayed are only logged.
     */
    private class DirectoryDisplayHandler extends DefaultVapMessageHandler<NullMessage, DirectoryDisplay> {
        @Override
        public void receivedMessage(DirectoryDisplay display, long connectionId) {
            super.receivedMessage(display, connectionId);
            log.info("Connection " + connectionId + " displayed " + display.getObjIds());
            router.sendMessage(new Ack(display.getMsgKey()), connectionId);
        }
    }

    private class SearchHandler extends DefaultVapMessageHandler<SearchResponse, SearchRequest> {
        @Override
        public void receivedMessage(SearchRequest request, long connectionId) {
            super.receivedMessage(request, connectionId);
            receivedSearchRequest(request, connectionId);
        }
    }

    private class OptionHandler extends DefaultVapMessageHandler<OptionResponse, OptionRequest> {
        @Override
        public void receivedMessage(OptionRequest request, long connectionId) {
            super.receivedMessage(request, connectionId);
            // The response takes the options stored for the requested category; reset then keys it
            // to the request and stamps the current time.
            OptionResponse response = new OptionResponse(storage.getOptions(request.getOptionCategory()));
            response.reset(request.getMsgKey(), new Date(), response.getOptions(), true);
            router.sendMessage(response, connectionId);
        }
    }

    private class PrefUpdateHandler extends DefaultVapMessageHandler<NullMessage, PrefUpdate> {
        @Override
        public void receivedMessage(PrefUpdate update, long connectionId) {
            super.receivedMessage(update, connectionId);
            receivedPrefUpdate(update, connectionId);
        }
    }

    /**
     * The contact joins the contacts of the user's preferences.
     */
    private class AddContactHandler extends DefaultVapMessageHandler<NullMessage, AddContactRequest> {
        @Override
        public void receivedMessage(AddContactRequest request, long connectionId) {
            super.receivedMessage(request, connectionId);
            ServerDirectoryNode user = storage.getUser(connectionId);
            // A user with no preferences gets a new Pref holding just this contact. The contact
            // list is copied before the add, and a contact already present is added again.
            Pref pref = user.getPref() != null ? user.getPref() : new Pref();
            List<Contact> contacts = new ArrayList<Contact>(CollectionUtil.safeList(pref.getContacts()));
            contacts.add(request.getContact());
            pref.setContacts(contacts);
            user.setPref(pref);
            router.sendMessage(new Ack(request.getMsgKey()), connectionId);
        }
    }

    private class AddAssignmentsHandler extends DefaultVapMessageHandler<NullMessage, AddAssignments> {
        @Override
        public void receivedMessage(AddAssignments request, long connectionId) {
            super.receivedMessage(request, connectionId);
            // Assignment updates and any DirectoryRemove messages go out before the Ack.
            changeAssignments(request.getAssignments(), true, connectionId);
            router.sendMessage(new Ack(request.getMsgKey()), connectionId);
        }
    }

    private class RemoveAssignmentsHandler extends DefaultVapMessageHandler<NullMessage, RemoveAssignments> {
        @Override
        public void receivedMessage(RemoveAssignments request, long connectionId) {
            super.receivedMessage(request, connectionId);
            changeAssignments(request.getAssignments(), false, connectionId);
            router.sendMessage(new Ack(request.getMsgKey()), connectionId);
        }
    }

    private class ShiftOptionHandler extends DefaultVapMessageHandler<ShiftOptions, ShiftOptionRequest> {
        @Override
        public void receivedMessage(ShiftOptionRequest request, long connectionId) {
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

    private class DirectoryUpdateHandler extends DefaultVapMessageHandler<DirectoryUpdate, NullMessage> {}

    /**
     * Registered for the BumpNotification messages that a confirmed bump sends.
     */
    private class BumpNotificationHandler extends DefaultVapMessageHandler<BumpNotification, NullMessage> {}

    /**
     * Registered for the DirectoryRemove messages that a removed assignment sends.
     */
    private class DirectoryRemoveHandler extends DefaultVapMessageHandler<DirectoryRemove, NullMessage> {}

    private class DirectoryRequestHandler extends DefaultVapMessageHandler<DirectoryResponse, DirectoryRequest> {
        @Override
        public void receivedMessage(DirectoryRequest request, long connectionId) {
            // The response is sent before the default handling runs.
            receivedDirectoryRequest(request, connectionId);
            super.receivedMessage(request, connectionId);
        }
    }

    public void receivedDirectoryRequest(DirectoryRequest request, long connectionId) {
        List<User> nodeList = new ArrayList<User>();
        // A missing interval, or the NEVER value, means the connection is not subscribed.
        boolean subscribe = request.getSubscriptionUpdateInterval() != null
                && !DirectoryRequest.SUBSCRIPTION_UPDATE_INTERVAL_NEVER.equals(request.getSubscriptionUpdateInterval());
        for (DirectoryObjectSpecifierType objSpec : CollectionUtil.safeList(request.getObjSpecs())) {
            List<ServerDirectoryNode> nodes = getNodes(objSpec);
            // A specifier that matches nothing is only logged, so the response may be empty.
            if (nodes.isEmpty()) {
                log.warning("Could not find requested node " + objSpec);
            }
            for (ServerDirectoryNode node : nodes) {
                // an update of a subscription the connection holds: its changes come as directory_update
                if (!Boolean.TRUE.equals(request.getUpdate()) || !node.getSubscribers().contains(connectionId)) {
                    nodeList.add(withChildren(node, request));
                }
                // The subscription is added after the check above. So on a first update request a
                // node is still returned, and only later requests leave it out.
                if (subscribe) {
                    node.getSubscribers().add(connectionId);
                }
            }
        }
        // One response holds the nodes of every specifier, in request order.
        DirectoryResponse response = new DirectoryResponse(request.getMsgKey(), nodeList);
        router.sendMessage(response, connectionId);
    }

    /**
     * An id with no id part, such as a request for every team, names the stored objects of its
     * type that have no parent, by name.
     */
    private List<ServerDirectoryNode> getNodes(DirectoryObjectSpecifierType objSpec) {
        List<ServerDirectoryNode> nodes = new ArrayList<ServerDirectoryNode>();
        // Three cases are tried in order. A full id looks up one node, and a username with domain
        // looks up one user. Anything else scans all nodes: for parentless nodes of the id's type
        // when the id has no id part, or for nodes with the given extension when there is no id.
        if (objSpec.getId() != null && objSpec.getId().getId() != null) {
            if (storage.getNode(objSpec.getId()) != null) {
                nodes.add(storage.getNode(objSpec.getId()));
            }
        } else if (objSpec.getUsernameDomain() != null) {
            // The username is matched ignoring case.
            ServerDirectoryNode user = storage.getUser(new SytetixCaseInsensitiveString(objSpec.getUsernameDomain().getUsername()));
            if (user != null) {
                // one server, one domain: a user not logged in yet is in the domain asked for
                if (user.getDomain() == null) {
                    // This writes the domain into the stored user, so later lookups see it as
                    // well.
                    user.setDomain(objSpec.getUsernameDomain().getDomain());
                }
                nodes.add(user);
            }
        } else {
            for (ServerDirectoryNode node : storage.getNodes()) {
                if (objSpec.getId() != null ? node.getParent() == null && objSpec.getId().getObjType().equals(node.getObjId().getObjType())
                        : objSpec.getExtension() != null && objSpec.getExtension().equals(node.getExtension())) {
                    nodes.add(node);
                }
            }
            // Only scanned results need sorting, since the other two cases give at most one node.
            nodes.sort(BY_NAME);
        }
        return nodes;
    }

    /**
     * A copy of the node with its children of the kinds the request names, by name, from
     * start_at_position and at most max of them.
     */
    private User withChildren(ServerDirectoryNode node, DirectoryRequest request) {
        User response = withCounts(node);
        List<ServerDirectoryNode> children = new ArrayList<ServerDirectoryNode>();
        for (ServerDirectoryNode child : getChildren(node.getObjId())) {
            // A request that names no child types returns the node with an empty child set.
            if (CollectionUtil.safeSet(request.getReturnChildren()).contains(child.getObjId().getObjType())) {
                children.add(child);
            }
        }
        children.sort(BY_NAME);
        // Paging clamps the same way as alarm history. Example: with 12 matching children, start
        // 10 and max 5 give children 10 and 11. A null or negative max returns everything from
        // start.
        int start = Math.max(0, Math.min(request.getStartAtPosition() != null ? request.getStartAtPosition() : 0, children.size()));
        int end = request.getMax() != null && request.getMax() >= 0 ? start + Math.min(request.getMax(), children.size() - start) : children.size();
        Set<User> childCopies = new HashSet<User>();
        for (ServerDirectoryNode child : children.subList(start, end)) {
            // Each child is copied with counts, so a unit in the page carries its own available
            // and busy numbers.
            childCopies.add(withCounts(child));
        }
        response.setChildren(childCopies);
        return response;
    }

    /**
     * A copy of the node; one that is no user carries the number of its users that are available
     * and busy.
     */
    private User withCounts(ServerDirectoryNode node) {
        User copy = new User(node);
        // Only children found by getChildren count, and one presence can add to both numbers.
        // Example: three users, one available, one busy and one with no presence, give available 1
        // and busy 1.
        if (!node.isUser()) {
            int available = 0;
            int busy = 0;
            for (ServerDirectoryNode child : getChildren(node.getObjId())) {
                if (child.isUser() && child.getPresence() != null) {
                    available += child.getPresence().isPresenceStyleAvailable() ? 1 : 0;
                    busy += child.getPresence().isPresenceStyleBusy() ? 1 : 0;
                }
            }
            copy.setAvailableCount(available);
            copy.setBusyCount(busy);
        }
        return copy;
    }

    /**
     * The stored objects whose parent, department, or assignment role or target is the given one,
     * those the given one names as its children (a patient's rooms), and the patients in the rooms
     * of a unit.
     */
    private List<ServerDirectoryNode> getChildren(DirectoryObjectId parentId) {
        List<ServerDirectoryNode> children = new ArrayList<ServerDirectoryNode>();
        // The parent must be stored, since its own children ids are read from it.
        List<DirectoryObjectId> childrenIds = CollectionUtil.safeList(storage.getNode(parentId).getChildrenIds());
        for (ServerDirectoryNode node : storage.getNodes()) {
            // Every stored node is scanned, so each call makes one pass over storage and each
            // node's assignments.
            boolean isChild = (node.getParent() != null && parentId.equals(node.getParent().getObjId()))
                    || (node.getDepartment() != null && parentId.equals(node.getDepartment().getObjId()))
                    || childrenIds.contains(node.getObjId());
            for (Assignment assignment : node.getSafeAssignments()) {
                // An assignment makes the node a child of both its role and its target, so every
                // assignment must have a target.
                isChild |= (assignment.getRole() != null && parentId.equals(assignment.getRole().getObjId()))
                        || parentId.equals(assignment.getTarget().getObjId());
            }
            // a patient is also a child of the unit its room belongs to
            ServerDirectoryNode room = node.isPerson() && node.getParent() != null ? storage.getNode(node.getParent().getObjId()) : null;
            // The room is looked up again in storage so its own parent can be checked. A person
            // whose parent is not stored is not a child by this rule.
            isChild |= room != null && room.getParent() != null && parentId.equals(room.getParent().getObjId());
            if (isChild) {
                children.add(node);
            }
        }
        return children;
    }

    /**
     * Names are compared lowercased in the US locale, and a missing name sorts as empty text, so
     * before every named node.
     */
    private static final Comparator<User> BY_NAME = Comparator.comparing(
            (User node) -> node.getDisplayName() != null ? node.getDisplayName().toLowerCase(Locale.US) : "");

    /**
     * One response per requested type, with the stored objects of that type whose name (or, for
     * users, username) contains the search text, ignoring case. The responses are then made up to
     * the count the request waits for with empty ones of type "none".
     */
    public void receivedSearchRequest(SearchRequest request, long connectionId) {
        // A missing search value becomes empty text, which every node with a name or username
        // matches.
        String text = request.getSearchValue() != null ? request.getSearchValue().toLowerCase(Locale.US) : "";
        int start = request.getStartAtPosition() != null ? request.getStartAtPosition() : 0;
        Integer max = request.getMaxResults();
        List<String> types = new ArrayList<String>(request.getObjType());
        // Example: objType ["user"] with a response count of 3 becomes ["user", none, none], and
        // each entry gets its own response.
        while (types.size() < request.getResponseCount()) {
            types.add(SearchResponse.NONE);
        }
        for (String type : types) {
            List<User> matches = new ArrayList<User>();
            for (ServerDirectoryNode node : storage.getNodes()) {
                // The type must equal the node's object type exactly. The username is searched as
                // well as the display name.
                if (type.equals(node.getObjId().getObjType()) && (contains(node.getDisplayName(), text)
                        || (node.getUsername() != null && contains(node.getUsername().toString(), text)))) {
                    matches.add(new User(node));
                }
            }
            matches.sort(BY_NAME);
            int from = Math.max(0, Math.min(start, matches.size()));
            // Example: 25 matches with start 0 and max 10 give items 0 to 9 and a next page
            // starting at 10.
            int to = max != null && max >= 0 ? from + Math.min(max, matches.size() - from) : matches.size();
            // The pages carry only their place; as they are no messages, they have no type or key.
            AbstractPositionalPageRequest current = new AbstractPositionalPageRequest();
            // The current page repeats the request's start and max as given, not the clamped
            // values.
            current.reset(null, null, null, max, start);
            AbstractPositionalPageRequest next = null;
            // A next page is set only while matches remain after this one.
            if (to < matches.size()) {
                next = new AbstractPositionalPageRequest();
                next.reset(null, null, null, max, to);
            }
            // Start 0 replaces what the client holds, and any later page is appended to it.
            SearchResponse response = new SearchResponse(request.getSearchValue(), type, new ArrayList<User>(matches.subList(from, to)),
                    start == 0 ? SearchResponse.MODE_OVERWRITE : SearchResponse.MODE_APPEND);
            response.reset(SearchResponse.SEARCH_RESPONSE_MSG_TYPE, request.getMsgKey(), null, current, next);
            router.sendMessage(response, connectionId);
        }
    }

    private static boolean contains(String name, String text) {
        // Both sides are lowercased, and a null name never matches.
        return name != null && name.toLowerCase(Locale.US).contains(text);
    }

    public void receivedProfileUpdate(ProfileUpdate request, long connectionId) {
        ServerDirectoryNode user = storage.getUser(connectionId);
        boolean presenceChanged = false;
        Presence newPresence = null;
        Profile updateProfile = request.getProfile();
        if (updateProfile != null) {
            newPresence = updateProfile.getPresence();
            // A presence equal to the stored one is not a change, so no update is sent for it.
            if (newPresence != null && !newPresence.equals(user.getPresence())) {
                log.info("Presence changed for " + user.getPrintableIdTag() + " from " + user.getPresence() + " to "
                        + newPresence);
                user.setPresence(newPresence);
                presenceChanged = true;
            }
            // A new custom message (status) is a change as well.
            if (updateProfile.getStatus() != null && !updateProfile.getStatus().equals(user.getStatus())) {
                user.setStatus(updateProfile.getStatus());
                presenceChanged = true;
            }
        }
        // The PIN is replaced whenever one is sent.
        if (request.getPin() != null) {
            user.setPin(request.getPin());
        }
        if (request.getPassword() != null) {
            // A new password is stored only when the current password sent with it equals the
            // stored one, so the current password must be present whenever a new one is. On a
            // mismatch nothing changes and the Ack still goes out.
            if (request.getCurrentPassword().equals(user.getPassword())) {
                user.setPassword(request.getPassword());
            }
        }

        // always send back an Ack
        router.sendMessage(new Ack(request.getMsgKey()), connectionId);

        // if presence has changed, send an update
        if (presenceChanged) {
            // The update goes to the connection that sent the profile change, after its Ack, and to
            // the connections subscribed to the user or to an object it is a child of.
            log.info("Sending delta update for presence");
            User userForDelta = new User();
            // only objId, display name, presence and status are set for the delta
            userForDelta.setObjId(user.getObjId());
            userForDelta.setDisplayName(user.getDisplayName());
            userForDelta.setPresence(user.getPresence());
            userForDelta.setStatus(user.getStatus());
            // The recipients are the subscribers of the user and of any node the user is a child
            // of, which calls getChildren once per stored node.
            Set<Long> connectionIds = new HashSet<Long>(user.getSubscribers());
            for (ServerDirectoryNode node : storage.getNodes()) {
                if (getChildren(node.getObjId()).contains(user)) {
                    connectionIds.addAll(node.getSubscribers());
                }
            }
            // The sender's connection is taken out of the set so it gets exactly one update, sent
            // first, even with no subscription.
            connectionIds.remove(connectionId);
            router.sendMessage(new DirectoryUpdate(userForDelta), connectionId);
            for (Long subscriber : connectionIds) {
                if (storage.getUser(subscriber) != null) {
                    router.sendMessage(new DirectoryUpdate(userForDelta), subscriber);
                }
            }
        }
    }

    /**
     * The user's stored preferences and the system ones, each with only the requested keys when
     * any are named, and the unit preferences.
     */
    public synchronized void receivedPrefReq(PrefRequest request, long connectionId) {
        ServerDirectoryNode user = storage.getUser(connectionId);
        // Both preference sets are filtered by the same keys, and unit preferences go out whole.
        router.sendMessage(new PrefResponse(request.getMsgKey(), select(user.getPref(), request.getKeys()),
                select(storage.getSystemPref(), request.getKeys()), storage.getUnitPrefs()), connectionId);
    }

    private Pref select(Pref pref, List<String> keys) {
        // With no keys, or no preferences, the given object is returned as it is.
        if (pref == null || CollectionUtil.isNullOrEmpty(keys)) {
            return pref;
        }
        // Keys are the JSON field names Gson writes for Pref, and keys it does not write are
        // ignored. Example: keys ["a", "zz"] on preferences with a and b give preferences holding
        // only a.
        JsonObject all = gson.toJsonTree(pref).getAsJsonObject();
        JsonObject selected = new JsonObject();
        for (String key : keys) {
            if (all.has(key)) {
                selected.add(key, all.get(key));
            }
        }
        return gson.fromJson(selected, Pref.class);
    }

    /**
     * Each preference the update sets replaces the stored one; the others are kept.
     */
    public synchronized void receivedPrefUpdate(PrefUpdate update, long connectionId) {
        ServerDirectoryNode user = storage.getUser(connectionId);
        // The merge works per top-level JSON field: a field in the update replaces the stored one
        // whole, nested values included. Example: stored {a: 1, b: {x: 1}} with update {b: {y: 2}}
        // becomes {a: 1, b: {y: 2}}.
        JsonObject pref = user.getPref() != null ? gson.toJsonTree(user.getPref()).getAsJsonObject() : new JsonObject();
        if (update.getUser() != null) {
            for (Map.Entry<String, JsonElement> entry : gson.toJsonTree(update.getUser()).getAsJsonObject().entrySet()) {
                pref.add(entry.getKey(), entry.getValue());
            }
        }
        // The merged JSON becomes a new Pref that replaces the stored one.
        user.setPref(gson.fromJson(pref, Pref.class));
        router.sendMessage(new Ack(update.getMsgKey()), connectionId);
    }

    /**
     * "start" asks for the first step and "resume_shift" for the overview once every step has a
     * choice (else the first step). A user without shift steps, or a step the user does not have,
     * gets "none".
     */
    public void receivedShiftOptionReq(ShiftOptionRequest request, long connectionId) {
        ServerDirectoryNode user = storage.getUser(connectionId);
        // Steps come in the iteration order of the user's shift option keys.
        List<String> steps = new ArrayList<String>(user.getShiftOptions().keySet());
        String optionType = request.getOptionType();
        // Example: with steps [role, unit] and only role chosen, "resume_shift" asks for role;
        // with both chosen, it asks for the overview. Other option types pass through unchanged.
        // With no steps, "start" stays as it is and shiftOptions answers "none".
        if (!steps.isEmpty() && "start".equals(optionType)) {
            optionType = steps.get(0);
        } else if (!steps.isEmpty() && "resume_shift".equals(optionType)) {
            optionType = user.getShiftSelections().keySet().containsAll(steps) ? ShiftOptions.OVERVIEW_OPTION_TYPE : steps.get(0);
        }
        router.sendMessage(shiftOptions(storage, request.getMsgKey(), user, optionType), connectionId);
    }

    /**
     * A step's choices are kept and the next step follows; roles that other users hold
     * exclusively first ask to confirm bumping them, and a confirmed bump (the role and target
     * pairs) takes those assignments from them before the step after the roles. The overview keeps
     * only the choices still selected, turns them into the user's assignments and ends with "none".
     */
    public synchronized void receivedShiftSelection(ShiftSelection selection, long connectionId) {
        ServerDirectoryNode user = storage.getUser(connectionId);
        List<String> steps = new ArrayList<String>(user.getShiftOptions().keySet());
        List<DirectoryObjectId> selected = CollectionUtil.safeList(selection.getSelectedObjIds());
        String next = ShiftOptions.NONE_OPTION_TYPE;
        String optionType = selection.getOptionType();
        // A confirmed bump first takes the named pairs from their holders. The role step is then
        // handled again with the roles the user chose before.
        if (ShiftOptions.CONFIRM_BUMP_OPTION_TYPE.equals(optionType)) {
            bump(user, selected);
            optionType = ShiftOptions.ROLE_OPTION_TYPE;
            selected = CollectionUtil.safeList(user.getShiftSelections().get(optionType));
        }
        if (steps.contains(optionType)) {
            // The choices are copied, so the retainAll in the overview changes only this stored
            // list.
            user.getShiftSelections().put(optionType, new ArrayList<DirectoryObjectId>(selected));
            int index = steps.indexOf(optionType);
            // The last step is followed by the overview.
            next = index + 1 < steps.size() ? steps.get(index + 1) : ShiftOptions.OVERVIEW_OPTION_TYPE;
            List<User> holders = ShiftOptions.ROLE_OPTION_TYPE.equals(optionType) ? exclusiveHolders(user, selected) : new ArrayList<User>();
            if (!holders.isEmpty()) {
                ShiftOptions roles = shiftOptions(storage, selection.getMsgKey(), user, optionType);
                List<String> breadcrumbs = new ArrayList<String>(roles.getBreadcrumbs());
                // The confirmation is inserted right after the role step in the breadcrumbs.
                // Example: steps [role, unit] with role at index 0 give [role, confirm_bump, unit,
                // overview].
                breadcrumbs.add(index + 1, ShiftOptions.CONFIRM_BUMP_OPTION_TYPE);
                router.sendMessage(new ShiftOptions().reset(selection.getMsgKey(), new Date(), ShiftOptions.CONFIRM_BUMP_OPTION_TYPE,
                        holders, roles.getSelected(), new ArrayList<User>(), breadcrumbs, null, null), connectionId);
                // The choices are already stored, but the next step and the assignment update wait
                // for the bump answer.
                return;
            }
        } else if (ShiftOptions.OVERVIEW_OPTION_TYPE.equals(selection.getOptionType())) {
            // The original option type is tested here, so the rewrite in the bump branch does not
            // change which branch runs.
            List<User> roles = new ArrayList<User>();
            List<User> targets = new ArrayList<User>();
            for (String step : steps) {
                List<DirectoryObjectId> choices = user.getShiftSelections().get(step);
                if (choices != null) {
                    // retainAll changes the stored list, so choices left unselected in the
                    // overview are dropped from the stored selections too.
                    choices.retainAll(selected);
                    for (DirectoryObjectId choice : choices) {
                        if (ShiftOptions.BACKUP_OPTION_TYPE.equals(step)) {
                            // Each backup choice overwrites the one before, so the last in the
                            // list becomes the backup.
                            user.setBackup(reference(storage, choice));
                        } else {
                            (ShiftOptions.ROLE_OPTION_TYPE.equals(step) ? roles : targets).add(reference(storage, choice));
                        }
                    }
                }
            }
            List<Assignment> assignments = new ArrayList<Assignment>();
            for (Assignment assignment : user.getSafeAssignments()) {
                // Assignments that are not self assigned are kept. Self-assigned ones are rebuilt
                // from the choices below.
                if (!assignment.isSelfAssigned()) {
                    assignments.add(assignment);
                }
            }
            for (User target : targets) {
                // Roles and targets are crossed: roles R1 and R2 with target U1 give (R1, U1) and
                // (R2, U1). With no roles, each target is assigned without a role; with no
                // targets, nothing is added.
                if (roles.isEmpty()) {
                    assignments.add(new Assignment(null, target));
                }
                for (User role : roles) {
                    assignments.add(new Assignment(role, target));
                }
            }
            user.setAssignments(assignments);
        }
        router.sendMessage(shiftOptions(storage, selection.getMsgKey(), user, next), connectionId);
        // The flow ends in "none" after the overview, or after an option type that is neither a
        // step nor the overview. It then sends the user's assignments to subscribers.
        if (ShiftOptions.NONE_OPTION_TYPE.equals(next)) {
            sendAssignmentUpdate(user);
        }
    }

    /**
     * The options of a step split into those chosen and those not, with every step and the
     * overview as breadcrumbs and the number chosen in each; the overview lists every choice.
     */
    static ShiftOptions shiftOptions(SytetixServerStorage storage, String msgKey, ServerDirectoryNode user, String optionType) {
        List<String> breadcrumbs = new ArrayList<String>(user.getShiftOptions().keySet());
        // Anything other than a step, or the overview when the user has steps, gets an empty
        // "none" answer.
        if (!breadcrumbs.contains(optionType) && !(ShiftOptions.OVERVIEW_OPTION_TYPE.equals(optionType) && !breadcrumbs.isEmpty())) {
            return (ShiftOptions) new ShiftOptions().reset(msgKey, new Date(), ShiftOptions.NONE_OPTION_TYPE, null, null, null, null, null, null);
        }
        breadcrumbs.add(ShiftOptions.OVERVIEW_OPTION_TYPE);
        List<User> unselected = new ArrayList<User>();
        List<User> selected = new ArrayList<User>();
        List<Integer> selectionCounts = new ArrayList<Integer>();
        int chosen = 0;
        for (String step : user.getShiftOptions().keySet()) {
            List<DirectoryObjectId> choices = CollectionUtil.safeList(user.getShiftSelections().get(step));
            // Example: two steps with 2 and 1 choices give counts [2, 1, 3]; the last is the
            // total.
            selectionCounts.add(choices.size());
            chosen += choices.size();
            for (DirectoryObjectId option : user.getShiftOptions().get(step)) {
                // In the overview every chosen option is selected and none is unselected. On a
                // step only that step's options appear.
                if (choices.contains(option) && (step.equals(optionType) || ShiftOptions.OVERVIEW_OPTION_TYPE.equals(optionType))) {
                    // Every option id must be stored, since reference throws otherwise.
                    selected.add(reference(storage, option));
                } else if (step.equals(optionType)) {
                    unselected.add(reference(storage, option));
                }
            }
        }
        // the overview shows each chosen room under its chosen unit too
        for (User unit : selected) {
            for (User room : selected) {
                // Rooms stay in the selected list as well as under their unit, and only units that
                // are themselves chosen get rooms. Example: chosen unit East and room 12 of East
                // are both listed, with room 12 also among East's children.
                if (room.isRoom() && room.getParent() != null && unit.getObjId().equals(room.getParent().getObjId())) {
                    unit.getChildren().add(room);
                }
            }
        }
        selectionCounts.add(chosen);
        return (ShiftOptions) new ShiftOptions().reset(msgKey, new Date(), optionType, unselected, selected, new ArrayList<User>(),
                breadcrumbs, null, selectionCounts);
    }

    /**
     * Copies of the other users who hold one of the roles exclusively, each with only those
     * assignments.
     */
    private List<User> exclusiveHolders(ServerDirectoryNode user, List<DirectoryObjectId> roles) {
        List<User> holders = new ArrayList<User>();
        for (ServerDirectoryNode node : storage.getNodes()) {
            List<Assignment> held = new ArrayList<Assignment>();
            for (Assignment assignment : node.getSafeAssignments()) {
                // The user's own node is skipped by identity, and only exclusive assignments with
                // a role count.
                if (node != user && assignment.isExclusive() && assignment.getRole() != null && roles.contains(assignment.getRole().getObjId())) {
                    held.add(assignment);
                }
            }
            if (!held.isEmpty()) {
                // Each holder is a reference copy carrying only the conflicting assignments, not
                // its whole set.
                User holder = reference(storage, node.getObjId());
                holder.setAssignments(held);
                holders.add(holder);
            }
        }
        return holders;
    }

    /**
     * The other users lose their exclusive assignments of the role and target pairs, and each is
     * sent a bump notification with them and an update of its assignments.
     */
    private void bump(ServerDirectoryNode user, List<DirectoryObjectId> pairs) {
        for (ServerDirectoryNode node : storage.getNodes()) {
            List<Assignment> kept = new ArrayList<Assignment>();
            List<Assignment> bumped = new ArrayList<Assignment>();
            for (Assignment assignment : node.getSafeAssignments()) {
                boolean pair = false;
                // The ids come as role and target pairs in a flat list. Example: [R1, U1, R2, U2]
                // names (R1, U1) and (R2, U2); an odd last id is ignored.
                for (int i = 0; i + 1 < pairs.size(); i += 2) {
                    pair |= assignment.getRole() != null && pairs.get(i).equals(assignment.getRole().getObjId())
                            && pairs.get(i + 1).equals(assignment.getTarget().getObjId());
                }
                (node != user && assignment.isExclusive() && pair ? bumped : kept).add(assignment);
            }
            if (!bumped.isEmpty()) {
                // Only nodes that lose an assignment are changed.
                node.setAssignments(kept);
                if (node.getConnectionId() != null) {
                    BumpNotification notification = new BumpNotification();
                    notification.reset(null, new Date(), bumped);
                    // The notification gets a message key of its own and is sent only to a
                    // connected user. The assignment update goes to subscribers either way.
                    notification.generateNewMessageKey();
                    router.sendMessage(notification, node.getConnectionId());
                }
                sendAssignmentUpdate(node);
            }
        }
    }

    /**
     * Adds or removes the user's assignments that the specifiers name; a role may be absent, as
     * for a person assigned to the user.
     */
    private synchronized void changeAssignments(List<AssignmentSpecifier> specifiers, boolean add, long connectionId) {
        ServerDirectoryNode user = storage.getUser(connectionId);
        List<Assignment> assignments = new ArrayList<Assignment>(user.getSafeAssignments());
        List<Assignment> removed = new ArrayList<Assignment>();
        for (AssignmentSpecifier specifier : CollectionUtil.safeList(specifiers)) {
            Assignment existing = null;
            // When several assignments match, the last one found is used.
            for (Assignment assignment : assignments) {
                // Specifier and assignment must match on target and on role. A missing role
                // matches only a missing role.
                if (specifier.getTarget().equals(assignment.getTarget().getObjId()) && (specifier.getRole() == null
                        ? assignment.getRole() == null : assignment.getRole() != null && specifier.getRole().equals(assignment.getRole().getObjId()))) {
                    existing = assignment;
                }
            }
            // An add is skipped when the pair is already held or the target is not stored.
            // Removing a pair that is not held does nothing.
            if (add && existing == null && storage.getNode(specifier.getTarget()) != null) {
                assignments.add(new Assignment(specifier.getRole() != null ? reference(storage, specifier.getRole()) : null,
                        reference(storage, specifier.getTarget())));
            } else if (!add && existing != null) {
                assignments.remove(existing);
                removed.add(existing);
            }
        }
        user.setAssignments(assignments);
        // The update goes out once after all specifiers, even when nothing changed.
        sendAssignmentUpdate(user);
        // the subscribers of a target the user left see the user removed from it
        for (Assignment assignment : removed) {
            ServerDirectoryNode target = storage.getNode(assignment.getTarget().getObjId());
            User parent = reference(storage, target.getObjId());
            // Each removal is sent as the target with the user as its only child.
            parent.getChildren().add(reference(storage, user.getObjId()));
            DirectoryRemove remove = new DirectoryRemove(parent);
            for (Long subscriber : target.getSubscribers()) {
                if (storage.getUser(subscriber) != null) {
                    router.sendMessage(remove, subscriber);
                }
            }
        }
    }

    /**
     * The user with its assignments goes to every connection subscribed to the user or to one of
     * its assignment targets whose user is still logged in there.
     */
    private void sendAssignmentUpdate(ServerDirectoryNode user) {
        // A target that is not stored adds no subscribers. Each connection gets at most one
        // update, since the ids are collected in a set.
        Set<Long> connectionIds = new HashSet<Long>(user.getSubscribers());
        for (Assignment assignment : user.getSafeAssignments()) {
            ServerDirectoryNode target = storage.getNode(assignment.getTarget().getObjId());
            if (target != null) {
                connectionIds.addAll(target.getSubscribers());
            }
        }
        DirectoryUpdate update = new DirectoryUpdate(new User(user));
        for (Long connectionId : connectionIds) {
            if (storage.getUser(connectionId) != null) {
                router.sendMessage(update, connectionId);
            }
        }
    }

}
