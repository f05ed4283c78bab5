/*
 * Receives a logout action's details, alongside the inherited settings and error callbacks.
 */
package com.sytetix.android.ui.interapp.actions.actionlisteners;

import com.sytetix.android.ui.interapp.actions.LogoutActionInfo;

public interface LogoutStrategyListener extends ActionStrategyListener {

    void onLogoutStrategyAction(LogoutActionInfo logoutActionInfo);
}
