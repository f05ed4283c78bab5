/*
 * Holds a server-sent directory_update message carrying a list of User nodes, and reports that it
 * can arrive as multiple responses. Both kinds of constructor route through reset overloads, and
 * the single-node path wraps the node in a one-element list before calling the list reset. Because
 * that call is virtual, a subclass override such as DirectoryResponse's decides the message type.
 * Printouts list each node's printable id tag, and when abridged they first add a count line.
 */
package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.datamodel.VapDataType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Unsolicited updates sent by the server when changes are made to directory entries the client cares about.
 */
public class DirectoryUpdate extends AsyncVapMessage {

    /**
     * DirectoryResponse's reset assigns this field directly.
     */
    protected List<User> nodes;

    public DirectoryUpdate(String msgKey, Date sent, List<User> nodes) {
        reset(msgKey, sent, nodes, true);
    }

    public DirectoryUpdate(List<User> nodes) {
        this(generateKey(), now(), nodes);
    }

    public DirectoryUpdate(String msgKey, Date sent, User node) {
        reset(msgKey, sent, node, true, 0);
    }

    public DirectoryUpdate(User node) {
        this(generateKey(), now(), node);
    }

    public VapMessage reset(String msgKey, Date sent, List<User> nodes, boolean init) {
        super.reset("directory_update", msgKey, sent);
        this.nodes = nodes;
        return this;
    }

    public VapMessage reset(String msgKey, Date sent, User node, boolean init, int unused) {
        List<User> nodes = new ArrayList<User>();
        nodes.add(node);
        return reset(msgKey, sent, nodes, init);
    }

    public VapMessage reset(String msgKey, User node) {
        return reset(msgKey, now(), node, true, 0);
    }

    public VapMessage reset(User node) {
        return reset(generateKey(), now(), node, true, 0);
    }

    @Override
    public VapMessage reset() {
        return reset(null, null, (List<User>) null, true);
    }

    /**
     * @see VapMessage#appendFieldsToString(StringBuffer)
     */
    @Override
    protected void appendFieldsToString(StringBuffer sb) {
        super.appendFieldsToString(sb);
        // The count line is added on top of the per-node lines below, not instead of them.
        if (VapDataType.abridgePrintouts) {
            // CollectionUtil.safeList makes the count read zero for a null list, so a message
            // after reset() reports zero nodes through getNumberAgreement.
            sb.append("[abridged] contains " + StringUtil.getNumberAgreement(CollectionUtil.safeList(nodes).size(), "node", "nodes"));
            sb.append("\n");
        }
        // nodes is null right after reset().
        for (User nodeData : CollectionUtil.safeList(nodes)) {
            sb.append(nodeData.getPrintableIdTag() + "\n");
        }
    }

    public List<User> getNodes() {
        return nodes;
    }

    @Override
    public String getMinimumLog() {
        return DirectoryLogUtil.setCollectionJsonFields(null, "nodes", nodes).toString();
    }

    @Override
    public boolean multipleResponses() {
        return true;
    }
}
