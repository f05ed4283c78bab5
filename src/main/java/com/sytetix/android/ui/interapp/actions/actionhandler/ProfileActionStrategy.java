/*
 * Opens a user's profile for a profile action. AbstractProfileActionStrategy resolves the username
 * through the directory cache, and notifyListener passes the resolved node to
 * onProfileStrategyAction.
 */
package com.sytetix.android.ui.interapp.actions.actionhandler;

import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.interapp.actions.actionlisteners.ProfileStrategyListener;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;

/**
 * Strategy used to handle the profile action of InterApp.
 */
public class ProfileActionStrategy extends AbstractProfileActionStrategy<ProfileStrategyListener> {

    public ProfileActionStrategy(ProfileStrategyListener actionExecutableListener, SytetixCaseInsensitiveString currentUsername,
            String chatDomain) {
        super(actionExecutableListener, currentUsername, chatDomain);
    }
    
    @Override
    protected void notifyListener(DirectoryNode node) {
        // Reached either directly with a cached node or later from a directory callback, at most
        // once per execution because of the handled flag.
        log.info("Notifying chat listeners to open profile");
        actionExecutableListener.onProfileStrategyAction(node);
    }

}
