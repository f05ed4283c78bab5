/*
 * Forwards an auto-config action, once the base class checks have passed, straight to the
 * listener's onAutoConfigStrategyAction and reports success.
 */
package com.sytetix.android.ui.interapp.actions.actionhandler;

import com.sytetix.android.ui.interapp.actions.AutoConfigActionInfo;
import com.sytetix.android.ui.interapp.actions.actionlisteners.AutoConfigStrategyListener;

public class AutoconfigActionStrategy extends DefaultActionStrategy<AutoConfigActionInfo, AutoConfigStrategyListener> {

    public AutoconfigActionStrategy(AutoConfigStrategyListener actionExecutableListener) {
        super(actionExecutableListener);
    }

    @Override
    public boolean executeActionImpl(AutoConfigActionInfo lastExecutedAction) {
        // No checks of its own here; whatever the action holds is left for the listener to
        // interpret.
        log.info("Performing auto config through external request");
        actionExecutableListener.onAutoConfigStrategyAction(lastExecutedAction);
        return true;
    }

}
