/*
 * Receives a home action's details, alongside the inherited settings and error callbacks.
 */
package com.sytetix.android.ui.interapp.actions.actionlisteners;

import com.sytetix.android.ui.interapp.actions.HomeActionInfo;

public interface HomeStrategyListener extends ActionStrategyListener {

    void onHomeStrategyAction(HomeActionInfo homeActionInfo);
}
