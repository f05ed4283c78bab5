/*
 * Hands a login action, after the base class checks, to onLoginStrategyAction and reports success.
 */
package com.sytetix.android.ui.interapp.actions.actionhandler;

import com.sytetix.android.ui.interapp.actions.LoginActionInfo;
import com.sytetix.android.ui.interapp.actions.actionlisteners.LoginStrategyListener;

public class LoginActionStrategy extends DefaultActionStrategy<LoginActionInfo, LoginStrategyListener> {

    public LoginActionStrategy(LoginStrategyListener actionExecutableListener) {
        super(actionExecutableListener);
    }

    @Override
    public boolean executeActionImpl(LoginActionInfo lastExecutedAction) {
        log.info("Performing login");
        actionExecutableListener.onLoginStrategyAction(lastExecutedAction);
        // Returns true regardless of what the listener does.
        return true;
    }

}
