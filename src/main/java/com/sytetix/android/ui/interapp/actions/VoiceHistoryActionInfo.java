package com.sytetix.android.ui.interapp.actions;

/**
 * Carries only the shared callback fields and reports the VOICE_HISTORY action.
 */
public class VoiceHistoryActionInfo extends ActionInfo {

    @Override
    public Action getAction() {
        return Action.VOICE_HISTORY;
    }

}
