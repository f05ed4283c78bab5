/*
 * Reads a login request: profile username and domain plus a session token, an optional numeric
 * error code and a previous-sessions flag.
 */
package com.sytetix.android.ui.interapp.actions;

import android.net.Uri;

public class LoginActionInfo extends ProfileActionInfo {

    private static final String VLT_SESSION_TOKEN_PARAM = "sytetixSessionToken";
    private static final String ERROR_CODE_PARAM = "errorCode";
    private static final String PREV_SESSIONS_PARAM = "prev_sessions";
    private String sytetixSessionToken;
    private Integer errorCode;
    private Boolean prevSession;

    @Override
    public Action getAction() {
        return Action.LOGIN;
    }

    @Override
    public void parseUri(Uri uri) {
        super.parseUri(uri);
        this.sytetixSessionToken = uri.getQueryParameter(VLT_SESSION_TOKEN_PARAM);
        String errorCodeString = uri.getQueryParameter(ERROR_CODE_PARAM);
        // errorCode stays null when absent; a non-numeric value throws NumberFormatException out
        // of parseUri.
        if (errorCodeString != null) {
            this.errorCode = Integer.valueOf(errorCodeString);
        }
        // Absent gives false; Android treats a present value as true unless it is "false" or "0".
        this.prevSession = uri.getBooleanQueryParameter(PREV_SESSIONS_PARAM, false);
    }

    public String getSytetixSessionToken() {
        return sytetixSessionToken;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public Boolean getPrevSession() {
        return prevSession;
    }
}
