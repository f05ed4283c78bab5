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

/**
 * Runs one DirectoryCacheMessage by dispatching on its key to either the Directory or the
 * DirectoryCacheActions target. Each constructor sets only one of the two, so a key routed to the
 * unset target throws NullPointerException.
 */
public class DirectoryCacheTask implements Runnable {

    Directory directory;
    DirectoryCacheActions directoryCacheActions;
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
        // Use this constructor for keys that call the directory: 1 to 21, 32 to 35 and 41.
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
        // Use this constructor for keys that call the cache actions: 22 to 31 and 36 to 40.
        this.directoryCacheActions = directoryCacheActions;
        this.message = message;

    }


    @Override
    public void run() {
        // Each key fixes the position and type of its arguments. A mismatch fails with
        // ClassCastException at the cast. Keys with no case, such as 8 or 18, fall through and do
        // nothing.
        switch (message.getMessageKey()) {
        case 1:
            directory.setActiveNodesById((List) message.getArgument(0),
                    message.getListener());
            break;
        case 2:
            directory.setActiveNodesByObject((List) message.getArgument(0),
                    message.getListener());
            break;
        case 3:
            // Keys 3 and 5 reach different setActiveNode overloads, chosen by the cast: an id
            // here, an object for key 5.
            directory.setActiveNode((DirectoryObjectId) message.getArgument(0),
                    message.getListener());
            break;
        case 4:
            directory.setActiveParentNode((DirectoryObjectId) message.getArgument(0),
                    message.getListener());
            break;
        case 5:
            directory.setActiveNode((DirectoryObject) message.getArgument(0),
                    message.getListener());
            break;
        case 6:
            directory.setActiveChildren((DirectoryObject) message.getArgument(0),
                    (Set) message.getArgument(1),
                    message.getListener());
            break;
        case 7:
            directory.setActiveChildren((DirectoryObjectId) message.getArgument(0),
                    (Set) message.getArgument(1), message.getListener());
            break;
        case 9:
            directory.getUpdatedNode((DirectoryObjectId) message.getArgument(0),
                    (Set) message.getArgument(1), message.getListener());
            break;
        case 10:
            directory.getUpdatedNode((String) message.getArgument(0),
                    (Set) message.getArgument(1), message.getListener());
            break;
        case 11:
            directory.getUpdatedNode((DirectoryObject) message.getArgument(0),
                    (Set) message.getArgument(1), message.getListener());
            break;
        case 12:
            // Key 12 reads argument index 3 and skips index 2. Unboxing a null Boolean there
            // throws NullPointerException. The flag is always "standard".
            directory.getUpdatedNode((DirectoryObject) message.getArgument(0),
                    (Set) message.getArgument(1), message.getListener(),
                    (Boolean) message.getArgument(3), "standard");
            break;
        case 13:
            directory.removeNode((DirectoryObjectId) message.getArgument(0));
            break;
        case 14:
            directory.requestMoreUsersWithinNode((DirectoryObjectId) message.getArgument(0),
                    (Integer) message.getArgument(1), (String) message.getArgument(2));
            break;
        case 15:
            directory.getUpdatedNode((SytetixCaseInsensitiveString) message.getArgument(0),
                    (String) message.getArgument(1), message.getListener());
            break;
        case 16:
            directory.getUpdatedNodeByExtension((String) message.getArgument(0),
                    message.getListener());
            break;
        case 17:
            directory.setPresence((Presence) message.getArgument(0));
            break;
        case 19:
            directory.setStatus((String) message.getArgument(0));
            break;
        case 20:
            directory.setPresenceAndStatus((Presence) message.getArgument(0),
                    (String) message.getArgument(1));
            break;
        case 21:
            directory.updateProfile((Profile) message.getArgument(0), (String) message.getArgument(1));
            break;
        case 22:
            directoryCacheActions.clear();
            break;
        case 23:
            directoryCacheActions.cacheNode((DirectoryObjectId) message.getArgument(0),
                    (Set) message.getArgument(1));
            break;
        case 24:
            directoryCacheActions.cancelNodes((List) message.getArgument(0));
            break;
        case 25:
            directoryCacheActions
                    .processDirectoryChange((DirectoryResponse) message
                            .getArgument(0));
            break;
        case 26:
            directoryCacheActions
                    .processDirectoryChange((ChatMessage) message
                            .getArgument(0));
            break;
        case 27:
            directoryCacheActions
                    .processDirectoryChange((DirectoryUpdate) message
                            .getArgument(0));
            break;
        case 28:
            directoryCacheActions
                    .processDirectoryChange((DirectoryRemove) message
                            .getArgument(0));
            break;
        case 29:
            directoryCacheActions
                    .processDirectoryChange((DirectoryCancel) message
                            .getArgument(0));
            break;

        case 30:
            directoryCacheActions
                    .processDirectoryChange((SearchResponse) message
                            .getArgument(0));
            break;

        case 31:
            directoryCacheActions
                    .processDirectoryChange((PrefResponse) message
                            .getArgument(0));
            break;
        case 32:
            directory.deactivateActiveNodes();
            break;
        case 33:
            // Keys 33 and 34 are the flag-set variants of keys 1 and 2, with the Set at argument
            // 1.
            directory.setActiveNodesById((List) message.getArgument(0),
                    (Set) message.getArgument(1),
                    message.getListener());
            break;
        case 34:
            directory.setActiveNodesByObject((List) message.getArgument(0),
                    (Set) message.getArgument(1),
                    message.getListener());
            break;
        case 35:
            directory.deactivateActiveNodes((Set) message.getArgument(0));
            break;
        case 36:
            directoryCacheActions.resetCachedNodes();
            break;
        case 37:
            directoryCacheActions.cacheNodes((Set) message.getArgument(0),
                    (Set) message.getArgument(1));
            break;
        case 38:
            directoryCacheActions.invalidatePersonSubscriptions();
            break;
        case 39:
            directoryCacheActions.refreshLoggedInUser();
            break;
        case 40:
            directoryCacheActions.refreshTeams();
            break;
        case 41:
            // For key 41 the listener must implement DirectoryListenerWithEvents, otherwise the
            // cast throws ClassCastException.
            directory.getUpdatedNodes((List) message.getArgument(0),
                    (String) message.getArgument(1),
                    (DirectoryListenerWithEvents) message.getListener());
            break;
        }

    }

}
