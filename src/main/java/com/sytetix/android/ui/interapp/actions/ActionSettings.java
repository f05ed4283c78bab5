/*
 * Holds how an inter-app action should run: the success callback captured at parse time, a NORMAL
 * or MODAL run mode and a force level; ActionInfo.parseUri builds it and the force checks read it.
 */
package com.sytetix.android.ui.interapp.actions;

import com.sytetix.protocol.util.LangUtil;
import com.sytetix.protocol.util.StringUtil;

import java.io.Serializable;

public class ActionSettings implements Serializable {

    private String xSuccess;
    private RunMode mode;
    /**
     * The two-argument constructor leaves this at UNFORCED.
     */
    private ForcedMode forceMode = ForcedMode.UNFORCED;

    public ActionSettings(String xSuccess, RunMode mode) {
        this.xSuccess = xSuccess;
        this.mode = mode;
    }

    public ActionSettings(String xSuccess, String modeParam, ForcedMode force) {
        this.xSuccess = xSuccess;
        // Only an exact "modal" gives MODAL; null, "Modal" or any other value gives NORMAL.
        this.mode = LangUtil.safeEquals(modeParam, RunMode.MODAL.getMode()) ? RunMode.MODAL : RunMode.NORMAL;
        this.forceMode = force;
    }

    public String getXSuccess() {
        return xSuccess;
    }

    public boolean hasSuccessUri() {
        return !StringUtil.isNullOrEmpty(this.xSuccess);
    }

    public RunMode getMode() {
        return mode;
    }

    /**
     * True for FAST_FORCED as well as FORCED.
     */
    public boolean isForceAction() {
        return this.forceMode != ForcedMode.UNFORCED;
    }

    public boolean isFastForceAction() {
        return this.forceMode == ForcedMode.FAST_FORCED;
    }

    public void setXSuccess(String xSuccess) {
        this.xSuccess = xSuccess;
    }

    public void setMode(RunMode runMode) {
        this.mode = runMode;
    }

    public enum ForcedMode {
        UNFORCED, FORCED, FAST_FORCED
    }

    /**
     * getMode supplies the text matched against the mode query parameter.
     */
    public enum RunMode {
        NORMAL("normal"), MODAL("modal");

        private String mode;

        RunMode(String name) {
            this.mode = name;
        }

        public String getMode() {
            return mode;
        }
    }

}
