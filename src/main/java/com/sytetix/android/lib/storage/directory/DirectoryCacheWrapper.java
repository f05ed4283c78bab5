/*
 * Extends DirectoryCache and times its operations. Each override reads System.nanoTime, delegates
 * to the superclass with the same arguments, and logs the elapsed whole milliseconds under
 * TAG_DURATION. Return values pass back unchanged. A few overrides also log a "begin" line with
 * ids, sizes or flags before the call. With DirectoryLogController, these lines appear only once
 * TAG_DURATION ("runtime") is included, because every tag starts disabled.
 */
package com.sytetix.android.lib.storage.directory;

import com.sytetix.android.lib.service.app.DirectoryProxy;
import com.sytetix.protocol.vap.datamodel.Assignment;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;
import com.sytetix.protocol.vap.message.DirectoryCancel;
import com.sytetix.protocol.vap.message.DirectoryRemove;
import com.sytetix.protocol.vap.message.DirectoryResponse;
import com.sytetix.protocol.vap.message.DirectoryUpdate;
import com.sytetix.protocol.vap.message.PrefResponse;
import com.sytetix.protocol.vap.message.SearchResponse;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import static com.sytetix.android.lib.storage.directory.DirectoryLogController.TAG_CANCEL_NODE;
import static com.sytetix.android.lib.storage.directory.DirectoryLogController.TAG_CLEAR;
import static com.sytetix.android.lib.storage.directory.DirectoryLogController.TAG_DURATION;
import static com.sytetix.android.lib.storage.directory.DirectoryLogController.TAG_GET_UPDATED_NODE;
import static com.sytetix.android.lib.storage.directory.DirectoryLogController.TAG_INIT;
import static com.sytetix.android.lib.storage.directory.DirectoryLogController.TAG_SET_CHILD_RELATIONSHIP;
import static com.sytetix.android.lib.storage.directory.DirectoryLogController.TAG_TRIM_CACHE;
import static com.sytetix.android.lib.storage.directory.DirectoryLogController.TAG_UPDATE_SUBSCRIPTION_INTERVAL;

class DirectoryCacheWrapper extends DirectoryCache {
    public static final String TRACE_FILE_NAME = "sytetix.dircache.trace";


    /**
     * Passes every argument to DirectoryCache unchanged, then logs a start line under TAG_INIT.
     */
    public DirectoryCacheWrapper(User loggedInUser, String sessionToken,
            Integer directoryLimit, DirectoryProxy directoryProxy,
            DirectoryLogController logController) {
        super(loggedInUser, sessionToken, directoryLimit, directoryProxy, logController);
        log(TAG_INIT, "Loading dir cache wrapper for logging runtimes");
    }


    /**
     * Times the superclass addNode and logs the user's id. For example, a 2,500,000 ns call for id
     * "u1" logs "addNode:2 (ID : u1)". user must not be null, because its id is read after the
     * call.
     */
    @Override
    protected DirectoryNode addNode(User user, int flag) {
        long startTime = System.nanoTime();
        DirectoryNode node = super.addNode(user, flag);
        logDetailedDuration(startTime, "addNode", "ID : " + user.getObjId().getId());
        return node;
    }


    /**
     * Logs a begin line before the call and a duration line after it, both with the list size and
     * flag. If the superclass call throws, only the begin line is logged.
     */
    @Override
    protected NodesParentalInfo addNodes(List<? extends User> list, int flag) {
        long startTime = System.nanoTime();
        log(TAG_DURATION, "addNodesUpdateFlags begin (ID : " + list.size() + ") nodes to be added with flag : " + flag);
        NodesParentalInfo nodesParentalInfo = super.addNodes(list, flag);
        logDetailedDuration(startTime, "addNodesUpdateFlags", "Nodes size = " + list.size()
                + " added with flag : " + flag);
        return nodesParentalInfo;
    }


    /**
     * The overload without a flag logs only the duration, with no size.
     */
    @Override
    protected void addNodes(List<? extends User> list) {
        long startTime = System.nanoTime();
        super.addNodes(list);
        logDuration(startTime, "addNodes");
    }


    /**
     * Logs a begin line and a detailed end line, each with the user's id, so a call that throws
     * leaves only the begin line.
     */
    @Override
    protected void cacheChildNodes(User user) {
        long startTime = System.nanoTime();
        log(TAG_DURATION, "cacheChildNode begin (ID : " + user.getObjId().getId() + ")");
        super.cacheChildNodes(user);
        logDetailedDuration(startTime, "cacheChildNodes", "ID : " + user.getObjId().getId());
    }


    /**
     * The override stays synchronized because the modifier is not inherited. The clock starts once
     * the monitor is held, so time spent waiting for the lock is not counted.
     */
    @Override
    public synchronized void clear() {
        long startTime = System.nanoTime();
        super.clear();
        logDuration(startTime, TAG_CLEAR);
    }


    /**
     * Synchronized like clear; lock wait time is likewise not counted.
     */
    @Override
    public synchronized void resetCachedNodes() {
        long startTime = System.nanoTime();
        super.resetCachedNodes();
        logDuration(startTime, "resetCachedNodes");
    }


    /**
     * formerParents may be null, and its size is then logged as 0. The same detail text is logged
     * before and after the call.
     */
    @Override
    protected void updateRelationships(User user, List<Assignment> formerParents,
                                       boolean updateParentalRelationshipUpwards) {
        long startTime = System.nanoTime();
        int size = 0;
        if (formerParents != null) {
            size = formerParents.size();
        }
        log(TAG_DURATION, "updateRelationships begin (ID : "
                + user.getObjId().getId() + ") formerParents size = " + size
                + " updateParentalRelationshipUpwards = " + updateParentalRelationshipUpwards);
        super.updateRelationships(user, formerParents, updateParentalRelationshipUpwards);
        logDetailedDuration(startTime, "updateRelationships", "ID : "
                + user.getObjId().getId() + " formerParents size = " + size
                + " updateParentalRelationshipUpwards = " + updateParentalRelationshipUpwards);

    }


    /**
     * From here, unless noted, each override delegates to super with its arguments and logs only
     * its label and whole milliseconds, with no detail.
     */
    @Override
    protected void updateParentalRelationships(User userAdded) {
        long startTime = System.nanoTime();
        super.updateParentalRelationships(userAdded);
        logDuration(startTime, "updateParentalRelationships");

    }


    @Override
    protected void updateGroupedParentalRelationships(NodesParentalInfo nodesParentalInfo,
            User userAdded) {
        long startTime = System.nanoTime();
        super.updateGroupedParentalRelationships(nodesParentalInfo, userAdded);
        logDuration(startTime, "updateGroupedParentalRelationships");

    }

    @Override
    protected void setChildRelationship(DirectoryCacheNode parentNode,
            DirectoryObjectId nodeId) {
        long startTime = System.nanoTime();
        super.setChildRelationship(parentNode, nodeId);
        logDuration(startTime, TAG_SET_CHILD_RELATIONSHIP);
    }

    @Override
    protected void eraseAndUnsubscribeNodes(List<? extends User> nodesInfo) {
        long startTime = System.nanoTime();
        super.eraseAndUnsubscribeNodes(nodesInfo);
        logDuration(startTime, "eraseAndUnsubscribeNodes");
    }

    /**
     * Returns the superclass average unchanged; only the time spent computing it is logged.
     */
    @Override
    protected float getAverageUsageScore(Set<? extends User> set) {
        long startTime = System.nanoTime();
        float average = super.getAverageUsageScore(set);
        logDuration(startTime, "getAverageUsageScore");
        return average;
    }

    @Override
    protected void cancelNode(User nodeToCancel) {
        long startTime = System.nanoTime();
        super.cancelNode(nodeToCancel);
        logDuration(startTime, TAG_CANCEL_NODE);
    }

    @Override
    protected void eraseNode(User node) {
        long startTime = System.nanoTime();
        super.eraseNode(node);
        logDuration(startTime, "eraseNode");
    }

    @Override
    protected void removeNodeFromActiveDuty(DirectoryCacheNode node) {
        long startTime = System.nanoTime();
        super.removeNodeFromActiveDuty(node);
        logDuration(startTime, "removeNodeFromActiveDuty");
    }

    @Override
    protected void removeObsoleteRelationships(User user,
                                               List<Assignment> formerParents) {
        long startTime = System.nanoTime();
        super.removeObsoleteRelationships(user, formerParents);
        logDuration(startTime, "removeObsoleteRelationships");
    }

    @Override
    protected List<Assignment> getFormerParents(User node, User newNodeInfo) {
        long startTime = System.nanoTime();
        List<Assignment> formerParentList = super.getFormerParents(node, newNodeInfo);
        logDuration(startTime, "getFormerParents");
        return formerParentList;
    }


    /**
     * Logged under the label "eraseNodeAndChildren", the value of TAG_ERASE_NODE_AND_CHILDREN, not
     * under this method's own name.
     */
    @Override
    protected void eraseNodeAfterRemovingChildren(User user) {
        long startTime = System.nanoTime();
        super.eraseNodeAfterRemovingChildren(user);
        logDuration(startTime, "eraseNodeAndChildren");
    }

    /**
     * Synchronized, so the measured time starts after the lock is acquired.
     */
    @Override
    protected synchronized void removeNode(User user, boolean removeFromAssignments) {
        long startTime = System.nanoTime();
        super.removeNode(user, removeFromAssignments);
        logDuration(startTime, "removeNode");
    }

    @Override
    protected void removeChildrenNodes(User node, boolean removeFromAssignments) {
        long startTime = System.nanoTime();
        super.removeChildrenNodes(node, removeFromAssignments);
        logDuration(startTime, "removeChildrenNodes");
    }

    @Override
    protected void updateNodes(List<User> users) {
        long startTime = System.nanoTime();
        super.updateNodes(users);
        logDuration(startTime, "updateNodes");
    }

    /**
     * Logs the user's id as detail. The overload below logs the same "updateNode" label without
     * detail, which is how the two can be told apart in the log.
     */
    @Override
    protected DirectoryNode updateNode(User user, int flag) {
        long startTime = System.nanoTime();
        DirectoryNode node = super.updateNode(user, flag);
        logDetailedDuration(startTime, "updateNode", "ID : " + user.getObjId().getId());
        return node;
    }

    @Override
    protected void updateNode(DirectoryCacheNode existing,
                              DirectoryCacheNode newNode, boolean invasive) {
        long startTime = System.nanoTime();
        super.updateNode(existing, newNode, invasive);
        logDuration(startTime, "updateNode");
    }

    @Override
    protected void setActiveNodes(List<DirectoryObjectId> nodesToActivate,
                                  DirectoryListener listener) {

        long startTime = System.nanoTime();
        super.setActiveNodes(nodesToActivate, listener);
        logDuration(startTime, "setActiveNodes");

    }

    @Override
    public void setActiveChildren(DirectoryObjectId parentToActivate,
                                     Set<String> childrenTypes, DirectoryListener directoryListener) {
        long startTime = System.nanoTime();
        super.setActiveChildren(parentToActivate, childrenTypes, directoryListener);
        logDuration(startTime, "setActiveChildren");

    }

    @Override
    protected void activateChildlessNodes(DirectoryObjectId parentToActivate,
                                          List<DirectoryObjectId> nodesToActivate, Set<String> nodeTypes,
                                          DirectoryListener directoryListener) {
        long startTime = System.nanoTime();
        super.activateChildlessNodes(parentToActivate, nodesToActivate, nodeTypes, directoryListener);
        logDuration(startTime, "activateChildlessNodes");
    }

    @Override
    protected void resetActiveNodeIds(DirectoryObjectId parentId, List<DirectoryObjectId> leftoutNodeIds) {
        long startTime = System.nanoTime();
        super.resetActiveNodeIds(parentId, leftoutNodeIds);
        logDuration(startTime, "resetActiveNodeIds");
    }

    /**
     * Each processDirectoryChange overload adds the message type to its label, for example
     * "processDirectoryChange:DirectoryUpdate:4", so the overloads can be told apart.
     */
    @Override
    public void processDirectoryChange(DirectoryResponse response) {
        long startTime = System.nanoTime();
        super.processDirectoryChange(response);
        logDuration(startTime, "processDirectoryChange:DirectoryResponse");
    }

    @Override
    public void processDirectoryChange(DirectoryUpdate update) {
        long startTime = System.nanoTime();
        super.processDirectoryChange(update);
        logDuration(startTime, "processDirectoryChange:DirectoryUpdate");
    }

    @Override
    public void processDirectoryChange(DirectoryRemove remove) {
        long startTime = System.nanoTime();
        super.processDirectoryChange(remove);
        logDuration(startTime, "processDirectoryChange:DirectoryRemove");
    }

    @Override
    public void processDirectoryChange(SearchResponse searchResponse) {
        long startTime = System.nanoTime();
        super.processDirectoryChange(searchResponse);
        logDuration(startTime, "processDirectoryChange:SearchResponse");
    }

    @Override
    public void processDirectoryChange(PrefResponse prefResponse) {
        long startTime = System.nanoTime();
        super.processDirectoryChange(prefResponse);
        logDuration(startTime, "processDirectoryChange:PrefResponse");
    }

    @Override
    public void processDirectoryChange(DirectoryCancel directoryCancel) {
        long startTime = System.nanoTime();
        super.processDirectoryChange(directoryCancel);
        logDuration(startTime, "processDirectoryChange:DirectoryCancel");
    }

    @Override
    public void cancelNodes(List<DirectoryObjectId> nodesToCancel) {
        long startTime = System.nanoTime();
        super.cancelNodes(nodesToCancel);
        logDuration(startTime, "cancelNodes");
    }

    /**
     * Synchronized on this wrapper like the username overload, and timing starts after the lock is
     * held. It delegates to the five-argument superclass getUpdatedNode.
     */
    protected synchronized DirectoryCacheNode getUpdatedNode(DirectoryObjectId nodeId,
                                                             Set<String> childrenKinds, DirectoryListener listener, boolean isPersonNode,
            boolean keepSubscription, String reason) {
        long nanoTime = System.nanoTime();
        // keepSubscription and reason are passed through unchanged.
        DirectoryCacheNode node = super.getUpdatedNode(nodeId, childrenKinds, listener, keepSubscription,
                reason);
        logDuration(nanoTime, TAG_GET_UPDATED_NODE);
        return node;
    }

    /**
     * Uses the label TAG_GET_UPDATED_NODE, the same as the id-based overload, so both lookups
     * share one log label.
     */
    @Override
    public synchronized DirectoryCacheNode getUpdatedNode(SytetixCaseInsensitiveString username,
                                                          String domain, DirectoryListener directoryListener) {
        long nanoTime = System.nanoTime();
        DirectoryCacheNode node = super.getUpdatedNode(username, domain, directoryListener);
        logDuration(nanoTime, TAG_GET_UPDATED_NODE);
        return node;
    }

    /**
     * Not synchronized here, unlike the getUpdatedNode overrides.
     */
    @Override
    public DirectoryCacheNode getNodeByUsernameAndDomain(SytetixCaseInsensitiveString username,
            String domain) {
        long nanoTime = System.nanoTime();
        DirectoryCacheNode node = super.getNodeByUsernameAndDomain(username, domain);
        logDuration(nanoTime, "getNodeByUsernameAndDomain");
        return node;
    }

    /**
     * Returns the superclass result unchanged; the duration is logged whether the result is true
     * or false.
     */
    @Override
    public boolean updateSubscriptionInterval(String newCalculatedInterval,
                                              DirectoryCacheNode node, boolean resubOnChange, Set<String> childrenKinds) {
        long startTime = System.nanoTime();
        boolean result = super.updateSubscriptionInterval(newCalculatedInterval, node, resubOnChange,
                childrenKinds);
        logDuration(startTime, TAG_UPDATE_SUBSCRIPTION_INTERVAL);
        return result;
    }

    @Override
    public void calculateAndUpdateSubscriptionInterval(DirectoryCacheNode node,
                                                       Set<String> childrenKinds) {
        long startTime = System.nanoTime();
        super.calculateAndUpdateSubscriptionInterval(node, childrenKinds);
        logDuration(startTime, "calculateAndUpdateSubscriptionInterval");
    }


    @Override
    public void trimCache() {
        long startTime = System.nanoTime();
        super.trimCache();
        logDuration(startTime, TAG_TRIM_CACHE);

    }

    /**
     * Truncates elapsed nanoseconds to whole milliseconds, so 1,999,999 ns logs as 1 and anything
     * under 1 ms logs as 0. The text "label:millis" becomes the format string in
     * DirectoryLogController.log, so a label must not contain '%'.
     */
    private void logDuration(long startNanoTime, String methodName) {
        long runtime = System.nanoTime() - startNanoTime;
        logController.log(Level.INFO, TAG_DURATION, methodName + ":" + TimeUnit.NANOSECONDS.toMillis(runtime));

    }

    /**
     * Works like logDuration but adds the detail in parentheses, for example "updateNode:3 (ID :
     * 42)". The detail also becomes part of the format string.
     */
    private void logDetailedDuration(long startNanoTime, String methodName, String logDetail) {
        long runtime = System.nanoTime() - startNanoTime;
        logController.log(Level.INFO, TAG_DURATION, methodName + ":" + TimeUnit.NANOSECONDS.toMillis(runtime)
                + " (" + logDetail + ")");

    }


}
