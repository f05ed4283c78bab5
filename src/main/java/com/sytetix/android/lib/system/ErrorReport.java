/*
 * Holds an error code and message, plus optional serializable extra data, the key of the message
 * that caused the error, and a session-error flag. Every field is mutable through setters, and
 * toString yields only the message.
 */
package com.sytetix.android.lib.system;

import java.io.Serializable;

public class ErrorReport
{

    private int errorCode;
    private String errorMessage;
    /**
     * Null until setExtraInfo is called; no constructor takes it.
     */
    private Serializable extraInfo;
    private String originalMessageKey;
    private boolean sessionError;

    /**
     * Non-session error by default, so ErrorReport(5, "x") is the same as ErrorReport(5, "x",
     * false).
     */
    public ErrorReport(int errorCode, String errorMessage)
    {
        this(errorCode, errorMessage, false);
    }

    public ErrorReport(int errorCode, String errorMessage, boolean sessionError)
    {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.sessionError = sessionError;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public void setErrorCode(int errorCode)
    {
        this.errorCode = errorCode;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    public Serializable getExtraInfo()
    {
        return extraInfo;
    }

    public void setExtraInfo(Serializable extraInfo)
    {
        this.extraInfo = extraInfo;
    }

    public String getOriginalMessageKey()
    {
        return originalMessageKey;
    }

    public void setOriginalMessageKey(String originalMessageKey)
    {
        this.originalMessageKey = originalMessageKey;
    }

    public void setSessionError(boolean sessionError)
    {
        this.sessionError = sessionError;
    }

    public boolean isSessionError()
    {
        return sessionError;
    }

    /**
     * Returns the message as stored, so the result is null when the message is null.
     */
    public String toString() {
        return errorMessage;
    }
}
