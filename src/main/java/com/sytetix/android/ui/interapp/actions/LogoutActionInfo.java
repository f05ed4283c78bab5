/*
 * Logout request whose force checks read only its settings, which stay null when the URI was not
 * parsed.
 */
package com.sytetix.android.ui.interapp.actions;

public class LogoutActionInfo extends ActionInfo {
    @Override
    public Action getAction() {
        return Action.LOGOUT;
    }

    @Override
    public boolean isForced() {
        return this.getSettings() != null && this.getSettings().isForceAction();
    }

    /**
     * Needs fastForce plus a non-empty success string held in the settings.
     */
    public boolean isFastForcedWithSuccessResponse() {
        return this.getSettings() != null && this.getSettings().isFastForceAction() && this.getSettings().hasSuccessUri();
    }
}
