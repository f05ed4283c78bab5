/*
 * Handles a chat action for one or several users. If the action is a ChatActionInfo with a user
 * list, the signed-in user is dropped and the directory cache is asked for updated nodes of the
 * remaining users. Nodes arriving through the callbacks are gathered in userMap until the expected
 * count is reached or the cache signals a completed partial response. The listener then gets the
 * found nodes in the list's order. Without such a list, the single-user path of
 * AbstractProfileActionStrategy runs, and notifyListener hands over one node.
 */
package com.sytetix.android.ui.interapp.actions.actionhandler;

import com.sytetix.android.lib.storage.directory.DirectoryCache;
import com.sytetix.android.lib.storage.directory.DirectoryListenerWithEvents;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.interapp.actions.ChatActionInfo;
import com.sytetix.android.ui.interapp.actions.ProfileActionInfo;
import com.sytetix.android.ui.interapp.actions.actionlisteners.ChatStrategyListener;
import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Strategy used to handle the chat action of InterApp.
 */
public class ChatActionStrategy extends AbstractProfileActionStrategy<ChatStrategyListener> implements DirectoryListenerWithEvents {

    /**
     * Non-null when the last chat action carried a user list that was still non-empty after
     * removing the signed-in user; the callbacks use it to pick the multi-user or single-user
     * path.
     */
    private List<SytetixCaseInsensitiveString> userNames;
    private Map<SytetixCaseInsensitiveString, DirectoryNode> userMap;
    private boolean expectingPartialResponse;
    /**
     * Sum of the node list sizes received through nodesUpdated since the multi-user request
     * started.
     */
    private int actualUpdateCount;
    /**
     * Number of nodes getUpdatedNodes returned; without a partial response, completion fires when
     * actualUpdateCount reaches this value.
     */
    private int expectedUpdateCount;

    public ChatActionStrategy(ChatStrategyListener actionExecutableListener, SytetixCaseInsensitiveString currentUsername,
            String chatDomain) {
        super(actionExecutableListener, currentUsername, chatDomain);
    }
    
    @Override
    protected boolean executeActionImpl(ProfileActionInfo lastExecutedAction) {
        if (lastExecutedAction instanceof ChatActionInfo) {
            userNames = ((ChatActionInfo) lastExecutedAction).getUserNames();
            if (userNames != null) { // Safety check
                // A list holding only the signed-in user becomes empty here and falls through to
                // the base single-user handling.
                userNames.remove(currentUsername);
            }
            if (CollectionUtil.isNullOrEmpty(userNames)) {
                userNames = null;
            } else {
                userMap = new HashMap<SytetixCaseInsensitiveString, DirectoryNode>();
                actualUpdateCount = 0;
                List<DirectoryNode> transientUsers = DirectoryCache.getDirectory().getUpdatedNodes(userNames,
                        getDomain(lastExecutedAction.getDomain()), this);
                expectedUpdateCount = transientUsers.size();
                // Example: three names requested and two nodes returned gives expectedUpdateCount
                // 2 and expectingPartialResponse true, so completion waits for
                // PARTIAL_RESPONSE_COMPLETED_EVENT instead of the count.
                expectingPartialResponse = userNames.size() - transientUsers.size() > 0;
                return true;
            }
        }
        return super.executeActionImpl(lastExecutedAction);
    }

    @Override
    protected void notifyListener(DirectoryNode node) {
        log.info("Notifying chat listeners to open conversation");
        // The cast relies on executeAction having stored the action in lastExecutedAction before
        // executeActionImpl ran.
        actionExecutableListener.onChatStrategyAction((ChatActionInfo) lastExecutedAction, Collections.singletonList(node));
    }

    @Override
    public void nodesUpdated(List<DirectoryNode> nodes) {
        if (userNames != null) {
            // Only updates add to the count; nodesAdded stores nodes without counting them.
            actualUpdateCount = actualUpdateCount + nodes.size();
            onDataResponse(nodes);
        } else {
            super.nodesUpdated(nodes);
        }
    }

    private void onDataResponse(List<DirectoryNode> nodes) {
        for (DirectoryNode directoryNode : nodes) {
            // Nodes without a username are skipped, and a repeated username keeps the latest node.
            if (directoryNode.getUsername() != null) {
                userMap.put(directoryNode.getUsername(), directoryNode);
            }
        }
        if (!expectingPartialResponse && actualUpdateCount == expectedUpdateCount) {
            onResponseCompleted();
        }
    }

    private void onResponseCompleted() {
        List<DirectoryNode> users = new ArrayList<DirectoryNode>();
        // Walking userNames instead of the map keeps the requested order and leaves out users that
        // never arrived, e.g. names [a, b, c] with only a and c found yields [a, c].
        for (SytetixCaseInsensitiveString username : userNames) {
            DirectoryNode node = userMap.get(username);
            if (node != null) {
                users.add(node);
            }

        }
        actionExecutableListener.onChatStrategyAction(
                (ChatActionInfo) lastExecutedAction, users);
    }

    @Override
    public void nodesAdded(List<DirectoryNode> nodes) {
        if (userNames != null) {
            onDataResponse(nodes);
        } else {
            super.nodesAdded(nodes);
        }
    }

    @Override
    public void onEvent(int eventType, Object params) {
        // Finishes a partial request with whatever nodes have arrived so far.
        if (eventType == DirectoryCache.PARTIAL_RESPONSE_COMPLETED_EVENT) {
            onResponseCompleted();
        }
    }


}
