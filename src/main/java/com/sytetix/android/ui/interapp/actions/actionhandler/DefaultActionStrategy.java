/*
 * Base of every interapp action strategy. executeAction validates an incoming action and reports a
 * syntax or availability error to the listener. It then forwards any settings, records the action,
 * and calls the executeActionImpl hook that subclasses override. A null action, or one whose
 * isFromP2 is true, skips both checks.
 */
package com.sytetix.android.ui.interapp.actions.actionhandler;

import com.sytetix.android.ui.interapp.actions.Action;
import com.sytetix.android.ui.interapp.actions.ActionInfo;
import com.sytetix.android.ui.interapp.actions.InterAppError;
import com.sytetix.android.ui.interapp.actions.actionlisteners.ActionStrategyListener;
import com.sytetix.protocol.util.StringUtil;

import java.util.logging.Logger;

/**
 * Default strategy used to execute the interapp actions of InterApp.
 */
public class DefaultActionStrategy<A extends ActionInfo, L extends ActionStrategyListener> {

    protected static Logger log = Logger.getLogger(DefaultActionStrategy.class.getName());

    protected L actionExecutableListener;
    protected A lastExecutedAction;

    public DefaultActionStrategy(L actionExecutableListener) {
        this.actionExecutableListener = actionExecutableListener;
    }

    /**
     * Final so the checks and the storing of lastExecutedAction always happen before
     * executeActionImpl; subclasses such as ChatActionStrategy read that field inside the hook.
     */
    public final boolean executeAction(A lastExecutedAction) {
        if (!areInterAppParamsValid(lastExecutedAction)) {
            actionExecutableListener.onActionStrategyError(lastExecutedAction
                    .createErrorUri(new InterAppError(InterAppError.ERROR_CODE_INVALID_SYNTAX, "Invalid syntax")));
            log.info("Invalid syntax in URI");
            return false;
        }
        if (!isValidAction(lastExecutedAction)) {
            actionExecutableListener.onActionStrategyError(lastExecutedAction
                    .createErrorUri(new InterAppError(InterAppError.ERROR_CODE_ACTION_UNAVAILABLE, "Action unavailable")));
            log.info("Action unavailable in URI");
            return false;
        }

        // Settings reach the listener before the action itself is handled.
        if (lastExecutedAction != null && lastExecutedAction.getSettings() != null) {
            actionExecutableListener.onActionStrategySettings(lastExecutedAction.getSettings());
        }

        // Stored even when executeActionImpl later reports failure.
        this.lastExecutedAction = lastExecutedAction;
        return executeActionImpl(lastExecutedAction);
    }

    private boolean areInterAppParamsValid(ActionInfo action) {
        if (action == null || action.isFromP2()) {
            return true;
        }
        // At least one of the four x-callback parameters must be non-empty, e.g. only xSource set
        // passes, while all four empty fails.
        return !StringUtil.isNullOrEmpty(action.getXCallbackUrl())
                || !StringUtil.isNullOrEmpty(action.getXCancel())
                || !StringUtil.isNullOrEmpty(action.getXSource())
                || !StringUtil.isNullOrEmpty(action.getXSuccess());
    }

    private boolean isValidAction(ActionInfo action) {
        if (action == null || action.isFromP2()) {
            return true;
        }
        // An action whose type is Action.DEFAULT is reported as unavailable.
        return (action.getAction() != Action.DEFAULT);
    }

    public A getLastExecutedAction() {
        return lastExecutedAction;
    }

    /**
     * Default hook does nothing and reports success.
     */
    protected boolean executeActionImpl(A action) {
        return true;
    }

}
