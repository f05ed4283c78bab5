/*
 * Hands a home action, after the base class checks, to onHomeStrategyAction and reports success.
 */
package com.sytetix.android.ui.interapp.actions.actionhandler;

import com.sytetix.android.ui.interapp.actions.HomeActionInfo;
import com.sytetix.android.ui.interapp.actions.actionlisteners.HomeStrategyListener;

public class HomeActionStrategy extends DefaultActionStrategy<HomeActionInfo, HomeStrategyListener> {

    public HomeActionStrategy(HomeStrategyListener actionExecutableListener) {
        super(actionExecutableListener);
    }

    @Override
    public boolean executeActionImpl(HomeActionInfo lastExecutedAction) {
        log.info("Home interapp action requested");
        actionExecutableListener.onHomeStrategyAction(lastExecutedAction);
        // Returns true regardless of what the listener does.
        return true;
    }


}
