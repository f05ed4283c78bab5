/*
 * Runs a search action. A null or empty query is reported to the listener as an invalid-syntax
 * error and returns false. Any other query goes to onSearchStrategyAction and returns true.
 */
package com.sytetix.android.ui.interapp.actions.actionhandler;

import com.sytetix.android.ui.interapp.actions.InterAppError;
import com.sytetix.android.ui.interapp.actions.SearchActionInfo;
import com.sytetix.android.ui.interapp.actions.actionlisteners.SearchStrategyListener;
import com.sytetix.protocol.util.StringUtil;

public class SearchActionStrategy extends DefaultActionStrategy<SearchActionInfo, SearchStrategyListener> {

    public SearchActionStrategy(SearchStrategyListener actionExecutableListener) {
        super(actionExecutableListener);
    }

    @Override
    public boolean executeActionImpl(SearchActionInfo action) {
        // Runs only after the base class URI checks have passed.
        if(StringUtil.isNullOrEmpty(action.getQuery())) {
            actionExecutableListener.onActionStrategyError(action.createErrorUri(new InterAppError(InterAppError.ERROR_CODE_INVALID_SYNTAX, "Invalid syntax")));
            log.info("Invalid search syntax");
            return false;
        } else {
            log.info("Performing search with query: " + action.getQuery());
            actionExecutableListener.onSearchStrategyAction(action);
            return true;
        }
    }

}
