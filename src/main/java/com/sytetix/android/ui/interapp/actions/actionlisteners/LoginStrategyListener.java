/*
 * Delivers a login action's details to its handler, which also gets the settings and error
 * callbacks from the parent interface.
 */
package com.sytetix.android.ui.interapp.actions.actionlisteners;

import com.sytetix.android.ui.interapp.actions.LoginActionInfo;

/**
 * LoginStrategy includes basic connection credentials.
 */
public interface LoginStrategyListener extends ActionStrategyListener {

    void onLoginStrategyAction(LoginActionInfo loginActionInfo);
}
