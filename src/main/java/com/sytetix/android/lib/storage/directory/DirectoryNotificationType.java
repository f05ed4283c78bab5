/*
 * Integer codes 0 to 8, visible only inside this package, that label kinds of directory
 * notification: node removal, additions, updates, their parent-node variants, search results and
 * departments.
 */
package com.sytetix.android.lib.storage.directory;

public class DirectoryNotificationType {
    static final int NODE_REMOVED = 0;
    static final int NODES_ADDED = 1;
    static final int NODES_UPDATED = 2;
    static final int PARENT_NODES_ADDED = 3;
    static final int PARENT_NODE_REMOVED = 4;
    static final int PARENT_NODES_UPDATED = 5;
    static final int SEARCH_RECEIVED = 6;
    static final int LOAD_MORE_SEARCH_RECEIVED = 7;
    static final int DEPARTMENTS_RECEIVED = 8;
}
