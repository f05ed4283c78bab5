/*
 * Describes an outgoing WCTP page of type "wctp_request". It holds the message text, optional
 * reply choices, and presentation details such as title, priorities, location, callback, ringtone,
 * busy mute and transparent data. Every constructor and shorter reset ends in the sixteen-argument
 * reset, which sets the type and base identifiers and then assigns each field as given. The short
 * paths set only text and choice and null the rest, so the other fields are filled only by calling
 * the full reset. Requests always report themselves as asynchronous, and their minimal log pairs
 * the message id with the priority.
 */
package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.WctpChoiceType;
import com.sytetix.protocol.vap.datamodel.WctpTransparentType;

import java.util.Date;
import java.util.List;

/**
 * WCTP message request.
 */
public class WctpRequest extends AbstractWctpMessage {
	/**
	 * Values meant for sytetix_priority; the field itself is a plain String and accepts any value.
	 */
	public static final String SYTETIX_PRIORITY_HIGH = "high";
	public static final String SYTETIX_PRIORITY_NORMAL = "normal";
	public static final String SYTETIX_PRIORITY_LOW = "low";

	/**
	 * None of these fields has a default; they stay null until the sixteen-argument reset assigns
	 * them.
	 */
	private String title;
	private String sytetix_priority;
	private String display_priority;
	private String location;
	private String text;
	private String callback;
	private String optional;
	/**
	 * An ordered list of reply options; WctpReply selects an entry from it by index to get its
	 * reply text.
	 */
	private List<WctpChoiceType> choice;
	private String ringtone;
	private Boolean busy_mute;
	private WctpTransparentType data;

	public WctpRequest(String messageKey, Date timestamp, String messageId, String senderId, String recipientId, String text, List<WctpChoiceType> choice) {
		reset(messageKey, timestamp, messageId, senderId, recipientId, text, choice);
	}

	public WctpRequest(String messageId, String senderId, String recipientId, String text, List<WctpChoiceType> choice) {
		this(generateKey(), now(), messageId, senderId, recipientId, text, choice);
	}

	/**
	 * Parameters map in order onto the fields, and the choice list and data object are stored as
	 * references, not copied.
	 */
	public VapMessage reset(String messageKey, Date timestamp, String messageId, String senderId, String recipientId, String title, String sytetixPriority, String displayPriority, String location, String text, String callback, String optional, List<WctpChoiceType> choice, String ringtone, Boolean busyMute, WctpTransparentType data) {
		super.reset("wctp_request", messageKey, timestamp, messageId, senderId, recipientId);
		this.title = title;
		sytetix_priority = sytetixPriority;
		display_priority = displayPriority;
		this.location = location;
		this.text = text;
		this.callback = callback;
		this.optional = optional;
		this.choice = choice;
		this.ringtone = ringtone;
		busy_mute = busyMute;
		this.data = data;
		return this;
	}

	public VapMessage reset(String messageKey, Date timestamp, String messageId, String senderId, String recipientId, String text, List<WctpChoiceType> choice) {
		return reset(messageKey, timestamp, messageId, senderId, recipientId, null, null, null, null, text, null, null, choice, null, null, null);
	}

	public VapMessage reset(String messageKey, String messageId, String senderId, String recipientId, String text, List<WctpChoiceType> choice) {
		return reset(messageKey, now(), messageId, senderId, recipientId, text, choice);
	}

	public VapMessage reset(String messageId, String senderId, String recipientId, String text, List<WctpChoiceType> choice) {
		return reset(generateKey(), messageId, senderId, recipientId, text, choice);
	}

	@Override
	public VapMessage reset() {
		return reset(null, null, null, null, null, null, null);
	}

	/**
	 * Only text passes through redactIfNotNull before printing; every other field, including
	 * choice and data, is appended as it is.
	 */
	@Override
	protected void appendFieldsToString(StringBuffer buff) {
		super.appendFieldsToString(buff);
		buff.append("  title: ");
		buff.append(title);
		buff.append("\n");
		buff.append("  sytetix_priority: ");
		buff.append(sytetix_priority);
		buff.append("\n");
		buff.append("  display_priority: ");
		buff.append(display_priority);
		buff.append("\n");
		buff.append("  location: ");
		buff.append(location);
		buff.append("\n");
		buff.append("  text: ");
		buff.append(redactIfNotNull(text));
		buff.append("\n");
		buff.append("  callback: ");
		buff.append(callback);
		buff.append("\n");
		buff.append("  optional: ");
		buff.append(optional);
		buff.append("\n");
		buff.append("  choice: ");
		buff.append(choice);
		buff.append("\n");
		buff.append("  ringtone: ");
		buff.append(ringtone);
		buff.append("\n");
		buff.append("  busy_mute: ");
		buff.append(busy_mute);
		buff.append("\n");
		buff.append("  data: ");
		buff.append(data);
		buff.append("\n");
	}

	//Getters

	public String getTitle() {
		return title;
	}

	public String getSytetixPriority() {
		return sytetix_priority;
	}

	public String getDisplayPriority() {
		return display_priority;
	}

	public String getLocation() {
		return location;
	}

	public String getText() {
		return text;
	}

	public String getCallback() {
		return callback;
	}

	public String getOptional() {
		return optional;
	}

	public List<WctpChoiceType> getChoice() {
		return choice;
	}

	public String getRingtone() {
		return ringtone;
	}

	public Boolean getBusyMute() {
		return busy_mute;
	}

	public WctpTransparentType getData() {
		return data;
	}

	@Override
	public boolean isAsynchronous() {
		// Fixed at true with no setter, unlike WctpStatus, where the flag can be changed per
		// instance.
		return true;
	}

	@Override
	public String getMinimumLog() {
		// For example, id "m1" with priority "high" gives "m1 vpriority-high". With no priority
		// set, string concatenation yields "m1 vpriority-null".
		return getMessageId() + " vpriority-" + getSytetixPriority();
	}
}
