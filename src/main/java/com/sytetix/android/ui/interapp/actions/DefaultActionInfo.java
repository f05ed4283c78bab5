package com.sytetix.android.ui.interapp.actions;

/**
 * Fallback for unrecognised or missing actions; it reports DEFAULT and holds only the shared
 * fields.
 */
public class DefaultActionInfo extends ActionInfo {

    @Override
    public Action getAction() {
        return Action.DEFAULT;
    }
}
