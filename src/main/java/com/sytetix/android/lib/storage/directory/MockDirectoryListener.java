/*
 * Test double for DirectoryListener that records, in call order, every node passed to nodesAdded,
 * nodeRemoved and nodesUpdated in three lists until clearHistory empties them.
 */
package com.sytetix.android.lib.storage.directory;

import java.util.ArrayList;
import java.util.List;

public class MockDirectoryListener implements DirectoryListener {

    /**
     * These lists are package-private, so tests in this package can read the recorded nodes
     * directly.
     */
    List<DirectoryNode> nodesAdded = new ArrayList<DirectoryNode>();
    List<DirectoryNode> nodesRemoved = new ArrayList<DirectoryNode>();
    List<DirectoryNode> nodesUpdated = new ArrayList<DirectoryNode>();

    public void clearHistory() { nodesAdded.clear(); nodesRemoved.clear(); nodesUpdated.clear(); }
    @Override
    public void nodesAdded(List<DirectoryNode> nodes) {
        nodesAdded.addAll(nodes);
    }

    @Override
    public void nodeRemoved(DirectoryNode node) {
        nodesRemoved.add(node);
    }

    @Override
    public void nodesUpdated(List<DirectoryNode> nodes) {
        nodesUpdated.addAll(nodes);
    }
}
