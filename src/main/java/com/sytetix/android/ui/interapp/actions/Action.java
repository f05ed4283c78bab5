/*
 * Names each inter-app action as it appears in a URI path; DEFAULT, with an empty name, stands for
 * anything unrecognised.
 */
package com.sytetix.android.ui.interapp.actions;

public enum Action {
    VOICE("voice"), CHAT("chat"), PROFILE("profile"), SEARCH("search"), LOGIN("login"), LOGOUT("logout"), CONFIG("config"), BRANCH_CODE_CONFIG("open"),
    CONTACTS("contacts"), AUTOCONFIG("autoconfig"), HOME("home"), VOICE_HISTORY("voice-history"), DEFAULT("");

    private String actionName;

    Action(String name) {
        this.actionName = name;
    }

    public String getActionName() {
        return actionName;
    }

    /**
     * Case-sensitive scan, so "Chat" gives DEFAULT, as do null and unknown names.
     */
    public static Action createFromString(String actionName) {
        for (Action action : Action.values()) {
            if (action.getActionName().equals(actionName)) {
                return action;
            }
        }
        return Action.DEFAULT;
    }
}
