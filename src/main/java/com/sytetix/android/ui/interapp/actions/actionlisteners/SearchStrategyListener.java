package com.sytetix.android.ui.interapp.actions.actionlisteners;

import com.sytetix.android.ui.interapp.actions.SearchActionInfo;

/**
 * <p>This is a action strategy for signaling Search.  Note the underlying database may not have been filled
 * when this action is first received.</p>
 */
public interface SearchStrategyListener extends ActionStrategyListener {

    /**
     * The directory data may still be loading, so a first search can come back short.
     */
    void onSearchStrategyAction(SearchActionInfo searchActionInfo);
}
