/*
 * Test double for DirectoryProxy that records directory requests instead of sending them.
 * requestDirectoryObject, requestUpdate and the two requestDirectory overloads that take children
 * types add those types to one shared set and store the id with its subscription interval. Tests
 * read these values back through the getters. The other request methods do nothing, and those that
 * return a String return null. reset swaps in new collections, so sets returned by earlier getter
 * calls keep their old contents.
 */
package com.sytetix.android.lib.storage.directory;

import com.sytetix.android.lib.service.app.DirectoryProxy;
import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.Profile;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MockDirectoryProxy implements DirectoryProxy {

    private Set<String> requestedChildrenTypes = new HashSet<String>();
    /**
     * Maps each requested id to its subscriptionInterval value. A repeated id keeps only the latest value,
     * and requestDirectoryObject stores null.
     */
    private Map<DirectoryObjectId, String> requestedObjId = new HashMap<DirectoryObjectId, String>();

    @Override
    public void requestDirectory(DirectoryObjectId objId, Set<String> childrenTypes, String subscriptionInterval) {
        // Types from every call are merged into one set, so tests see the union of all requested
        // types, not just those of the latest call.
        requestedChildrenTypes.addAll(CollectionUtil.safeSet(childrenTypes));
        requestedObjId.put(objId, subscriptionInterval);
    }

    @Override
    public void requestDirectoryObject(DirectoryObjectId objId, Set<String> childrenTypes) {
        requestedChildrenTypes.addAll(CollectionUtil.safeSet(childrenTypes));
        requestedObjId.put(objId, null);
    }

    @Override
    public void requestUpdate(DirectoryObjectId objId, Set<String> childrenTypes, String subscriptionInterval) {
        requestedChildrenTypes.addAll(CollectionUtil.safeSet(childrenTypes));
        requestedObjId.put(objId, subscriptionInterval);
    }

    @Override
    public void requestDirectory(DirectoryObjectId objId, Set<String> childrenTypes, String subscriptionInterval, boolean subscribe) {
        requestedChildrenTypes.addAll(CollectionUtil.safeSet(childrenTypes));
        requestedObjId.put(objId, subscriptionInterval);
    }

    public Set<String> getRequestedChildrenTypes() {
        return requestedChildrenTypes;
    }

    /**
     * This returns the map's live key view, which reflects later requests until reset replaces the
     * map.
     */
    public Set<DirectoryObjectId> getRequestedObjIds() {
        return requestedObjId.keySet();
    }

    public String getSubscriptionTimeForRequestedNodeId(DirectoryObjectId objId) {
        return requestedObjId.get(objId);
    }

    public void reset() {
        requestedChildrenTypes = new HashSet<String>();
        requestedObjId = new HashMap<DirectoryObjectId, String>();
    }

    @Override
    public void requestDirectoryRoot() {

    }

    @Override
    public void requestBuildings() {

    }

    @Override
    public void requestDepartments() {

    }

    @Override
    public void requestTeams() {

    }

    /**
     * This search overload takes a find string and a last-modified value and records nothing, so
     * searches leave no trace in the getters.
     */
    public void requestDirectory(DirectoryObjectId objId, String findString,
                                   String lastModified, boolean subscribe) {

    }

    @Override
    public String requestUser(String accountId) {
        return null;
    }

    @Override
    public String requestUser(String account, String domain) {
        return null;
    }

    @Override
    public String requestUsers(List<String> accounts, String domain, boolean subscribe) {
        return null;
    }

    @Override
    public void requestUsersWithinNode(DirectoryObjectId directoryObjectId, int start, int limit, String sortField) {

    }

    @Override
    public void updateProfile(Profile profile, String pin) {

    }

    @Override
    public void startGroupingReqs() {

    }

    @Override
    public void stopGroupingReqs() {

    }

    @Override
    public void unsubscribe(List<DirectoryObjectId> objIds) {

    }

}
