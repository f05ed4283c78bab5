package com.sytetix.protocol.vap.message;

import java.util.Date;

public class Ack extends AsyncVapMessage {
	
	/* *************************************
	 *              Constructor
	 ***************************************/
	

	/** 
	 * Constructor specifying timestamp.
	 */
	public Ack(String msgKey, Date sentTs){
		// The type is always ack, and the key is whatever the caller passes. No key is generated
		// here.
		super.reset("ack", msgKey, sentTs);
	}
	
	
	/**
	 * Constructor that computes its own timestamp
	 */
	public Ack(String msgKey){
		this(msgKey, now());
	}

	
}
