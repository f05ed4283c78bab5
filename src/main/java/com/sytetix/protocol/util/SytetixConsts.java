package com.sytetix.protocol.util;

public class SytetixConsts {

    public static final float DARK_BG = 0.8f;

    public static final byte QOS_DISABLED = 0;

    public static final String DEFAULT_OBJ_ID = "0";
    /**
     * INVALID_OBJ_ID and INVALID_ID hold -1 as a String and as an int; compare against the one
     * that matches the id's type.
     */
    public static final String INVALID_OBJ_ID = "-1";
    public static final int INVALID_ID = -1;

    public static final int MAX_HISTORY_RECORDS_PER_REQ = 30;

    /**
     * Status of a web session
     */
    public enum SessionStatus {

        /**
         * Needs to log in to establish a session
         */
        NOT_LOGGED_IN,

        /**
         * Poll in progress to verify and/or refresh session
         */
        REFRESHING_SESSION,

        /**
         * Poll in progress to refresh user presence status
         */
        REFRESHING_PRESENCE,

        /**
         * User is logged in
         */
        LOGGED_IN
    }

}
