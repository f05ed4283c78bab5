package com.sytetix.android.ui.interapp.actions.actionlisteners;

import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.interapp.actions.VoiceActionInfo;

/**
 * <p>This strategy assumes login has completed and the network is ready.  This interface is asynchronous, if you
 * want the voice strategy to proceed call the official call.  The appropriate method on the interface is returned
 * in the method signature.
 * For all calls to voice procceed, return TRUE.</p>
 *
 * <p>If the user cannot be reachable via a voice interface.  Return FALSE and VoiceFragment is expected to stop the call
 * and the strategy is expected to display an appropriate message (toast or alert).  If
 * {@link #onVoiceStrategyActionUser(DirectoryNode)} returns FALSE, the {@link ActionStrategyListener#onActionStrategyError(Uri)}
 * method is expected to be called.</p>
 */
public interface VoiceStrategyListener extends ActionStrategyListener {

    /**
     * Each voice method returns true to let the call go ahead; false makes VoiceFragment stop the
     * call.
     */
    boolean onVoiceStrategyActionDialer();

    boolean onVoiceStrategyActionCallNumber(String phoneNumber);

    /**
     * A false return obliges the strategy to have called onActionStrategyError and shown its own
     * message first.
     */
    boolean onVoiceStrategyActionUser(DirectoryNode user);

    boolean onVoiceStrategyActionAnswerCall(VoiceActionInfo voiceActionInfo);
}
