/*
 * Hands a logout action, after the base class checks, to onLogoutStrategyAction and reports
 * success.
 */
package com.sytetix.android.ui.interapp.actions.actionhandler;

import com.sytetix.android.ui.interapp.actions.LogoutActionInfo;
import com.sytetix.android.ui.interapp.actions.actionlisteners.LogoutStrategyListener;

public class LogoutActionStrategy extends DefaultActionStrategy<LogoutActionInfo, LogoutStrategyListener> {

    public LogoutActionStrategy(LogoutStrategyListener actionExecutableListener) {
        super(actionExecutableListener);
    }

    @Override
    public boolean executeActionImpl(LogoutActionInfo lastExecutedAction) {
        log.info("Handling logout request");
        actionExecutableListener.onLogoutStrategyAction(lastExecutedAction);
        // Returns true regardless of what the listener does.
        return true;
    }


}
