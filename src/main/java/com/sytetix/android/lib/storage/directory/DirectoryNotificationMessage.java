package com.sytetix.android.lib.storage.directory;

import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.message.SearchResponse;

import java.util.List;

/**
 * Wraps a notification from the directory to the listeners
 * 
 */
public class DirectoryNotificationMessage<T> {

    // ------------------------------------------------------------
    //
    // CONSTANTS
    //
    // ------------------------------------------------------------

    /**
     * Will notify listeners that a node has been removed. A non list object is expected
     */
    public static final int   NODE_REMOVED_MESSAGE            = 0;

    /**
     * Will notify listeners that a list of nodes was added. A list of DirectoryNodes is expected
     */
    public static final int   NODE_ADDED_MESSAGE              = 1;
    
    /**
     * Will notify listeners that a list of nodes was received. A list of DirectoryNodes is expected
     */
    public static final int   NODE_RECEIVED_MESSAGE           = 2;

    /**
     * Will notify listeners that parent nodes were added. A list of DirectoryNodes is expected
     */
    public static final int   PARENT_NODES_ADDED_MESSAGE      = 3;
    
    /**
     * Will notify listeners that a parent removed. A non list object is expected
     */
    public static final int   PARENT_NODE_REMOVED_MESSAGE     = 4;
    
    /**
     * Will notify listeners that an update of parent nodes was received. A list of DirectoryNodes is expected
     */
    public static final int   PARENT_NODES_RECEIVED_MESSAGE   = 5;

    /**
     * Will notify the listener that a search was received
     * The message has to be a <code>SearchResponse</code>
     */
    public static final int   SEARCH_RECEIVED_MESSAGE         = 6;

    /**
     * Will notify the listener that a load more search was received
     * The message has to be a <code>List(DirectoryNode)</code>
     */
    public static final int   LOAD_MORE_SEARCH_RECEIVED_MESSAGE = 7;

    /**
     * Will notify the listener that a departments were received
     * The message has to be a <code>DirectoryObjectId</code>
     */
    public static final int DEPARTMENTS_RECEIVED_MESSAGE = 8;

    // ------------------------------------------------------------
    //
    // FIELDS
    //
    // ------------------------------------------------------------

    /**
     * Will hold the message content
     */
    private T                   message;
    
    /**
     * The order of the values matters. The manager routes types below PARENT_NODES_ADDED_MESSAGE
     * (0 to 2) by objectId to one-shot object listeners. It sends 3 and above to the active parent
     * listener unless a search or update listener took them first.
     */
    private int                 type;
    
    /**
     * Key for looking up object listeners. It is set only by the object-scoped factories (types 0
     * to 2) and is null for all others.
     */
    private DirectoryObjectId   objectId;
    
    /**
     * Creates a new directory notification message
     * 
     * @param type
     * @param message
     */
    private DirectoryNotificationMessage(int type, T message, DirectoryObjectId objectId) {
        super();
        this.message = message;
        this.type = type;
        this.objectId = objectId;
    }

    /**
     * objectId stays null, so messages built here can never reach object listeners.
     */
    private DirectoryNotificationMessage(int type, T message) {
        super();
        this.message = message;
        this.type = type;
    }
    
    /**
     * Creates the nodes added message
     * @param nodes
     * @param objectId
     * @return
     */
    public static DirectoryNotificationMessage createNodesAddedMessage(List<? extends DirectoryNode> nodes, DirectoryObjectId objectId){
        // objectId picks which registered listeners are notified; listeners for the parent or for
        // other ids do not see it.
        return new DirectoryNotificationMessage<List<? extends DirectoryNode>>(NODE_ADDED_MESSAGE, nodes, objectId);
    }
    
    /**
     * Creates the node removed message
     * @param node
     * @param objectId
     * @return
     */
    public static DirectoryNotificationMessage createNodeRemovedMessage(DirectoryNode node, DirectoryObjectId objectId){
        return new DirectoryNotificationMessage<DirectoryNode>(NODE_REMOVED_MESSAGE, node, objectId);
    }
    
    /**
     * Creates and nodes updated message
     * @param nodes
     * @return
     */
    public static DirectoryNotificationMessage createNodesUpdatedMessage(List<? extends DirectoryNode> nodes, DirectoryObjectId objectId){
        return new DirectoryNotificationMessage<List<? extends DirectoryNode>>(NODE_RECEIVED_MESSAGE, nodes, objectId);
    }
    
    /**
     * Creates the parents added message
     * @param nodes
     * @return
     */
    public static DirectoryNotificationMessage createParentNodesAddedMessage(List<? extends DirectoryNode> nodes){
        return new DirectoryNotificationMessage<List<? extends DirectoryNode>>(PARENT_NODES_ADDED_MESSAGE, nodes);
    }
    
    /**
     * Creates the parent removed message
     * @param parentNode
     * @return
     */
    public static DirectoryNotificationMessage createParentNodeRemovedMessage(DirectoryNode parentNode){
        return new DirectoryNotificationMessage<DirectoryNode>(PARENT_NODE_REMOVED_MESSAGE, parentNode);
    }
    
    /**
     * Creates the parent received message 
     * @param parentNodes
     * @return
     */
    public static DirectoryNotificationMessage createParentNodesUpdatedMessage(List<? extends DirectoryNode> parentNodes){
        return new DirectoryNotificationMessage<List<? extends DirectoryNode>>(PARENT_NODES_RECEIVED_MESSAGE, parentNodes);
    }
    
    /**
     * Creates the search received message 
     * @param searchReponse
     * @return
     */
    public static DirectoryNotificationMessage createSearchReceivedMessage(SearchResponse searchReponse){
        // Goes to the single search listener if one is registered, otherwise to
        // DirectoryUpdateListeners that are SearchListeners.
        return new DirectoryNotificationMessage<SearchResponse>(SEARCH_RECEIVED_MESSAGE, searchReponse);
    }

    /**
     * Creates the load more search received message
     * @param nodes
     * @return
     */
    public static DirectoryNotificationMessage createLoadMoreSearchReceivedMessage(List<? extends DirectoryNode> nodes){
        return new DirectoryNotificationMessage<List<? extends DirectoryNode>>(LOAD_MORE_SEARCH_RECEIVED_MESSAGE, nodes);
    }

    /**
     * Creates the departmentsReceivedMessage
     * @param objId
     * @return
     */
    public static DirectoryNotificationMessage createDepartmentsReceivedMessage(DirectoryObjectId objId){
        // The department id travels as the message, not as objectId, so getObjectId() returns null
        // for this type.
        return new DirectoryNotificationMessage<DirectoryObjectId>(DEPARTMENTS_RECEIVED_MESSAGE, objId);
    }

    /**
     * Returns the message
     * @return
     */
    public T getMessage() {
        return this.message;
    }

    /**
     * Returns the type
     * @return
     */
    public int getType() {
        return this.type;
    }

    public DirectoryObjectId getObjectId() {
        return this.objectId;
    }

}
