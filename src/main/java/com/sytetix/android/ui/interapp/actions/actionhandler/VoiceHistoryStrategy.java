/*
 * Answers a voice history action, after the base class checks, by calling
 * onVoiceHistoryStrategyAction. That call takes no arguments, so nothing from the action is passed
 * on.
 */
package com.sytetix.android.ui.interapp.actions.actionhandler;

import com.sytetix.android.ui.interapp.actions.VoiceHistoryActionInfo;
import com.sytetix.android.ui.interapp.actions.actionlisteners.VoiceHistoryStrategyListener;

public class VoiceHistoryStrategy extends DefaultActionStrategy<VoiceHistoryActionInfo, VoiceHistoryStrategyListener> {

	public VoiceHistoryStrategy(VoiceHistoryStrategyListener actionExecutableListener) {
		super(actionExecutableListener);
	}

	@Override
	public boolean executeActionImpl(VoiceHistoryActionInfo lastExecutedAction) {
		log.info("Voice History interapp action requested");
        actionExecutableListener.onVoiceHistoryStrategyAction();
        // Always reports success.
        return true;
	}

}
