/*
 * Represents a field-less "logout_req" message; the no-argument constructor supplies generateKey()
 * and now().
 */
package com.sytetix.protocol.vap.message;

import java.util.Date;

public class LogoutRequest extends VapMessage {

    public LogoutRequest(String msgKey, Date sent) {
        super.reset("logout_req", msgKey, sent);
    }

    public LogoutRequest() {
        this(generateKey(), now());
    }
}
