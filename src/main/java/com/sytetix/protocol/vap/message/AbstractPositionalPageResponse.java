package com.sytetix.protocol.vap.message;

import java.util.Date;

/**
 * Class is not an actual message, rather containing the basic fields and functionality of a specialized message
 * Do not add general functionality meant to be shared by all messages
 * Implementation is essentially that of asynchronous message, but with fields common to responses to positional paged 
 * content, i.e. location references:
 * 		-previous optional link to retrieve the previous page of content, if any
 * 		-current argument specifying the location from which the accompanying content begins
 * 		-next optional link to retrieve the next page of content, if any
 *
 */
public class AbstractPositionalPageResponse extends AsyncVapMessage {
	
	/* *************************************
	 *               Fields
	 ***************************************/
	
	protected AbstractPositionalPageRequest previous;
	/**
	 * As the class comment says, previous and next are requests for the neighbouring pages and are
	 * null when there is no such page. current describes where this page begins.
	 */
	protected AbstractPositionalPageRequest current;
	protected AbstractPositionalPageRequest next;
	
	
	/** 
	 * Set all fields
	 */
	public VapMessage reset(String type, String msgKey, Date sentTs, AbstractPositionalPageRequest previous, 
			AbstractPositionalPageRequest current, AbstractPositionalPageRequest next) {
		
		// Base fields are set first. The three references are stored as given, not copied.
		super.reset(type, msgKey, sentTs);
		this.previous = previous;
		this.current = current;
		this.next = next;
		
		return this;
	}
	
	
	/**
	 * Uses the current time as timestamp
	 */
	public VapMessage reset(String type, String msgKey, AbstractPositionalPageRequest previous, 
			AbstractPositionalPageRequest current, AbstractPositionalPageRequest next) {
		
		return this.reset(type, msgKey, now(), previous, current, next);
		
	}
	
	
	/**
	 * Generates its own key and uses the current time as timestamp
	 */
	public VapMessage reset(String type, AbstractPositionalPageRequest previous, 
			AbstractPositionalPageRequest current, AbstractPositionalPageRequest next) {
		
		return this.reset(type, generateKey(), now(), previous, current, next);
		
	}
	
	
	/**
	 * Reset with only type specified, leaving the page references null
	 */
	public VapMessage reset(String type) {
		// This resolves to the overload taking three page references. So, unlike the request
		// class, it generates a new key and uses the current time, with all three references null.
		return reset(type, null, null, null);
	}
	

	/**
	 * Print the page references after the base fields
	 */
	protected void appendFieldsToString(StringBuffer buffer){
		// Each reference prints through its own toString, which nests a full request printout. A
		// null reference prints as "null".
		super.appendFieldsToString(buffer);
		buffer.append("  previous: ");
		buffer.append(previous);
		buffer.append("\n");
		buffer.append("  current: ");
		buffer.append(current);
		buffer.append("\n");
		buffer.append("  next: ");
		buffer.append(next);
		buffer.append("\n");
	}
	
	
	/* *************************************
	 *         Accessors and mutators
	 ***************************************/

	public AbstractPositionalPageRequest getPrevious() {
		return previous;
	}
	public AbstractPositionalPageRequest getCurrent() {
		return current;
	}
	public AbstractPositionalPageRequest getNext() {
		return next;
	}
	
}
