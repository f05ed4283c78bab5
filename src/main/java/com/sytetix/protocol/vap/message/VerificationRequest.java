/*
 * Carries a numeric verification code and a session token under the verification_req type; it has
 * no pool, so recycle() does nothing for it.
 */
package com.sytetix.protocol.vap.message;

import java.util.Date;

public class VerificationRequest extends VapMessage
{
	public static final String CODE_MSG_KEY = "code";
	public static final String SESSION_ID_MSG_KEY = "session_id";
	
	private Integer code;
	private String session_token;
	
	/**
	 * Keeps the given key and time, for example values that came with a received message, while
	 * the two-argument constructor generates both.
	 */
	public VerificationRequest(String msgkey, Date msgtime, Integer code, String session)
	{
		reset(VapMessage.VERIFICATION_REQUEST_MSG_TYPE, msgkey, msgtime);
		this.code = code;
		this.session_token = session;
	}
	
	public VerificationRequest(Integer code, String session)
	{
		this(VapMessage.generateKey(), VapMessage.now(), code, session);
	}
	
	@Override
	protected void appendFieldsToString(StringBuffer buffer)
	{
		super.appendFieldsToString(buffer);
		buffer.append("  code: ");
		buffer.append(code);
		buffer.append("\n");
		buffer.append("  session_token: ");
		// The token is never printed, only [redacted] or null.
		buffer.append(redactIfNotNull(session_token));
		buffer.append("\n");
	}
	
	public Integer getCode()
	{
		return code;
	}
	
	public String getSessionToken()
	{
		return session_token;
	}
}
