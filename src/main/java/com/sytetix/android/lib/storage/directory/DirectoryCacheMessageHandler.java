/*
 * Runs directory-cache requests one at a time on a single background worker and also offers direct
 * reads of the cache. Each mutating or refresh call puts its arguments into a
 * DirectoryCacheMessage tagged with a DirectoryCacheMessageType constant. It wraps that message in
 * a DirectoryCacheTask aimed at either the Directory or the DirectoryCacheActions, and hands the
 * task to a one-thread executor, so queued work runs in the order it was submitted. Read calls go
 * straight to the Directory on the caller's thread and do not wait for the queue, so they see the
 * cache as it is before any pending work. The getUpdatedNode variants do both: they read the
 * current value first, then queue the refresh, and return the value from before the refresh.
 */
package com.sytetix.android.lib.storage.directory;

import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.Presence;
import com.sytetix.protocol.vap.datamodel.Profile;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;
import com.sytetix.protocol.vap.message.ChatMessage;
import com.sytetix.protocol.vap.message.DirectoryCancel;
import com.sytetix.protocol.vap.message.DirectoryRemove;
import com.sytetix.protocol.vap.message.DirectoryResponse;
import com.sytetix.protocol.vap.message.DirectoryUpdate;
import com.sytetix.protocol.vap.message.PrefResponse;
import com.sytetix.protocol.vap.message.SearchResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DirectoryCacheMessageHandler {

    /**
     * Target of the tasks for refreshes, clear, reset, caching, cancelling, incoming protocol
     * messages and subscription invalidation. Active-node, update, remove, presence, status and
     * profile tasks go to directory instead.
     */
    private DirectoryCacheActions directoryCacheActions;
    /**
     * Read directly by every synchronous getter and used as the target of the node-level tasks.
     * getDirectory also hands it out, so callers can reach it without going through the queue.
     */
    private Directory directory;
    /**
     * Unbounded backing queue of the executor, so execute never blocks or refuses a task for lack
     * of room. Pending tasks wait here for the single worker, and clearQueuedMessages empties it.
     */
    private LinkedBlockingQueue<Runnable> messageQueue;
    private ThreadPoolExecutor executor;

    public DirectoryCacheMessageHandler(Directory directory, DirectoryCacheActions directoryCacheActions) {
        this.directory = directory;
        this.directoryCacheActions = directoryCacheActions;
        this.messageQueue = new LinkedBlockingQueue<Runnable>();
        // A core and maximum size of 1 gives exactly one worker thread, created on the first
        // execute, so tasks never overlap and run first in, first out. The zero keep-alive has no
        // effect, because a core thread does not time out unless allowCoreThreadTimeOut is set.
        executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS, this.messageQueue);
    }

    public Directory getDirectory() {
        return directory;
    }

    /**
     * Make these nodes active in the cache.
     */
    public void setActiveNodesById(List<DirectoryObjectId> objectIds, DirectoryListener directoryListener) {
        // This only queues the request. The nodes become active later on the worker thread, after
        // every task submitted before this one, and the listener travels in the message for that
        // task to use.
        executor.execute(new DirectoryCacheTask(directory,
                new DirectoryCacheMessage(DirectoryCacheMessageType.SET_ACTIVE_NODES_BY_ID, directoryListener, objectIds)));
    }

    /**
     * Make these nodes active in the cache.
     */
    public void setActiveNodesById(List<DirectoryObjectId> objectIds, Set<String> requestedChildren,
                                   DirectoryListener directoryListener) {
        // Same as the overload above, but it also carries requestedChildren under a separate
        // message type, so the task can tell the two apart.
        executor.execute(new DirectoryCacheTask(directory, new DirectoryCacheMessage(
                DirectoryCacheMessageType.SET_ACTIVE_NODES_BY_ID_WITH_CHILDREN_TYPE, directoryListener, objectIds,
                requestedChildren)));
    }

    /**
     * Make these nodes active in the cache.
     */
    public void setActiveNodesByObject(List<? extends DirectoryObject> directoryNodes,
                                       DirectoryListener directoryListener) {
        // Takes directory objects instead of ids. The wildcard list type accepts a list of any
        // DirectoryObject subtype.
        executor.execute(new DirectoryCacheTask(directory, new DirectoryCacheMessage(
                DirectoryCacheMessageType.SET_ACTIVE_NODES_BY_OBJECT, directoryListener, directoryNodes)));
    }

    /**
     * Make these nodes active in the cache.
     */
    public void setActiveNodesByObject(List<? extends DirectoryObject> directoryNodes, Set<String> requestedChildren,
                                       DirectoryListener directoryListener) {
        executor.execute(new DirectoryCacheTask(directory, new DirectoryCacheMessage(
                DirectoryCacheMessageType.SET_ACTIVE_NODES_BY_OBJECT_WITH_CHILDREN_TYPE, directoryListener,
                directoryNodes, requestedChildren)));
    }

    /**
     * Make this node active in the cache.
     */
    public void setActiveNode(DirectoryObjectId requestedId, DirectoryListener directoryListener) {
        executor.execute(new DirectoryCacheTask(directory, new DirectoryCacheMessage(
                DirectoryCacheMessageType.SET_ACTIVE_NODE_BY_ID, directoryListener, requestedId)));
    }

    /**
     * Make the parent of this node active in the cache.
     */
    public void setActiveParentNode(DirectoryObjectId requestedId, DirectoryListener directoryListener) {
        // Only the child's id is queued; the task has to work out which node is the parent.
        executor.execute(new DirectoryCacheTask(directory, new DirectoryCacheMessage(
                DirectoryCacheMessageType.SET_ACTIVE_PARENT_NODE, directoryListener, requestedId)));
    }

    /**
     * Make this node active in the cache.
     */
    public void setActiveNode(DirectoryObject requestedNode, DirectoryListener directoryListener) {
        executor.execute(new DirectoryCacheTask(directory, new DirectoryCacheMessage(
                DirectoryCacheMessageType.SET_ACTIVE_NODE_BY_OBJECT, directoryListener, requestedNode)));
    }

    /**
     * Make the children of this node active in the cache.
     */
    public void setActiveChildren(DirectoryObject requestedNode, Set<String> requestedChildren,
                                  DirectoryListener directoryListener) {
        // The parent is given as an object here and as an id in the next overload. Each form has
        // its own message type, so a new variant also needs a new constant in
        // DirectoryCacheMessageType.
        executor.execute(new DirectoryCacheTask(directory, new DirectoryCacheMessage(
                DirectoryCacheMessageType.SET_ACTIVE_CHILDREN_BY_PARENT_OBJECT, directoryListener, requestedNode,
                requestedChildren)));
    }

    /**
     * Make the children of this node active in the cache.
     */
    public void setActiveChildren(DirectoryObjectId requestedId, Set<String> requestedChildren,
                                  DirectoryListener directoryListener) {
        executor.execute(new DirectoryCacheTask(directory, new DirectoryCacheMessage(
                DirectoryCacheMessageType.SET_ACTIVE_CHILDREN_BY_PARENT_ID, directoryListener, requestedId,
                requestedChildren)));
    }

    /**
     * Get the cached node for this id and request it be updated.
     */
    public DirectoryNode getUpdatedNode(DirectoryObjectId node, Set<String> requestedChildren,
                                        DirectoryListener directoryListener) {
        // The cached value is read on the caller's thread before the refresh is queued, so the
        // returned node never reflects this refresh. Fresh data comes only through the queued
        // task.
        DirectoryNode cachedNode = directory.getSafeCachedNode(node);
        executor.execute(new DirectoryCacheTask(directory, new DirectoryCacheMessage(
                DirectoryCacheMessageType.GET_UPDATED_NODE_BY_OBJECT_ID, directoryListener, node, requestedChildren)));
        return cachedNode;
    }

    /**
     * Get the cached node for this username or extension and request it be updated.
     */
    public DirectoryNode getUpdatedNode(String node, Set<String> requestedChildren,
                                        DirectoryListener directoryListener) {
        // Same read-then-queue order as above, but keyed by a username or extension string through
        // getSafeCachedUser.
        DirectoryNode cachedNode = directory.getSafeCachedUser(node);
        executor.execute(new DirectoryCacheTask(directory, new DirectoryCacheMessage(
                DirectoryCacheMessageType.GET_UPDATED_NODE_BY_ID, directoryListener, node, requestedChildren)));
        return cachedNode;
    }

    /**
     * Request that the node for this object be updated.
     */
    public void getUpdatedNode(DirectoryObject node, Set<String> requestedChildren, DirectoryListener directoryListener) {
        // Unlike the id and string overloads, this one returns nothing, so the caller gets no
        // cached snapshot.
        executor.execute(new DirectoryCacheTask(directory, new DirectoryCacheMessage(
                DirectoryCacheMessageType.GET_UPDATED_NODE_BY_OBJECT, directoryListener, node, requestedChildren)));
    }

    public void getUpdatedNode(DirectoryObject node, Set<String> requestedChildren, DirectoryListener directoryListener,
                               boolean forceUpdate, boolean active) {
        // forceUpdate and active travel in the message to the task. The
        // GET_UPDATED_NODE_BY_OBJECT_FORCE_UPDATE type separates this call from the three-argument
        // overload.
        executor.execute(new DirectoryCacheTask(directory, new DirectoryCacheMessage(
                DirectoryCacheMessageType.GET_UPDATED_NODE_BY_OBJECT_FORCE_UPDATE, directoryListener, node,
                requestedChildren, forceUpdate, active)));
    }

    public boolean isNodeCached(DirectoryObjectId objectId) {
        // Synchronous, like every getter below: it answers from the cache as it is now, without
        // waiting for queued tasks. A node just passed to cacheNode may therefore still be
        // reported as absent.
        return directory.isNodeCached(objectId);
    }

    /**
     * Get node from cache. Do not populate node
     */
    public DirectoryNode getCachedNode(DirectoryObjectId objectId) {
        return directory.getCachedNode(objectId);
    }

    /**
     * Get node from cache. Populate node if in cache but not in user-land cache
     */
    public DirectoryNode getSafeCachedNode(DirectoryObjectId objectId) {
        return directory.getSafeCachedNode(objectId);
    }

    /**
     * Get node from cache by username and domain.
     */
    public DirectoryNode getCachedNode(String id, String objType) {
        return directory.getCachedNode(id, objType);
    }

    /**
     * Get node from cache for this object.
     */
    public DirectoryNode getCachedNode(DirectoryObject node) {
        return directory.getCachedNode(node);
    }

    /**
     * Get multiple nodes from the cache.
     */
    public List<DirectoryNode> getCachedNodesById(List<DirectoryObjectId> objectIds) {
        return directory.getCachedNodesById(objectIds);
    }

    /**
     * Get multiple nodes from the cache.
     */
    public List<DirectoryNode> getCachedNodesByObject(List<? extends DirectoryObject> directoryNodes) {
        return directory.getCachedNodesByObject(directoryNodes);
    }

    /**
     * Get cached children of this node.
     */
    public List<DirectoryNode> getCachedChildren(DirectoryObjectId parentId, Set<String> requestedChildren) {
        return directory.getCachedChildren(parentId, requestedChildren);
    }

    /**
     * Get cached children of this building by hardware location from the cache.
     */
    public List<DirectoryNode> getCachedLocationChildren(String hardwareLocation) {
        return directory.getCachedLocationChildren(hardwareLocation);
    }

    /**
     * Get ids in cache that are attached to the directory root.
     */
    public List<DirectoryObjectId> getCachedDirectoryRootIds() {
        return directory.getCachedDirectoryRootIds();
    }

    /**
     * Get building ids in cache.
     */
    public List<DirectoryObjectId> getCachedBuildingIds() {
        return directory.getCachedBuildingIds();
    }

    /**
     * Get department ids in cache.
     */
    public List<DirectoryObjectId> getCachedDepartmentIds() {
        return directory.getCachedDepartmentIds();
    }

    /**
     * Get team ids in cache.
     */
    public List<DirectoryObjectId> getCachedTeamIds() {
        return directory.getCachedTeamIds();
    }

    /**
     * Get contact ids in cache.
     */
    public List<DirectoryObjectId> getCachedContactIds() {
        return directory.getCachedContactIds();
    }

    /**
     * The logged-in-user accessors read Directory directly, so a refreshLoggedInUser still waiting
     * in the queue has not yet changed what they return.
     */
    public DirectoryNode getLoggedInUser() {
        return directory.getLoggedInUser();
    }

    public DirectoryObjectId getLoggedInUserId() {
        return directory.getLoggedInUserId();
    }

    public boolean isLoggedInUser(DirectoryNode node) {
        return directory.isLoggedInUser(node);
    }

    public boolean isLoggedInUser(DirectoryObjectId objectId) {
        return directory.isLoggedInUser(objectId);
    }

    public DirectoryNode getCachedUser(String extension) {
        return directory.getCachedUser(extension);
    }

    public DirectoryNode getSafeCachedUser(String extension) {
        return directory.getSafeCachedUser(extension);
    }

    public DirectoryNode getCachedLocation(String hardwareLocation) {
        return directory.getCachedLocation(hardwareLocation);
    }

    public DirectoryNode getCachedDepartment(String hardwareDepartment) {
        return directory.getCachedDepartment(hardwareDepartment);
    }


    public void removeNode(DirectoryObjectId objectId, DirectoryListener directoryListener) {
        // Removal happens on the worker thread, so a getter called right after this may still
        // return the node.
        executor.execute(new DirectoryCacheTask(directory, new DirectoryCacheMessage(
                DirectoryCacheMessageType.REMOVE_NODE, directoryListener, objectId)));
    }

    /**
     * Request more users within this node, starting at the given position, in the given sort order.
     */
    public void requestMoreUsersWithinNode(DirectoryObjectId objectId, Integer startPosition, String sortOrder,
                                           DirectoryListener directoryListener) {
        // startPosition is a boxed Integer and is passed on unchanged, so a null reaches the task
        // as it is.
        executor.execute(new DirectoryCacheTask(directory, new DirectoryCacheMessage(
                DirectoryCacheMessageType.REQUEST_MORE_USERS, directoryListener, objectId, startPosition, sortOrder)));
    }

    /**
     * Get the cached node for this username and domain and request it be updated.
     *
     * @return see {@link DirectoryNode}
     */
    public DirectoryNode getUpdatedNode(SytetixCaseInsensitiveString username, String domain,
                                        DirectoryListener directoryListener) {
        // The synchronous lookup by username and domain comes first and the refresh is queued
        // after it, so the returned node is the value from before the refresh.
        DirectoryNode cachedNode = directory.getNodeByUsernameAndDomain(username, domain);
        executor.execute(new DirectoryCacheTask(directory, new DirectoryCacheMessage(
                DirectoryCacheMessageType.GET_UPDATED_NODE_BY_USERNAME_DOMAIN, directoryListener, username, domain)));
        return cachedNode;
    }

    /**
     * Get the cached nodes for these usernames and domain and request they be updated.
     *
     * @param usernames a list of usernames on the same domain
     * @param domain    the domain all the usernames can be found
     * @return the nodes already in the cache
     */
    public List<DirectoryNode> getUpdatedNodes(List<SytetixCaseInsensitiveString> usernames,
                                               String domain, DirectoryListenerWithEvents directoryListenerWithEvents) {
        // One lookup per username, and misses are dropped instead of kept as null. The result can
        // therefore be shorter than usernames, and its positions need not match: three usernames
        // with only the second one cached give a one-element list. An empty usernames list gives
        // an empty list and still queues a refresh.
        List<DirectoryNode> cachedNodes = new ArrayList<DirectoryNode>();
        for (SytetixCaseInsensitiveString username : usernames) {
            DirectoryNode cachedNode = directory.getNodeByUsernameAndDomain(username, domain);
            if (cachedNode != null) {
                cachedNodes.add(cachedNode);
            }
        }
        // One message carries the whole usernames list, so the refresh for all of them is a single
        // task. This listener is a DirectoryListenerWithEvents.
        executor.execute(new DirectoryCacheTask(directory, new DirectoryCacheMessage(
                DirectoryCacheMessageType.GET_UPDATED_NODE_BY_USERNAMES_DOMAIN, directoryListenerWithEvents, usernames, domain)));
        return cachedNodes;
    }

    /**
     * Get the cached node for this extension and request it be updated.
     *
     * @return see {@link DirectoryNode}
     */
    public DirectoryNode getUpdatedNodeByExtension(String extension, DirectoryListener directoryListener) {
        // Looks up through getNodeByExtension, whereas the getUpdatedNode(String, ...) overload
        // uses getSafeCachedUser.
        DirectoryNode cachedNode = directory.getNodeByExtension(extension);
        executor.execute(new DirectoryCacheTask(directory, new DirectoryCacheMessage(
                DirectoryCacheMessageType.GET_UPDATED_NODE_BY_EXTN, directoryListener, extension)));
        return cachedNode;
    }

    public void refreshLoggedInUser() {
        // The listener is null, so no callback is tied to this call; the caller only queues the
        // work.
        executor.execute(new DirectoryCacheTask(directoryCacheActions, new DirectoryCacheMessage(
                DirectoryCacheMessageType.REFRESH_LOGGED_IN_USER, null)));
    }

    public void refreshTeams() {
        executor.execute(new DirectoryCacheTask(directoryCacheActions, new DirectoryCacheMessage(
                DirectoryCacheMessageType.REFRESH_TEAMS, null)));
    }

    public void deactivateActiveNodes() {
        // Without a set, DEACTIVATE_ALL_NODES is sent. The overload below sends a different type
        // together with the children types.
        executor.execute(new DirectoryCacheTask(directory, new DirectoryCacheMessage(
                DirectoryCacheMessageType.DEACTIVATE_ALL_NODES, null)));
    }

    public void deactivateActiveNodes(Set<String> activeChildren) {
        executor.execute(new DirectoryCacheTask(directory, new DirectoryCacheMessage(
                DirectoryCacheMessageType.DEACTIVATE_ALL_NODES_AND_CHILDREN_TYPES, null, activeChildren)));
    }

    public void setPresence(Presence presence) {
        // Presence, status and profile changes are queued like everything else, so they apply only
        // after the tasks submitted before them have finished.
        executor.execute(new DirectoryCacheTask(directory, new DirectoryCacheMessage(
                DirectoryCacheMessageType.SET_PRESENCE, null, presence)));
    }

    public void setStatus(String status) {
        executor.execute(new DirectoryCacheTask(directory, new DirectoryCacheMessage(
                DirectoryCacheMessageType.SET_STATUS, null, status)));
    }

    public void setPresenceAndStatus(Presence presence, String status) {
        executor.execute(new DirectoryCacheTask(directory, new DirectoryCacheMessage(
                DirectoryCacheMessageType.SET_PRESENCE_STATUS, null, presence, status)));
    }

    public void updateProfile(Profile profile, String pin) {
        // The pin travels in the message payload next to the profile.
        executor.execute(new DirectoryCacheTask(directory, new DirectoryCacheMessage(
                DirectoryCacheMessageType.UPDATE_PROFILE, null, profile, pin)));
    }

    public void clear() {
        // This is queued, not immediate: tasks submitted earlier still run first, and tasks
        // submitted afterwards run after the clear. Calling clearQueuedMessages first drops
        // pending tasks that have not started.
        executor.execute(new DirectoryCacheTask(directoryCacheActions, new DirectoryCacheMessage(
                DirectoryCacheMessageType.CLEAR, null)));
    }

    public void resetCachedNodes() {
        executor.execute(new DirectoryCacheTask(directoryCacheActions, new DirectoryCacheMessage(
                DirectoryCacheMessageType.RESET_CACHED_NODES, null)));
    }

    public void clearQueuedMessages() {
        // Removes only tasks that have not started; a task already on the worker thread runs to
        // the end. Dropped tasks never run, so they never serve any listener they carried.
        // getQueue returns messageQueue, the queue given to the constructor.
        executor.getQueue().clear();
    }

    public void cacheNode(DirectoryObjectId objectId, Set<String> requestedChildren) {
        // cacheNode and cacheNodes go to directoryCacheActions, not to directory as the setActive
        // calls do.
        executor.execute(new DirectoryCacheTask(directoryCacheActions, new DirectoryCacheMessage(
                DirectoryCacheMessageType.CACHE_NODE, null, objectId, requestedChildren)));
    }

    public void cacheNodes(Set<DirectoryObjectId> objectIds, Set<String> requestedChildren) {
        // The ids arrive as a Set, so duplicates are already merged before the request is queued.
        executor.execute(new DirectoryCacheTask(directoryCacheActions, new DirectoryCacheMessage(
                DirectoryCacheMessageType.CACHE_MULTIPLE_NODES, null, objectIds, requestedChildren)));
    }

    public void cancelNodes(List<DirectoryObjectId> nodes) {
        executor.execute(new DirectoryCacheTask(directoryCacheActions, new DirectoryCacheMessage(
                DirectoryCacheMessageType.CANCEL_NODES, null, nodes)));
    }

    public void processDirectoryChange(DirectoryResponse directoryResponse) {
        // Each incoming protocol message has its own overload and message type, and all of them go
        // to directoryCacheActions with no listener. They are handled in arrival order on the same
        // queue as local requests.
        executor.execute(new DirectoryCacheTask(directoryCacheActions, new DirectoryCacheMessage(
                DirectoryCacheMessageType.PROCESS_DIRECTORY_RESPONSE, null, directoryResponse)));
    }

    public void processDirectoryChange(ChatMessage chatMessage) {
        executor.execute(new DirectoryCacheTask(directoryCacheActions, new DirectoryCacheMessage(
                DirectoryCacheMessageType.PROCESS_CHAT_MESSAGE, null, chatMessage)));
    }

    public void processDirectoryChange(DirectoryUpdate directoryUpdate) {
        executor.execute(new DirectoryCacheTask(directoryCacheActions, new DirectoryCacheMessage(
                DirectoryCacheMessageType.PROCESS_DIRECTORY_UPDATE, null, directoryUpdate)));
    }

    public void processDirectoryChange(DirectoryRemove directoryRemove) {
        executor.execute(new DirectoryCacheTask(directoryCacheActions, new DirectoryCacheMessage(
                DirectoryCacheMessageType.PROCESS_DIRECTORY_REMOVE, null, directoryRemove)));
    }

    public void processDirectoryChange(DirectoryCancel directoryCancel) {
        executor.execute(new DirectoryCacheTask(directoryCacheActions, new DirectoryCacheMessage(
                DirectoryCacheMessageType.PROCESS_DIRECTORY_CANCEL, null, directoryCancel)));
    }

    public void processDirectoryChange(SearchResponse searchResponse) {
        executor.execute(new DirectoryCacheTask(directoryCacheActions, new DirectoryCacheMessage(
                DirectoryCacheMessageType.PROCESS_SEARCH_RESPONSE, null, searchResponse)));
    }

    public void processDirectoryChange(PrefResponse prefResponse) {
        executor.execute(new DirectoryCacheTask(directoryCacheActions, new DirectoryCacheMessage(
                DirectoryCacheMessageType.PROCESS_PREF_RESPONSE, null, prefResponse)));
    }

    public void updateRequestedChildren(DirectoryObjectId id, Set<String> requestedChildren) {
        // Unlike most changes, this one is not queued: it updates the Directory directly on the
        // caller's thread. It can therefore take effect before tasks submitted earlier, and it can
        // run while the worker is busy.
        directory.updateRequestedChildren(id, requestedChildren);
    }

    public void invalidatePersonSubscriptions() {
        // Queued to directoryCacheActions with no payload besides the type.
        executor.execute(new DirectoryCacheTask(directoryCacheActions, new DirectoryCacheMessage(
                DirectoryCacheMessageType.INVALIDATE_PERSON_SUB, null)));
    }
}
