/*
 * Defines the header every message shares (a type string, a key and a timestamp), together with
 * the wire type names, key generation and the factory methods that hand out pooled subclasses. A
 * factory method borrows an instance from VapMessagePool and calls the subclass's reset to fill
 * it, and the caller later gives it back through recycle(). Generated keys come from one
 * synchronized process-wide counter behind a random prefix. Equality and hashing rest on the class
 * and the key alone. getClassForMessageType turns a wire type such as login_req into a class name
 * in this package by camel-casing its words.
 */
package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.util.DateUtil;
import com.sytetix.protocol.util.RandomUtil;
import com.sytetix.protocol.vap.datamodel.AssignmentSpecifier;
import com.sytetix.protocol.vap.datamodel.Attachment;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectSpecifierType;
import com.sytetix.protocol.vap.datamodel.GroupInfo;
import com.sytetix.protocol.vap.datamodel.UsernameDomain;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Base class for all VAP messages.
 */
public abstract class VapMessage implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Field names under which the header values are keyed; they match the names of the msgtype,
	 * msgkey and msgtime fields below.
	 */
	public static final String MSG_TYPE_KEY = "msgtype";
	public static final String MSG_KEY_KEY = "msgkey";
	public static final String TIME_KEY = "msgtime";
	/**
	 * Generated keys take the form prefix, separator, index; with a six-letter prefix P the first
	 * three keys are P-0, P-1 and P-2.
	 */
	private static final int MESSAGE_KEY_PREFIX_LENGTH = 6;
	private static final String MESSAGE_KEY_PREFIX_INDEX_SEPARATOR = "-";

	/**
	 * Wire type names. getClassForMessageType resolves one by camel-casing its
	 * underscore-separated words and expanding req, resp and msg, so read_receipt names
	 * ReadReceipt and chat_msg names ChatMessage; a new type string needs a class named by that
	 * rule in this package.
	 */
	public static final String CHAT_MSG_TYPE = "chat_msg";
	public static final String CHAT_STATUS_MSG_TYPE = "chat_status";
	public static final String ACK_MSG_TYPE = "ack";
	public static final String CONFIRM_MSG_TYPE = "confirm";
	public static final String HEART_BEAT_MSG_TYPE = "heartbeat";
	public static final String LOGIN_REQUEST_MSG_TYPE = "login_req";
	public static final String LOGIN_RESPONSE_MSG_TYPE = "login_resp";
	public static final String CLIENT_UPDATE_MSG_TYPE = "client_update";
	public static final String DIRECTORY_REQ_MSG_TYPE = "directory_req";
	public static final String DIRECTORY_RESPONSE_MSG_TYPE = "directory_resp";
	public static final String DIRECTORY_UPDATE_MSG_TYPE = "directory_update";
	public static final String DIRECTORY_CANCEL_MSG_TYPE = "directory_cancel";
	public static final String DIRECTORY_REMOVE_MSG_TYPE = "directory_remove";
	public static final String DIRECTORY_DISPLAY = "directory_display";
	public static final String DIRECTORY_UNSUBSCRIBE_MSG_TYPE = "directory_unsubscribe";
	public static final String READ_RECEIPT_MSG_TYPE = "read_receipt";
	public static final String WCTP_REQUEST_MSG_TYPE = "wctp_request";
	public static final String WCTP_REPLY_MSG_TYPE = "wctp_reply";
	public static final String WCTP_STATUS_MSG_TYPE = "wctp_status";
	public static final String WCTP_HISTORY_REQ_MSG_TYPE = "wctp_history_req";
	public static final String WCTP_HISTORY_RESP_MSG_TYPE = "wctp_history_resp";
	public static final String WCTP_HISTORY_CLEAR_REQ = "wctp_history_clear_req";
	public static final String CHAT_HISTORY_REQ_MSG_TYPE = "chat_history_req";
	public static final String CHAT_HISTORY_RESP_MSG_TYPE = "chat_history_resp";
	public static final String PROFILE_UPDATE_MSG_TYPE = "profile_update";
	public static final String USER_ACTIVITY_UPDATE_MSG_TYPE = "user_activity_update";
	public static final String VERIFICATION_REQUEST_MSG_TYPE = "verification_req";

	public static final String ERROR_MSG_TYPE = "error";
	public static final String LOGOUT_REQUEST_MSG_TYPE = "logout_req";
	public static final String FORCED_DISCONNECT_MSG_TYPE = "forced_disconnect";
	public static final String ADD_ASSIGMENTS = "add_assignments";
	public static final String REMOVE_ASSIGMENTS = "remove_assignments";
	public static final String CONTINUE_REQUEST_MSG_TYPE = "continue_req";
	public static final String ANNOUNCE_MSG_TYPE = "announce";
	public static final String CALL_NOTIFICATION_TYPE = "call_notification";
	public static final String CALL_CANCEL_NOTIFICATION_TYPE = "call_cancel_notification";
	public static final String BUMP_NOTIFICATION = "bump_notification";
	public static final String CONVERSATION_MUTE_REQ = "conversation_mute_req";
	public static final String CONVERSATION_CLEAR_REQ = "conversation_clear_req";
	public static final String PREFERENCE_UPDATE_MSG_TYPE = "pref_update";
	public static final String ADD_CONTACT_REQ_MSG_TYPE = "add_contact_req";
	public static final String OPTION_REQ_MSG_TYPE = "option_req";
	public static final String OPTION_RESP_MSG_TYPE = "option_resp";
	public static final String SHIFT_OPTIONS_MSG_TYPE = "shift_options";
	public static final String SHIFT_SELECTION_MSG_TYPE = "shift_selection";
	public static final String PREFERENCE_REQUEST_MSG_TYPE = "pref_req";
	public static final String PREFERENCE_RESPONSE_MSG_TYPE = "pref_resp";
	public static final String SHIFT_OPTION_REQ_MSG_TYPE = "shift_option_req";
	public static final String SEARCH_REQUEST_MSG_TYPE = "search_req";
	public static final String SEARCH_RESPONSE_MSG_TYPE = "search_resp";
	public static final String CALL_HISTORY_CLEAR_REQ = "call_history_clear_req";
	public static final String CALL_HISTORY_READ_RECEIPT = "call_history_read_receipt";
	public static final String CALL_HISTORY_REQ = "call_history_req";
	public static final String CALL_HISTORY_RESP = "call_history_resp";

	/**
	 * In the UTC form Z is quoted and printed as a literal letter, so the formatter's time zone
	 * has to be UTC for the text to be right; in the timezone form Z is a pattern letter that
	 * prints a numeric offset such as +0000.
	 */
	public static final String DATE_FORMAT_UTC = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	public static final String DATE_FORMAT_TIMEZONE = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	public static final String DATE_FORMAT = DATE_FORMAT_UTC;

	/**
	 * Process-wide key state, read and written only inside the synchronized generateKey; being
	 * static, neither value is part of a serialized message.
	 */
	private static int messageKeyIndex;
	private static String messageKeyPrefix;

	/**
	 * Header values, changed only through reset or generateNewMessageKey; msgkey alone decides
	 * equals and hashCode within a class.
	 */
	private String msgtype;
	private String msgkey;
	private Date msgtime;

	public static final String CONVERSATION_INFO_REQUEST = "conversation_info_req";
	public static final String CONVERSATION_INFO_RESPONSE = "conversation_info_resp";
	
	public static final String REJECT_CALL_TYPE = "reject_call";
	
	public static final String SEAHAWK_CLIENT_TYPE = "seahawk";
	public static final String SYTETIX_ONE_CLIENT_TYPE = "sytetix_one";
	public static final String SYTETIX_ME_CLIENT_TYPE = "sytetix_me";
	public static final String SYTETIX_MESSENGER_CLIENT_TYPE = "sytetix_messenger";
	
	/**
	 * Overwrites the whole header in place and returns this for chaining; because pooled instances
	 * are reused, every borrow path has to call a reset so the previous user's values are
	 * replaced.
	 */
	protected VapMessage reset(String msgType, String msgKey, Date msgTime)
	{
		this.msgtype = msgType;
		this.msgkey = msgKey;
		this.msgtime = msgTime;
		return this;
	}
	
	protected VapMessage reset(String msgType)
	{
		// A fresh outgoing message gets a newly generated key and the current time, e.g.
		// reset(CHAT_MSG_TYPE) gives type chat_msg, a key of the form P-n and the value of now().
		return reset(msgType, generateKey(), now());
	}
	
	protected VapMessage reset()
	{
		// Clears all three header values to null; a subclass that needs a type must set it
		// afterward.
		return reset(null, null, null);
	}

	/**
	 * Puts this instance back in its pool only when its exact class is one of the seven that
	 * isMessageSupported lists; for any other class, including a subclass of a listed one, the
	 * call does nothing. After recycling, the caller must stop using the message, since the next
	 * borrow hands out the same object.
	 */
	public void recycle()
	{
		if (VapMessagePool.isMessageSupported(this.getClass()))
			VapMessagePool.returnMessage(this);
	}
	
	/**
	 * Not serialized, so a deserialized message reads false; none of the reset methods here clear
	 * it, so a pooled instance keeps whatever value its last user set.
	 */
	private transient boolean mTransient;
	
	public boolean isTransient()
	{
		return mTransient;
	}
	
	public void setTransient(boolean t)
	{
		mTransient = t;
	}
	
	/**
	 * Two messages are equal when they have exactly the same class and equal keys, or the same
	 * class and both keys null; an instance of a subclass never equals an instance of its parent
	 * class.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj != null)
		{
			if (this == obj)
				return true;
			else if (this.getClass().equals(obj.getClass()))
			{
				VapMessage other = (VapMessage) obj;
				if (getMsgKey() != null)
					return getMsgKey().equals(other.getMsgKey());
				else
				{
					if (other.getMsgKey() == null)
						return true;
					else
						return false;
				}
			}
		}
		return false;
	}
	
	/**
	 * Mixes class and key the same way equals compares them, so equal messages hash alike; since
	 * generateNewMessageKey changes the key, a message must not be rekeyed while it sits in a
	 * hash-based collection.
	 */
	@Override
	public int hashCode()
	{
		String key = getMsgKey();
		return getClass().hashCode() * 31 + (key == null ? 0 : key.hashCode());
	}
	
	/**
	 * Builds the simple class name and an opening brace, one indented line per field from
	 * appendFieldsToString, then a closing brace, so a heartbeat's text starts with Heartbeat{.
	 */
	@Override
	public String toString()
	{
		StringBuffer strBuilder = new StringBuffer();
		strBuilder.append(this.getClass().getSimpleName());
		strBuilder.append("{\n");
		appendFieldsToString(strBuilder);
		strBuilder.append("}");
		return strBuilder.toString();
	}

	/**
	 * Writes the three header lines, printing null for unset values; overrides call super first so
	 * the header lines come before their own.
	 */
	protected void appendFieldsToString(StringBuffer buffer)
	{
		buffer.append("  msgType: ");
		buffer.append(msgtype);
		buffer.append("\n");
		buffer.append("  key: ");
		buffer.append(msgkey);
		buffer.append("\n");
		buffer.append("  time: ");
		buffer.append(msgtime);
		buffer.append("\n");
	}
	
	// Builds a message key from a random per-process prefix and an incrementing index
	protected static synchronized String generateKey()
	{
		// The prefix is picked once, on the first call, and kept for the life of the process so
		// that every key it issues shares it; synchronization stops two threads from both creating
		// it or reading the same index.
		if (messageKeyPrefix == null)
		{
			messageKeyPrefix = RandomUtil.randomAlphabeticString(MESSAGE_KEY_PREFIX_LENGTH);
		}
		
		// The index goes up after it is used, so the first key ends in -0; after Integer.MAX_VALUE
		// keys the int wraps and the keys carry negative numbers.
		String key = messageKeyPrefix + MESSAGE_KEY_PREFIX_INDEX_SEPARATOR + messageKeyIndex;
		++messageKeyIndex;

		return key;
	}

	/**
	 * Every timestamp that reset(String) and the generating constructors create comes from this
	 * one call, so those messages share DateUtil's adjusted clock.
	 */
	protected static Date now()
	{
		return DateUtil.getNtpAdjustedNow();
	}
	
	/**
	 * Each factory below follows one pattern: take a possibly used instance from the pool, then
	 * call the subclass's own reset with the arguments so the instance is refilled before it is
	 * handed out.
	 */
	public static ChatMessage borrowServerChat(String fromId, List<String> recipients, String from, String text)
	{
		ChatMessage m = VapMessagePool.borrowChat();
		m.reset(fromId, recipients, from, text);
		return m;
	}
	
	public static ChatMessage borrowClientChat(String convId, String content)
	{
		ChatMessage m = VapMessagePool.borrowChat();
		// The conversation id goes in as the only recipient, with an empty subject, priority
		// "normal" and broadcast off.
		List<String> recipients = new ArrayList<String>();
		recipients.add(convId);
		m.reset(recipients, "", content, "normal", false);
		return m;
	}
	public static ChatMessage borrowClientChat(List<String> recipients, String subject, String content, String priority, Boolean broadcast)
	{
		ChatMessage m = VapMessagePool.borrowChat();
		m.reset(recipients, subject, content, priority, broadcast);
		return m;
	}
	
	public static ChatMessage borrowClientChat(String convId, String content, List<Attachment> attachments, String priority)
	{
		ChatMessage m = VapMessagePool.borrowChat();
		m.reset(convId, content, attachments, priority);
		return m;
	}
	
	public static ChatMessage borrowClientChat(String convId, String content, String priority)
	{
		ChatMessage m = VapMessagePool.borrowChat();
		m.reset(convId, content, priority);
		return m;
	}
	
	public static ChatMessage borrowClientChat(List<String> to, String subject, String content, List<Attachment> attachments, String priority, boolean broadcast)
	{
		ChatMessage m = VapMessagePool.borrowChat();
		m.reset(to, subject, content, attachments, priority, broadcast);
		return m;
	}
	
	/**
	 * recycle() does not give a DirectoryDisplay back, because isMessageSupported leaves it out;
	 * VapMessagePool.returnMessage or returnDirectoryDisplay puts one back directly.
	 */
	public static DirectoryDisplay borrowDirectoryDisplay(List<DirectoryObjectId> directoryDisplayObjectList)
	{
		DirectoryDisplay d = VapMessagePool.borrowDirectoryDisplay();
		d.reset(directoryDisplayObjectList);
		return d;
	}
	
	public static DirectoryRequest borrowDirectoryRequest(DirectoryObjectId id, Set<String> returnChildren, Integer maxObjects, Integer startAtPosition, String subscriptionUpdateInterval)
	{
		DirectoryRequest m = VapMessagePool.borrowDirectoryRequest();
		m.reset(id, returnChildren, maxObjects, startAtPosition, subscriptionUpdateInterval);
		return m;
	}
	
	public static DirectoryRequest borrowDirectoryRequest(DirectoryObjectId id, Set<String> returnChildren, String subscriptionUpdateInterval)
	{
		DirectoryRequest m = VapMessagePool.borrowDirectoryRequest();
		m.reset(id, returnChildren, subscriptionUpdateInterval);
		return m;
	}
	
	/**
	 * Keeps the caller's key and time instead of generating them, and passes null for the two
	 * arguments between the attribute set and the subject.
	 */
	public static DirectoryRequest borrowDirectoryRequest(String msgKey, Date msgTime, DirectoryObjectId id, Set<String> requestAttributes, String subject)
	{
		DirectoryRequest m = VapMessagePool.borrowDirectoryRequest();
		m.reset(msgKey, msgTime, id, requestAttributes, null, null, subject);
		return m;
	}
	
	public static DirectoryRequest borrowUserRequest(String username)
	{
		// Looks a user up by id with object type user and an immutable one-element set holding
		// none, with no subscription interval.
		return borrowDirectoryRequest(new DirectoryObjectId(username, "user"), Collections.singleton("none"), null);
	}
	
	public static DirectoryRequest borrowUserRequest(String username, String domainName)
	{
		// Looks the user up by name and domain instead of by id, through DirectoryRequest's
		// four-argument reset.
		DirectoryObjectSpecifierType d = new DirectoryObjectSpecifierType(new UsernameDomain(username, domainName));
		DirectoryRequest m = VapMessagePool.borrowDirectoryRequest();
		m.reset(d, Collections.singleton("none"), 1, null);
		return m;
	}
	
	public static DirectoryRequest borrowUsersRequest(List<String> usernames, String domainName, boolean allowPartialResponse)
	{
		// Builds one name-and-domain specifier per username, all sharing domainName, in list
		// order; an empty list yields a request with no specifiers, and a null list throws
		// NullPointerException before anything is borrowed.
		List<DirectoryObjectSpecifierType> list = new ArrayList<DirectoryObjectSpecifierType>();
		for(String s: usernames)
			list.add(new DirectoryObjectSpecifierType(new UsernameDomain(s, domainName)));
		
		DirectoryRequest m = VapMessagePool.borrowDirectoryRequest();
		m.reset(list, Collections.singleton("none"), 1, null);
		m.setAllowPartialResponse(allowPartialResponse);
		return m;
	}
	
	public static DirectoryRequest borrowUserRequestByExtension(String extension)
	{
		// Same request shape as the name-and-domain lookup, but keyed by extension.
		DirectoryObjectSpecifierType d = new DirectoryObjectSpecifierType(extension);
		DirectoryRequest m = VapMessagePool.borrowDirectoryRequest();
		m.reset(d, Collections.singleton("none"), 1, null);
		return m;
	}

	public static ReadReceipt borrowReadReceipt(String key, String conversationId, String order)
	{
		ReadReceipt rr = VapMessagePool.borrowReadReceipt();
		rr.reset(key, conversationId,order);
		return rr;
	}
	
	public static ChatMessage borrowClientChat(GroupInfo info, String subject, String content, Boolean oneShot)
	{
		ChatMessage m = VapMessagePool.borrowChat();
		// oneShot must not be null: it is unboxed here, after the chat has been borrowed, and a
		// null throws NullPointerException.
		m.reset(info, subject, content, oneShot.booleanValue());
		return m;
	}
	
	public static ChatMessage borrowClientChat(GroupInfo info, String subject, String text, List<Attachment> attachments, boolean oneShot)
	{
		ChatMessage m = VapMessagePool.borrowChat();
		m.reset(info, subject, text, attachments, oneShot);
		return m;
	}
	
	public static UserActivityUpdate borrowUserActivityUpdate(String fromId, String toId, String conversationId, String activity)
	{
		UserActivityUpdate m = VapMessagePool.borrowUserActivityUpdate();
		m.reset(fromId, toId, conversationId, activity);
		return m;
	}
	
	/**
	 * Takes no arguments, so on return the message holds only what the subclass's no-argument
	 * reset leaves in it.
	 */
	public static ErrorMessage borrowError()
	{
		ErrorMessage m = VapMessagePool.borrowErrorMessage();
		m.reset();
		return m;
	}
	
	public static Heartbeat borrowHeartbeat()
	{
		Heartbeat m = VapMessagePool.borrowHeartbeatMessage();
		m.reset();
		return m;
	}
	
	/**
	 * recycle() skips AddAssignments and RemoveAssignments and returnMessage does not accept them;
	 * only returnAddAssignments and returnRemoveAssignments put them back.
	 */
	public static AddAssignments borrowAddAssignments(List<AssignmentSpecifier> assignments)
	{
		AddAssignments m = VapMessagePool.borrowAddAssignments();
		m.reset(assignments);
		return m;
	}
	
	public static RemoveAssignments borrowRemoveAssignments(List<AssignmentSpecifier> assignments)
	{
		RemoveAssignments m = VapMessagePool.borrowRemoveAssignments();
		m.reset(assignments);
		return m;
	}
	
	/**
	 * Resolves a wire type to a class, e.g. login_req becomes
	 * com.sytetix.protocol.vap.message.LoginRequest; when no such class exists it throws a
	 * RuntimeException naming both the class name and the type and wrapping the
	 * ClassNotFoundException, and a null type throws NullPointerException.
	 */
	public static Type getClassForMessageType(String msgType)
	{
		String className = convertMsgTypeToClassName(msgType);

		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new RuntimeException("Couldn't find Class name " + className + ", converted from msgType " + msgType + ": " + e, e);
		}
	}

	private static String convertMsgTypeToClassName(String msgType)
	{
		// The package is read from this class at run time, so a message class must be in the same
		// package as VapMessage to be found.
		String packageName = VapMessage.class.getPackage().getName();

		// Special case for error, which maps to ErrorMessage.
		return msgType.equals(ERROR_MSG_TYPE) ? ErrorMessage.class.getCanonicalName() : packageName + "." + convertMsgTypeToCamelCase(
				msgType);
	}

	private static String convertMsgTypeToCamelCase(String msgType)
	{
		// split drops trailing empty strings but keeps inner ones, so a type with a doubled
		// underscore reaches substring(0, 1) on an empty word and throws
		// StringIndexOutOfBoundsException; chat_history_resp gives Chat, History and Response.
		String[] words = msgType.split("_");

		String className = "";
		for (String word : words)
		{
			word = unabbreviateMsgWord(word);
			// Upper-cases only the first letter and leaves the rest unchanged, so message becomes
			// Message.
			className += word.substring(0, 1).toUpperCase() + word.substring(1);
		}
		return className;
	}

	/**
	 * Only whole words are expanded, and only req, resp and msg; other short forms stay as
	 * written, so pref_update names PrefUpdate.
	 */
	private static String unabbreviateMsgWord(String word)
	{
		// Expand abbreviated words to the form used in class names.
		if (word.equals("req"))
		{
			word = "request";
		}
		else
			if (word.equals("resp"))
			{
				word = "response";
			}
			else
				if (word.equals("msg"))
				{
					word = "message";
				}
		return word;
	}

	public String getMsgType()
	{
		return msgtype;
	}

	public String getMsgKey()
	{
		return msgkey;
	}

	public Date getMsgTime()
	{
		return msgtime;
	}

	/**
	 * Logs the full toString at INFO level; sensitive fields stay hidden only where
	 * appendFieldsToString routes them through redactIfNotNull, as VerificationRequest does for
	 * its token.
	 */
	public void log(Logger logger)
	{
		logger.info(toString());
	}

	/**
	 * Together with getLogEnd this frames a log entry like toString does, except that the end puts
	 * a newline both before and after the closing brace.
	 */
	public String getLogBegin()
	{
		return getClass().getSimpleName() + "{\n";
	}

	/**
	 * Replaces only the key and keeps type and time; the new key comes from the shared counter, so
	 * this message no longer equals copies that hold the old key.
	 */
	public void generateNewMessageKey()
	{
		msgkey = generateKey();
	}

	public String getLogEnd()
	{
		return "\n}\n";
	}

	/**
	 * Base defaults that subclasses may override: an empty minimum log, not asynchronous, and no
	 * multiple responses.
	 */
	public String getMinimumLog()
	{
		return "";
	}

	public boolean isAsynchronous()
	{
		return false;
	}

	public boolean multipleResponses()
	{
		return false;
	}

	/**
	 * Lets a log show whether a value was present without printing it: null prints as null and any
	 * other value as [redacted].
	 */
	public String redactIfNotNull(String value)
	{
		return value == null ? "null" : "[redacted]";
	}
}
