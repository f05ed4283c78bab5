/*
 * Resolves the user named in a profile-style action against the directory cache and hands the
 * matching DirectoryNode to a subclass through notifyListener. executeActionImpl rejects a missing
 * username, and rejects the signed-in user's own name in the same domain. It then asks the cache
 * for an updated node and registers this object as the DirectoryListener. A node that comes back
 * at once is delivered straight away. Otherwise the later nodesAdded or nodesUpdated callbacks
 * match nodes by username. The handled flag is shared by both paths, so after the first delivery
 * the callbacks deliver nothing more.
 */
package com.sytetix.android.ui.interapp.actions.actionhandler;

import com.sytetix.android.lib.storage.directory.DirectoryCache;
import com.sytetix.android.lib.storage.directory.DirectoryListener;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.interapp.actions.InterAppError;
import com.sytetix.android.ui.interapp.actions.ProfileActionInfo;
import com.sytetix.android.ui.interapp.actions.actionlisteners.ActionStrategyListener;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;

import java.util.List;

/**
 * Abstract strategy used to handle the user based actions of InterApp.
 *
 * @param <L> Listener that this strategy will be notifying if it needs UI to handle and action
 */
public abstract class AbstractProfileActionStrategy<L extends ActionStrategyListener> extends DefaultActionStrategy<ProfileActionInfo, L> implements DirectoryListener {

    /**
     * Name of the signed-in user, used to reject actions aimed at that user; ChatActionStrategy
     * also removes it from multi-user lists.
     */
    protected SytetixCaseInsensitiveString currentUsername;
    private String currentDomain;
    /**
     * Username of the action being executed, kept so directory callbacks that arrive later can be
     * matched against it.
     */
    private SytetixCaseInsensitiveString username;
    /**
     * True once a node for the current action has gone to notifyListener; set to false when the
     * cache has no node yet, so the first matching callback delivers it.
     */
    protected boolean handled = false;
    
    public AbstractProfileActionStrategy(L actionExecutableListener, SytetixCaseInsensitiveString currentUsername, String chatDomain) {
        super(actionExecutableListener);
        this.currentDomain = chatDomain;
        this.currentUsername = currentUsername;
    }

    @Override
    protected boolean executeActionImpl(ProfileActionInfo action) {
        if(action.getUsername() == null) {
            actionExecutableListener.onActionStrategyError(action.createErrorUri(new InterAppError(InterAppError.ERROR_CODE_INVALID_SYNTAX, "Invalid syntax")));
            log.info("Invalid syntax in username");
            return false;
        }

        // A null or empty action domain falls back to the chat domain given at construction, so
        // the self-check and the lookup always have a domain.
        String domain = getDomain(action.getDomain());
        username = action.getUsername();
        if(username != null && username.equals(currentUsername) && domain.equals(currentDomain)) {
            actionExecutableListener.onActionStrategyError(action.createErrorUri(new InterAppError(InterAppError.ERROR_CODE_ACTION_UNAVAILABLE, "Action unavailable")));
            log.info("We have the same username");
            return false;
        } else {
            // Passing this registers the strategy for directory callbacks. A non-null result means
            // the cache already holds the user, while null means the node arrives later. Both
            // cases return true because the request itself was accepted.
            DirectoryNode node = DirectoryCache.getDirectory().getUpdatedNode(action.getUsername(),
                    domain, this);
            if (node != null) {
                log.info("Found cached user; Notifying listeners");
                notifyListener(node);
                handled = true;
            }
            else {
                handled = false;
            }
            return true;
        }
    }

    protected String getDomain(String actionDomain) {
        return StringUtil.isNullOrEmpty(actionDomain) ? currentDomain : actionDomain;
    }

    @Override
    public void nodesAdded(List<DirectoryNode> nodes) {
        for (DirectoryNode user : nodes) {
            checkNodeAndUpdateScreen(user);
        }
    }

    private void checkNodeAndUpdateScreen(DirectoryNode node) {
        // Matches by username only; once handled is true, further nodes are ignored, including
        // later updates for the same user.
        if(username.equals(node.getUsername()) && !handled) {
            notifyListener(node);
            handled = true;
        }
    }

    @Override
    public void nodeRemoved(DirectoryNode node) {
    }

    @Override
    public void nodesUpdated(List<DirectoryNode> nodes) {
        // Stops scanning the batch as soon as a node has been delivered.
        for (DirectoryNode user : nodes) {
            if(!handled) {
                checkNodeAndUpdateScreen(user);
            } else {
                break;
            }
        }
    }

    /**
     * Receives the resolved node; each subclass turns it into its own listener call.
     */
    protected abstract void notifyListener(DirectoryNode node);

}
