package com.sytetix.android.lib.storage.directory;

import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.Presence;
import com.sytetix.protocol.vap.datamodel.Profile;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Lookup and activation interface for directory nodes. Methods that take a DirectoryListener
 * report their results through that listener.
 */
public interface Directory {

    /**
     * Returns whether or not the node is cached in the application.
     */
    public boolean isNodeCached(DirectoryObjectId id);

    /**
     * Returns whether or not the node is cached in the active memory set.
     */
    public boolean isNodeActive(DirectoryObjectId id);

    /**
     * Returns the node from the cache. If the node does not exist, this method
     * returns null.
     */
    public DirectoryNode getCachedNode(DirectoryObjectId id);

    /**
     * Returns the node from the cache. If the node does not exist, this
     * method will return a safe node with limited capabilities.
     */
    public DirectoryNode getSafeCachedNode(DirectoryObjectId id);

    /**
     * Returns the node from the cache. If the node does not exist, this
     * method will return a safe node with limited capabilities.
     */
    public DirectoryNode getSafeCachedUser(String id);

    /**
     * Returns the node from the cache. If the node does not exist, this
     * method will return a safe node with limited capabilities.
     */
    public DirectoryNode getUpdatedNode(DirectoryObject profile,
                                        Set<String> attributes, DirectoryListener listener);

    /**
     * Returns the node from the cache. If the node does not exist, this
     * method will return a safe node with limited capabilities.
     */
    public DirectoryNode getUpdatedNode(DirectoryObject profile,
                                        Set<String> attributes, DirectoryListener listener,
                                        boolean includeMembers, String directorySearchRegex);

    /**
     * Looks up a node by a profile object instead of by DirectoryObjectId.
     */
    public DirectoryNode getCachedNode(DirectoryObject profile);

    public DirectoryNode getCachedNode(String id,
                                       String objType);

    /**
     * Returns a list of nodes from the cache. For each node that does not
     * exist, this method will return a safe node with limited capabilities.
     */
    public List<DirectoryNode> getCachedNodesById(
            List<DirectoryObjectId> ids);

    /**
     * Returns a list of nodes from the cache. If a node does not exist,
     * this method will only return a safe node for users with limited
     * capabilities.
     */
    public List<DirectoryNode> getCachedNodesByObject(
            Collection<? extends DirectoryObject> profiles);

    /**
     * Gets or updates the node for an id of a specific type. If the node does
     * not exist, this method will return a safe node with limited
     * capabilities. If requesting a user, this method will return null.
     */
    public DirectoryNode getUpdatedNode(DirectoryObjectId id,
                                        Set<String> attributes, DirectoryListener listener);

    /**
     * Takes the id as a plain String instead of a DirectoryObjectId.
     */
    public DirectoryNode getUpdatedNode(String id, Set<String> attributes,
                                        DirectoryListener listener);

    public DirectoryNode getCachedLocation(String city);

    /**
     * Returns a list of child locations for a given location key
     */
    public List<DirectoryNode> getCachedLocationChildren(String locationKey);

    public List<DirectoryObjectId> getCachedDirectoryRootIds();

    public List<DirectoryObjectId> getCachedDepartmentIds();

    public List<DirectoryObjectId> getCachedTeamIds();

    public DirectoryNode getCachedDepartment(String departmentId);

    /**
     * Returns a DirectoryCacheNode rather than a DirectoryNode, like getNodeByExtension.
     */
    public DirectoryCacheNode getUpdatedNodeByExtension(String extension,
                                                        DirectoryListener listener);

    /**
     * Adds the given ids and object to the cache DB and cache object.
     */
    public void setActiveNodesById(List<DirectoryObjectId> profiles,
                                   Set<String> attributes, DirectoryListener listener);

    /**
     * Accepts a list of any DirectoryObject subtype. This overload takes no attribute set.
     */
    public void setActiveNodesByObject(
            List<? extends DirectoryObject> profiles,
            DirectoryListener listener);

    public void setActiveNodesByObject(
            List<? extends DirectoryObject> profiles,
            Set<String> attributes, DirectoryListener listener);

    /**
     * Counterpart of the id overload above, without an attribute set.
     */
    public void setActiveNodesById(List<DirectoryObjectId> ids,
                                   DirectoryListener listener);

    public void setActiveChildren(DirectoryObjectId id, Set<String> attributeKeys,
                                  DirectoryListener listener);

    public void setActiveChildren(DirectoryObject profile, Set<String> attributeKeys,
                                  DirectoryListener listener);

    /**
     * startPosition is a boxed Integer, so the signature admits null.
     */
    public void requestMoreUsersWithinNode(DirectoryObjectId parentId, Integer startPosition, String sortOrder);

    /**
     * Sets presence and status in one call. setPresence and setStatus each change only one of
     * them.
     */
    public void setPresenceAndStatus(Presence presence, String status);

    public void setPresence(Presence presence);

    public void setStatus(String status);

    /**
     * Adds the given ids and node to the cache DB and cache object.
     */
    public void setActiveNode(DirectoryObjectId id,
                              DirectoryListener listener);

    public void setActiveParentNode(DirectoryObjectId id,
                                    DirectoryListener listener);

    public DirectoryObjectId getActiveParentId();

    public void deactivateActiveNodes();

    /**
     * Exceptions are given as plain strings, not as DirectoryObjectId values.
     */
    public void deactivateActiveNodes(Set<String> exceptions);

    public void removeNode(DirectoryObjectId id);

    public int getDirectorySize();

    public int getActiveNodesSize();

    public DirectoryObjectId getLoggedInUserId();

    public DirectoryNode getLoggedInUser();

    public boolean isLoggedInUser(DirectoryObjectId id);

    public boolean isLoggedInUser(DirectoryNode node);

    public void updateProfile(Profile profile,
                              final String pin);

    public DirectoryCacheNode getNodeByExtension(String extension);

    public void setActiveNode(DirectoryObject profile,
                              DirectoryListener listener);

    /**
     * The username is case-insensitive; the domain is a plain String.
     */
    public DirectoryCacheNode getNodeByUsernameAndDomain(SytetixCaseInsensitiveString username, String domain);

    /**
     * Unlike getCachedLocationChildren, this takes a parent id and an attribute set.
     */
    public List<DirectoryNode> getCachedChildren(DirectoryObjectId parentId, Set<String> attributes);

    public void refreshTeams();

    public void updateRequestedChildren(DirectoryObjectId parentId, Set<String> attributes);

    public List<DirectoryObjectId> getCachedBuildingIds();

    public List<DirectoryObjectId> getCachedContactIds();

    /**
     * Takes a plain String id, unlike getCachedNode(DirectoryObjectId).
     */
    public DirectoryNode getCachedUser(String alarmingUserId);

    /**
     * Returns a list immediately and also reports through a listener that receives events.
     */
    public List<DirectoryNode> getUpdatedNodes(List<SytetixCaseInsensitiveString> usernames, String domain, DirectoryListenerWithEvents listener);

    public DirectoryNode getUpdatedNode(SytetixCaseInsensitiveString c, String domain, DirectoryListener l);
}
