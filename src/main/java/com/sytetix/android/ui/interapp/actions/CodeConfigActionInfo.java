package com.sytetix.android.ui.interapp.actions;

/**
 * A Branch link that opens the app to configure it with a site code. Its data comes from the
 * Branch session, not from the URI.
 */
public class CodeConfigActionInfo extends ActionInfo {
    @Override
    public Action getAction() {
        return Action.BRANCH_CODE_CONFIG;
    }
}
