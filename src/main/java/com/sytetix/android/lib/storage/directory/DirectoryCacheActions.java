package com.sytetix.android.lib.storage.directory;

import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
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
 * Operations on the directory cache. Each processDirectoryChange overload handles one protocol
 * message type.
 */
public interface DirectoryCacheActions {

    public void refreshLoggedInUser();

    public void cacheNode(DirectoryObjectId id, Set<String> attributes);

    /**
     * The same attribute set applies to every id in the set.
     */
    public void cacheNodes(Set<DirectoryObjectId> ids, final Set<String> attributes);

    /**
     * When the broker sends a DirectoryUpdate, the included SubscriptionAttribute elements inform the session
     * which elements of the corresponding directory object are affected by the update.
     * The session handles the update by clearing the relevant element(s) prior to applying the contained
     * Attribute data.
     */
    public void processDirectoryChange(final DirectoryUpdate directoryUpdate);

    public void processDirectoryChange(final DirectoryRemove directoryRemove);

    public void processDirectoryChange(final DirectoryResponse directoryResponse);

    public void processDirectoryChange(final SearchResponse parsedMessage);

    public void processDirectoryChange(final PrefResponse parsedMessage);

    public void processDirectoryChange(DirectoryCancel directoryCancel);

    public void processDirectoryChange(final ChatMessage parsedMessage);

    /**
     * Takes a list of ids, whereas cacheNodes takes a set.
     */
    public void cancelNodes(List<DirectoryObjectId> noLongerNeeded);

    /**
     * This method clears out the cached nodes upon a logout, etc.
     */
    public void clear();

    /**
     * Also declared on Directory, with the same name and signature.
     */
    public void refreshTeams();

    public void invalidatePersonSubscriptions();

    /**
     * Separate from clear, which the javadoc above ties to logout.
     */
    public void resetCachedNodes();
}
