/*
 * Lists the reasons a server-side disconnect can carry, each with a fixed numeric code and a
 * readable message. toString joins the two, for example "11406: Inactivity Timeout".
 */
package com.sytetix.protocol.vap.datamodel;

public enum ForceDisconnectErrors {
    UNKNOWN(0, "Disconnected by server for unknown reason"),
    LOGGED_IN_ON_ANOTHER_DEVICE(10409, "Logged in on another device"),
    TIMEOUT(11406, "Inactivity Timeout"),
    ACCOUNT_DISABLED(11418, "User account disabled");

    private final int mCode;

    private final String mMsg;

    private ForceDisconnectErrors(final int code, final String msg) {
        mCode = code;
        mMsg = msg;
    }

    public String getMsg() {
        return mMsg;
    }

    public int getCode() {
        return mCode;
    }

    @Override
    public String toString() {
        return mCode + ": " + mMsg;
    }
}
