/*
 * Runs one queued directory-cache request: the task holds a DirectoryCacheMessage and, when run,
 * uses its key to choose a single call on either a Directory or a DirectoryCacheActions.
 * Positional arguments and the listener are read from the message and cast to the types that call
 * expects. Which constructor is used decides which target is set, and the target must match the
 * keys the message may carry. Being a Runnable, the task can be handed to a thread or executor. A
 * key that matches no case does nothing.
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

import java.util.List;
import java.util.Set;

public class DirectoryCacheTask implements Runnable {

    /**
     * Target for the Directory-side keys. Only the first constructor sets it; the second leaves it
     * null.
     */
    Directory directory;
    /**
     * Target for the cache-maintenance keys such as CLEAR, CACHE_NODE and the PROCESS_* keys. Only
     * the second constructor sets it; the first leaves it null.
     */
    DirectoryCacheActions directoryCacheActions;
    /**
     * Supplies the key switched on in run, the positional arguments read with getArgument(index),
     * and the listener passed to the Directory calls.
     */
    DirectoryCacheMessage message;



    /**
     * Instantiates a new directory cache task.
     *
     * @param directory
     *            the directory
     * @param message
     *            the message
     */
    public DirectoryCacheTask(Directory directory, DirectoryCacheMessage message) {
        // Use this constructor only for keys handled by directory. directoryCacheActions stays
        // null, so a key such as CLEAR would throw a NullPointerException in run.
        this.directory = directory;
        this.message = message;

    }

    /**
     * Instantiates a new directory cache task.
     *
     * @param directoryCacheActions
     *           the directory cache actions
     * @param message
     *           the message
     */
    public DirectoryCacheTask(DirectoryCacheActions directoryCacheActions,
            DirectoryCacheMessage message) {
        // Use this constructor only for keys handled by directoryCacheActions. directory stays
        // null, so a key such as SET_PRESENCE would throw a NullPointerException in run.
        this.directoryCacheActions = directoryCacheActions;
        this.message = message;

    }


    /**
     * Makes exactly one call, chosen by the key. Each argument is cast to the type the target
     * expects, so a message built with the wrong type or order fails here with a
     * ClassCastException, not where it was created.
     */
    @Override
    public void run() {
        switch (message.getMessageKey()) {
        // The List and Set casts in this switch are raw, so element types are not checked at this
        // point.
        case DirectoryCacheMessageType.SET_ACTIVE_NODES_BY_ID:
            directory.setActiveNodesById((List) message.getArgument(0),
                    message.getListener());
            break;
        case DirectoryCacheMessageType.SET_ACTIVE_NODES_BY_OBJECT:
            directory.setActiveNodesByObject((List) message.getArgument(0),
                    message.getListener());
            break;
        case DirectoryCacheMessageType.SET_ACTIVE_NODE_BY_ID:
            directory.setActiveNode((DirectoryObjectId) message.getArgument(0),
                    message.getListener());
            break;
        case DirectoryCacheMessageType.SET_ACTIVE_PARENT_NODE:
            directory.setActiveParentNode((DirectoryObjectId) message.getArgument(0),
                    message.getListener());
            break;
        case DirectoryCacheMessageType.SET_ACTIVE_NODE_BY_OBJECT:
            directory.setActiveNode((DirectoryObject) message.getArgument(0),
                    message.getListener());
            break;
        // Two keys lead to the overloaded setActiveChildren. The key, not the runtime type of
        // argument 0, decides which cast and overload are used; argument 1 is the set of child
        // types.
        case DirectoryCacheMessageType.SET_ACTIVE_CHILDREN_BY_PARENT_OBJECT:
            directory.setActiveChildren((DirectoryObject) message.getArgument(0),
                    (Set) message.getArgument(1),
                    message.getListener());
            break;
        case DirectoryCacheMessageType.SET_ACTIVE_CHILDREN_BY_PARENT_ID:
            directory.setActiveChildren((DirectoryObjectId) message.getArgument(0),
                    (Set) message.getArgument(1), message.getListener());
            break;
        // The three GET_UPDATED_NODE_BY_* keys choose the overload by key: a DirectoryObjectId, a
        // String id, or a DirectoryObject. In each case argument 1 is the set of child kinds.
        case DirectoryCacheMessageType.GET_UPDATED_NODE_BY_OBJECT_ID:
            directory.getUpdatedNode((DirectoryObjectId) message.getArgument(0),
                    (Set) message.getArgument(1), message.getListener());
            break;
        case DirectoryCacheMessageType.GET_UPDATED_NODE_BY_ID:
            directory.getUpdatedNode((String) message.getArgument(0),
                    (Set) message.getArgument(1), message.getListener());
            break;
        case DirectoryCacheMessageType.GET_UPDATED_NODE_BY_OBJECT:
            directory.getUpdatedNode((DirectoryObject) message.getArgument(0),
                    (Set) message.getArgument(1), message.getListener());
            break;
        // Calls the five-argument overload with the Boolean read from argument 3 and the fixed
        // reason string "standard".
        case DirectoryCacheMessageType.GET_UPDATED_NODE_BY_OBJECT_FORCE_UPDATE:
            directory.getUpdatedNode((DirectoryObject) message.getArgument(0),
                    (Set) message.getArgument(1), message.getListener(),
                    (Boolean) message.getArgument(3), "standard");
            break;
        // This key and REQUEST_MORE_USERS pass no listener, only positional arguments.
        case DirectoryCacheMessageType.REMOVE_NODE:
            directory.removeNode((DirectoryObjectId) message.getArgument(0));
            break;
        // The arguments are, in order, a node id, an Integer and a String.
        case DirectoryCacheMessageType.REQUEST_MORE_USERS:
            directory.requestMoreUsersWithinNode((DirectoryObjectId) message.getArgument(0),
                    (Integer) message.getArgument(1), (String) message.getArgument(2));
            break;
        case DirectoryCacheMessageType.GET_UPDATED_NODE_BY_USERNAME_DOMAIN:
            directory.getUpdatedNode((SytetixCaseInsensitiveString) message.getArgument(0),
                    (String) message.getArgument(1), message.getListener());
            break;
        case DirectoryCacheMessageType.GET_UPDATED_NODE_BY_EXTN:
            directory.getUpdatedNodeByExtension((String) message.getArgument(0),
                    message.getListener());
            break;
        // The presence, status and profile keys call Directory without a listener.
        case DirectoryCacheMessageType.SET_PRESENCE:
            directory.setPresence((Presence) message.getArgument(0));
            break;
        case DirectoryCacheMessageType.SET_STATUS:
            directory.setStatus((String) message.getArgument(0));
            break;
        case DirectoryCacheMessageType.SET_PRESENCE_STATUS:
            directory.setPresenceAndStatus((Presence) message.getArgument(0),
                    (String) message.getArgument(1));
            break;
        case DirectoryCacheMessageType.UPDATE_PROFILE:
            directory.updateProfile((Profile) message.getArgument(0), (String) message.getArgument(1));
            break;
        // From here most keys target directoryCacheActions. The exceptions are
        // DEACTIVATE_ALL_NODES, the two WITH_CHILDREN_TYPE keys,
        // DEACTIVATE_ALL_NODES_AND_CHILDREN_TYPES and GET_UPDATED_NODE_BY_USERNAMES_DOMAIN, which
        // use directory.
        case DirectoryCacheMessageType.CLEAR:
            directoryCacheActions.clear();
            break;
        case DirectoryCacheMessageType.CACHE_NODE:
            directoryCacheActions.cacheNode((DirectoryObjectId) message.getArgument(0),
                    (Set) message.getArgument(1));
            break;
        case DirectoryCacheMessageType.CANCEL_NODES:
            directoryCacheActions.cancelNodes((List) message.getArgument(0));
            break;
        // Each PROCESS_* key casts argument 0 to one protocol message type, and that cast picks
        // the processDirectoryChange overload at compile time. An argument of any other type fails
        // the cast.
        case DirectoryCacheMessageType.PROCESS_DIRECTORY_RESPONSE:
            directoryCacheActions
                    .processDirectoryChange((DirectoryResponse) message
                            .getArgument(0));
            break;
        case DirectoryCacheMessageType.PROCESS_CHAT_MESSAGE:
            directoryCacheActions
                    .processDirectoryChange((ChatMessage) message
                            .getArgument(0));
            break;
        case DirectoryCacheMessageType.PROCESS_DIRECTORY_UPDATE:
            directoryCacheActions
                    .processDirectoryChange((DirectoryUpdate) message
                            .getArgument(0));
            break;
        case DirectoryCacheMessageType.PROCESS_DIRECTORY_REMOVE:
            directoryCacheActions
                    .processDirectoryChange((DirectoryRemove) message
                            .getArgument(0));
            break;
        case DirectoryCacheMessageType.PROCESS_DIRECTORY_CANCEL:
            directoryCacheActions
                    .processDirectoryChange((DirectoryCancel) message
                            .getArgument(0));
            break;

        case DirectoryCacheMessageType.PROCESS_SEARCH_RESPONSE:
            directoryCacheActions
                    .processDirectoryChange((SearchResponse) message
                            .getArgument(0));
            break;

        case DirectoryCacheMessageType.PROCESS_PREF_RESPONSE:
            directoryCacheActions
                    .processDirectoryChange((PrefResponse) message
                            .getArgument(0));
            break;
        case DirectoryCacheMessageType.DEACTIVATE_ALL_NODES:
            directory.deactivateActiveNodes();
            break;
        case DirectoryCacheMessageType.SET_ACTIVE_NODES_BY_ID_WITH_CHILDREN_TYPE:
            directory.setActiveNodesById((List) message.getArgument(0),
                    (Set) message.getArgument(1),
                    message.getListener());
            break;
        case DirectoryCacheMessageType.SET_ACTIVE_NODES_BY_OBJECT_WITH_CHILDREN_TYPE:
            directory.setActiveNodesByObject((List) message.getArgument(0),
                    (Set) message.getArgument(1),
                    message.getListener());
            break;
        // Here the child-type set is argument 0, not argument 1 as in the activation keys just
        // above.
        case DirectoryCacheMessageType.DEACTIVATE_ALL_NODES_AND_CHILDREN_TYPES:
            directory.deactivateActiveNodes((Set) message.getArgument(0));
            break;
        case DirectoryCacheMessageType.RESET_CACHED_NODES:
            directoryCacheActions.resetCachedNodes();
            break;
        case DirectoryCacheMessageType.CACHE_MULTIPLE_NODES:
            directoryCacheActions.cacheNodes((Set) message.getArgument(0),
                    (Set) message.getArgument(1));
            break;
        case DirectoryCacheMessageType.INVALIDATE_PERSON_SUB:
            directoryCacheActions.invalidatePersonSubscriptions();
            break;
        case DirectoryCacheMessageType.REFRESH_LOGGED_IN_USER:
            directoryCacheActions.refreshLoggedInUser();
            break;
        case DirectoryCacheMessageType.REFRESH_TEAMS:
            directoryCacheActions.refreshTeams();
            break;
        // The listener is cast to DirectoryListenerWithEvents, so this key needs a listener that
        // implements that sub-interface; a plain DirectoryListener fails the cast.
        case DirectoryCacheMessageType.GET_UPDATED_NODE_BY_USERNAMES_DOMAIN:
            directory.getUpdatedNodes((List) message.getArgument(0),
                    (String) message.getArgument(1),
                    (DirectoryListenerWithEvents) message.getListener());
            break;
        }

    }

}
