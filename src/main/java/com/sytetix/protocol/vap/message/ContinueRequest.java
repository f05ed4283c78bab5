/*
 * Asks the server to resume an existing session, with the session token, the username compared
 * without regard to case, and the domain, in a message of type "continue_req". The public
 * constructor rejects a null in any of the three before storing them through a reset that
 * generates the key and time. The static getErrorClass sorts an error reply to this request into
 * one of the ErrorClass handling categories. isTransient always returns true.
 */
package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.ServerErrorCodes;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;

import java.util.Date;

/**
 * Request to continue an existing session, identified by its session token, username and domain.
 */
public class ContinueRequest extends VapMessage {

    private String session_token;
    private SytetixCaseInsensitiveString username;

    private String domain;

    /**
     * The handling categories that getErrorClass can return.
     */
    public enum ErrorClass { IGNORE, FATAL, STATE_MISMATCH, TRANSIENT, UNEXPECTED };

    public ContinueRequest(String sessionToken, SytetixCaseInsensitiveString username, String domain) {
        // Fails at once with all three values in the message, so a missing piece is reported
        // together with the others, not one at a time.
        if (sessionToken == null || username == null || domain == null) {
            throw new IllegalArgumentException("One or more required parameters to ContinueRequests are null: \n" +
                    "sessionToken: " + sessionToken + "\n" +
                    "username: " + username + "\n" +
                    "domain: " + domain);
        }

        reset(sessionToken, username, domain);
    }

    public VapMessage reset(String key, Date origdate, String session_token, SytetixCaseInsensitiveString username,
                            String domain) {

        // The base reset runs first; then the session fields are overwritten, including with
        // nulls, since only the constructor checks them.
        super.reset("continue_req", key, origdate);
        this.session_token = session_token;
        this.username = username;
        this.domain = domain;
        return this;
    }

    public VapMessage reset(String session_token, SytetixCaseInsensitiveString username, String domain) {
        return reset(generateKey(), now(), session_token, username, domain);
    }

    @Override
    public VapMessage reset() {
        // The transient flag is set before the reset clears the fields; isTransient reports true
        // whatever the flag holds.
        setTransient(true);
        return reset(null, null, null, null, null);
    }

    @Override
    protected void appendFieldsToString(StringBuffer sb) {
        super.appendFieldsToString(sb);
        // The token passes through redactIfNotNull, so the full value does not appear in logged
        // output.
        sb.append("  session_token: "); sb.append(redactIfNotNull(session_token)); sb.append('\n');
        sb.append("  username: "); sb.append(username); sb.append('\n');
        sb.append("  domain: "); sb.append(domain); sb.append('\n');
    }

    public String getSessionToken() { return session_token; }
    public SytetixCaseInsensitiveString getUsername() { return username; }
    public String getDomain() { return domain; }

    // Maps the error code of a failed continue request to how it is handled
    public static ErrorClass getErrorClass(ErrorMessage errMessage) {
        int code = errMessage.getErrorCode();
        // The order of the tests matters: the stale-session constant is checked before the 11400
        // to 11499 range, so it yields STATE_MISMATCH even if it falls inside that range. A code
        // such as 11400 that matches neither earlier constant gives FATAL, while 11500 falls
        // outside the range. Server-busy and timeout give TRANSIENT, and any other code gives
        // UNEXPECTED.
        if (code == ServerErrorCodes.ERROR_10405_ALREADY_LOGGED_IN) {
            return ErrorClass.IGNORE;
        } else if (code == ServerErrorCodes.ERROR_11420_STALE_SESSION) {
            return ErrorClass.STATE_MISMATCH;
        } else if (code >= 11400 && code < 11500) {
            return ErrorClass.FATAL;
        } else if (code == ServerErrorCodes.ERROR_10506_SERVER_BUSY || code == ServerErrorCodes.ERROR_10507_OPERATION_TIMEOUT) {
            return ErrorClass.TRANSIENT;
        } else {
            return ErrorClass.UNEXPECTED;
        }
    }

    /**
     * Fixed at true, so setTransient has no effect on what this method returns.
     */
    @Override public boolean isTransient()  { return true; }

}
