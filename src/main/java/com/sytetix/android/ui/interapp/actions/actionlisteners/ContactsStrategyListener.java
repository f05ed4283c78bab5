package com.sytetix.android.ui.interapp.actions.actionlisteners;

import com.sytetix.android.ui.interapp.actions.ContactsActionInfo;

/**
 * <p>This strategy assumes login has completed and the network is ready.</p>
 */
public interface ContactsStrategyListener extends ActionStrategyListener {

    /**
     * Runs only after login, with the network ready.
     */
    void onContactsStrategyAction(ContactsActionInfo contactsActionInfo);
}
