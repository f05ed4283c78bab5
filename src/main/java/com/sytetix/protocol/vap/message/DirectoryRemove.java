package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.User;

import java.util.Date;
import java.util.List;

/**
 * Message for removing directory nodes from the client directory
 */
public class DirectoryRemove extends DirectoryUpdate {

    /**
     * Constructor for DirectoryRemove message
     *
     * @param nodes The User nodes to remove
     */
    public DirectoryRemove(String msgKey, Date msgTime, List<User> nodes) {
        super(msgKey, msgTime, nodes);
    }

    /**
     * Constructor for DirectoryRemove message
     *
     * @param nodes The User nodes to remove
     */
    public DirectoryRemove(List<User> nodes) {
        super(nodes);
    }

    /**
     * Constructor for DirectoryRemove message
     *
     * @param node The User node to remove
     */
    public DirectoryRemove(String msgKey, Date msgTime, User node) {
        super(msgKey, msgTime, node);
    }

    /**
     * Constructor for DirectoryRemove message
     *
     * @param node The User node to remove
     */
    public DirectoryRemove(User node) {
        super(node);
    }

    @Override
    public VapMessage reset(String msgKey, Date msgTime, List<User> nodes, boolean preserveOrderAndHierarchy) {
        // The flag is ignored; only the type name, key, time and nodes are set.
        super.reset("directory_remove", msgKey, msgTime);
        this.nodes = nodes;
        return this;
    }

    @Override
    public String getMinimumLog() {
        // Passing null makes the helper create a new JSON object. Nodes are logged under "nodes",
        // or under "ids" when they are specifiers with an id.
        return DirectoryLogUtil.setCollectionJsonFields(null, "nodes", nodes).toString();
    }
}
