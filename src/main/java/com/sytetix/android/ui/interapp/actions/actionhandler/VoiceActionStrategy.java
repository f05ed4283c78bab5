/*
 * Handles a voice action in one of four ways, chosen in this order. A username goes through the
 * directory lookup of AbstractProfileActionStrategy and ends in a call to that user. A UUID
 * answers an existing call, and a non-empty number is dialled. Otherwise the dialer is shown. The
 * last three cases return the listener's own boolean result.
 */
package com.sytetix.android.ui.interapp.actions.actionhandler;

import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.lib.storage.voice.VoiceCallUser;
import com.sytetix.android.ui.interapp.actions.ProfileActionInfo;
import com.sytetix.android.ui.interapp.actions.VoiceActionInfo;
import com.sytetix.android.ui.interapp.actions.actionlisteners.VoiceStrategyListener;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;

/**
 * Strategy used to handle the voice action of InterApp.
 */
public class VoiceActionStrategy extends AbstractProfileActionStrategy<VoiceStrategyListener> {

    public VoiceActionStrategy(VoiceStrategyListener actionExecutableListener, SytetixCaseInsensitiveString currentUsername,
            String chatDomain) {
        super(actionExecutableListener, currentUsername, chatDomain);
    }

    @Override
    public boolean executeActionImpl(ProfileActionInfo action) {
        boolean result = false;
        // The cast assumes every action given to this strategy is a VoiceActionInfo.
        VoiceActionInfo voiceAction = (VoiceActionInfo) action;
        if(voiceAction.getUsername() != null) {
            // A username outranks UUID and number, e.g. an action with both a username and a
            // number calls the user.
            return super.executeActionImpl(action);
        } else if(voiceAction.getUuid() != null) { //Answer an established call
            log.info("Notifying voice listeners to connect to established call UUID");
            result = actionExecutableListener.onVoiceStrategyActionAnswerCall(voiceAction);
        } else if(!StringUtil.isNullOrEmpty(voiceAction.getNumber())) { //Call the PSTN number
            log.info("Notifying voice listeners to start call to phone number");
            result = actionExecutableListener.onVoiceStrategyActionCallNumber(voiceAction.getNumber());
        } else { //Show keypad
            log.info("Notifying voice listeners to show keypad");
            result = actionExecutableListener.onVoiceStrategyActionDialer();
        }
        return result;
    }

    @Override
    protected void notifyListener(DirectoryNode node) {
        // This guard, together with the flag, means the listener gets at most one VoiceCallUser,
        // even though the base class also sets handled after notifying.
        if(!handled) {
            handled = true;
            log.info("Notifying voice listeners to open voice");
            actionExecutableListener.onVoiceStrategyActionUser(new VoiceCallUser(node, null));
        }
    }

    
}
