/*
 * Represents the server's "login_resp" message with a session token, the logged-in User, a
 * verified flag, and shift and password-change options. Every constructor chains to the
 * seven-argument one, which sets type, key and time and stores all five values. The shorter ones
 * default allow_password_change to true and shift options to ShiftOptions("none"), and the two
 * without a Date use now(). Printouts and the minimum log redact the token and pin.
 */
package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.User;

import java.util.Date;

/**
 * sent by the server as a response to login_req
 */
public class LoginResponse extends AsyncVapMessage {

    public static final String SESSION_MSG_KEY = "session";
    public static final String VERIFIED_MSG_KEY = "verified";

    private String session_token;
    private com.sytetix.protocol.vap.datamodel.User user;
    /**
     * Every constructor overwrites the true initializer, so a null verified argument leaves the
     * field null.
     */
    private Boolean verified = true;
    private String pin;
    private ShiftOptions shift_options;
    private Boolean allow_password_change;

    private Boolean prev_sessions;


    public LoginResponse(String msgKey, Date sent, String session_token, User user, Boolean verified,
            Boolean allow_password_change, ShiftOptions shift_options) {
        super.reset("login_resp", msgKey, sent);
        this.session_token = session_token;
        this.user = user;
        this.verified = verified;
        this.allow_password_change = allow_password_change;
        this.shift_options = shift_options;
    }

    /**
     * Assumes allow password changes and no shift options.
     */
    public LoginResponse(String msgKey, Date sent, String session_token,
            com.sytetix.protocol.vap.datamodel.User user, Boolean verified) {
        this(msgKey, sent, session_token, user, verified, true, new ShiftOptions("none"));
    }

    /**
     * Assumes allow password changes and no shift options.
     */
    public LoginResponse(String msgKey, String session_token, User user, Boolean verified) {
        this(msgKey, now(), session_token, user, verified);
    }

    /**
     * Assumes allow password changes and no shift options.
     */
    public LoginResponse(String msgKey, String session_token, User user) {
        // Defaults verified to true and, through the chain, uses now() for the send time.
        this(msgKey, session_token, user, true);
    }

    /**
     * @see VapMessage#appendFieldsToString(StringBuffer)
     */
    @Override
    protected void appendFieldsToString(StringBuffer sb) {
        super.appendFieldsToString(sb);
        // session_token may be null; redactIfNotNull writes "null" then, and hides it otherwise,
        // as LoginRequest does.
        sb.append(redactIfNotNull(session_token));
        sb.append("\n");

        // The user is printed through its own toString only when present; nothing is written for a
        // null user.
        if (user != null) {
            sb.append(user.toString());
            sb.append("\n");
        }

        sb.append("  verified: ");
        sb.append(verified);
        sb.append("\n");
        sb.append("  pin: ");
        // The pin line ends with a space and two newlines, leaving a blank line before
        // shift_options.
        sb.append(redactIfNotNull(pin) + " \n");
        sb.append("\n");
        sb.append("  shift_options: ");
        sb.append(shift_options);
        sb.append("\n");
        sb.append("  allow_password_change: ");
        sb.append(allow_password_change);
        sb.append("\n");
    }

    @Override
    public String getMinimumLog() {
        // A short one-line form: the redacted session token and pin.
        StringBuilder result = new StringBuilder();

        result.append("session token: ").append(redactIfNotNull(session_token)).append(" ");
        // Only the token and the pin are logged here, so user, verified and the options never
        // appear in the minimum log.
        result.append("pin: ").append(redactIfNotNull(pin));

        return result.toString();
    }


    public String getSessionToken() {
        return session_token;
    }

    public User getUser() {
        return user;
    }

    /**
     * Returns a Boolean, so a caller that unboxes it gets NullPointerException when verified was
     * passed as null.
     */
    public Boolean isVerified() {
        return verified;
    }

    public String getPin() {
        return pin;
    }

    public ShiftOptions getShiftOptions() {
        return shift_options;
    }

    public Boolean getAllowPasswordChange() {
        return allow_password_change;
    }

    public Boolean hasPrevSessions() {
        return prev_sessions;
    }

}
