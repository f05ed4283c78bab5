package com.sytetix.android.ui.interapp.actions.actionlisteners;

import com.sytetix.android.ui.interapp.actions.AutoConfigActionInfo;

/**
 * <p>This strategy assumes that SSL autconfig is required.  This will be called before login has completed
 * if applicable.</p>
 */
public interface AutoConfigStrategyListener extends ActionStrategyListener {

    /**
     * Runs before login completes, so implementations cannot rely on a session or the network.
     */
    void onAutoConfigStrategyAction(AutoConfigActionInfo autoConfigActionInfo);
}
