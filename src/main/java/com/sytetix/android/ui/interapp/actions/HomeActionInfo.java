package com.sytetix.android.ui.interapp.actions;

/**
 * Carries only the shared callback fields and reports the HOME action.
 */
public class HomeActionInfo extends ActionInfo {
    @Override
    public Action getAction() {
        return Action.HOME;
    }
}
