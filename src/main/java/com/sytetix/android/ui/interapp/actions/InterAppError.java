/*
 * Pairs a numeric error code with a message for reporting a failed inter-app request;
 * ActionInfo.createErrorUri sends both as the error-code and error-message query parameters.
 */
package com.sytetix.android.ui.interapp.actions;

public class InterAppError {
    /**
     * Each code constant has a matching message constant; callers pass the pair to the
     * constructor, which does not check that they match.
     */
    public static final int ERROR_CODE_INVALID_SYNTAX = 400;
    public static final String ERROR_MESSAGE_INVALID_SYNTAX = "Invalid syntax";

    public static final int ERROR_CODE_UNAUTHORIZED = 401;
    public static final String ERROR_MESSAGE_UNAUTHORIZED = "Unauthorized";

    public static final int ERROR_CODE_ACTION_UNAVAILABLE = 403;
    public static final String ERROR_MESSAGE_ACTION_UNAVAILABLE = "Action unavailable";

    public static final int ERROR_CODE_USERNAME_NOT_FOUND = 404;
    public static final String ERROR_MESSAGE_USERNAME_NOT_FOUND = "Username not found";

    public static final int ERROR_CODE_MISSING_REQUIRED_PARAMETER = 406;
    public static final String ERROR_MESSAGE_MISSING_REQUIRED_PARAMETER = "Missing required parameter";

    public static final int ERROR_CODE_INVALID_IMAGE_URL = 409;
    public static final String ERROR_MESSAGE_INVALID_IMAGE_URL = "Invalid image URL";

    public static final int ERROR_CODE_PARAMETER_TOO_LONG = 413;
    public static final String ERROR_MESSAGE_PARAMETER_TOO_LONG = "Parameter too long";

    public static final int ERROR_CODE_INVALID_IMAGE_TYPE = 415;
    public static final String ERROR_MESSAGE_INVALID_IMAGE_TYPE = "Invalid image type";

    private int errorCode;
    private String errorMessage;

    /**
     * Both values are stored as given, with no check, and the setters can replace them before the
     * error URI is built.
     */
    public InterAppError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
