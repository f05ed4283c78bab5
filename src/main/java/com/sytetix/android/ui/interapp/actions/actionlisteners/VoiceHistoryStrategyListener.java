/*
 * Signals a voice-history action that carries no details, plus inherited callbacks.
 */
package com.sytetix.android.ui.interapp.actions.actionlisteners;

public interface VoiceHistoryStrategyListener extends ActionStrategyListener {

    void onVoiceHistoryStrategyAction();
}
