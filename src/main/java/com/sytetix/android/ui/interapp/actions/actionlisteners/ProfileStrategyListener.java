package com.sytetix.android.ui.interapp.actions.actionlisteners;

import com.sytetix.android.lib.storage.directory.DirectoryNode;

/**
 * <p>This strategy assumes a user tapped on a profile icon and navigation is to the contacts page.
 * While this may seem cyclical, having this extra layer allows developers to process additional function they
 * want to execute prior to showing a profile to the user.  If you want the page to come up, call
 * {@link #onProfileStrategyAction(DirectoryNode)}</p>
 * <p>We call this layer of indirection ProfileStrategy</p>
 */
public interface ProfileStrategyListener extends ActionStrategyListener {

    /**
     * Calling this is what brings up the profile page, so a strategy that only does extra work
     * first must still call it.
     */
    void onProfileStrategyAction(DirectoryNode profile);
}
