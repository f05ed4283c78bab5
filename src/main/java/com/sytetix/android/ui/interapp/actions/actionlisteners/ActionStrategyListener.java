package com.sytetix.android.ui.interapp.actions.actionlisteners;

import android.net.Uri;

import com.sytetix.android.ui.interapp.actions.ActionSettings;

/**
 * <p>This listener allows strategies handling {@link Action}s to signal they've processed any required
 * settings related to the {@link Action} and err - signaling it could not handle the action at this time.</p>
 */
public interface ActionStrategyListener {

    /**
     * Callback to process optional {@link ActionSettings} required for a specific {@link Action}
     * @param actionSettings An object containing the required setting parameters for an action
     */
    void onActionStrategySettings(ActionSettings actionSettings);

    /**
     * Callback signaling an error processing this action strategy.  This must be signalled *before* any
     * strategy returns for a given action or settings.  This allows you to complete the referencing fragment
     * if the action strategy cannot be run at this time
     * @param forAction The action this error refers to.
     */
    void onActionStrategyError(Uri forAction);
}
