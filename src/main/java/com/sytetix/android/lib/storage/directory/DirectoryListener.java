package com.sytetix.android.lib.storage.directory;

import java.util.List;

/**
 * Callback passed with directory cache requests and told when nodes are added, updated or removed.
 */
public interface DirectoryListener {

    /**
     * Nodes added.
     *
     * @param newMembers
     *            the new members
     */
    void nodesAdded(List<DirectoryNode> newMembers);

    /**
     * Nodes updated.
     *
     * @param updatedMembers
     *            the updated members
     */
    void nodesUpdated(List<DirectoryNode> updatedMembers);

    /**
     * Node removed.
     *
     * @param deletedMember
     *            the deleted member
     */
    void nodeRemoved(DirectoryNode deletedMember);
}
