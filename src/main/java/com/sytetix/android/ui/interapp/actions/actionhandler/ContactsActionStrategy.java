/*
 * Passes a contacts action, once the base class has checked it, to onContactsStrategyAction and
 * reports success without checks of its own.
 */
package com.sytetix.android.ui.interapp.actions.actionhandler;

import com.sytetix.android.ui.interapp.actions.ContactsActionInfo;
import com.sytetix.android.ui.interapp.actions.actionlisteners.ContactsStrategyListener;

public class ContactsActionStrategy extends DefaultActionStrategy<ContactsActionInfo, ContactsStrategyListener> {

    public ContactsActionStrategy(ContactsStrategyListener actionExecutableListener) {
        super(actionExecutableListener);
    }

    @Override
    public boolean executeActionImpl(ContactsActionInfo lastExecutedAction) {
        log.info("Contacts requested");
        actionExecutableListener.onContactsStrategyAction(lastExecutedAction);
        // Returns true whatever the listener does with the request.
        return true;
    }


}
