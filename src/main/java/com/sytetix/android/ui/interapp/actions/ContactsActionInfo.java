package com.sytetix.android.ui.interapp.actions;

/**
 * Carries only the shared callback fields and reports the CONTACTS action.
 */
public class ContactsActionInfo extends ActionInfo {
    @Override
    public Action getAction() {
        return Action.CONTACTS;
    }
}
