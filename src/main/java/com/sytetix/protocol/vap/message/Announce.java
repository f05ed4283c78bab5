package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.ProtocolUtil;

import java.util.Date;
import java.util.List;

/**
 * Announces the client type, the supported protocol versions and the MDM key of the client.
 */
public class Announce extends VapMessage {


	/* *************************************
	 *               Fields
	 ***************************************/


	/**
	 * Type of client the server is communicating with
	 */
	private String client_type;


	/**
	 * Supported protocols
	 */
	private List<List<Integer>> supported_protocols;

	/**
	 * The mdm_key of the client
	 */
	private String mdm_key;

	/*
	*              Constructors
	***************************************/


	/**
	 * Constructor for use by devices
	 */
	public Announce(String clientType, List<List<Integer>> supported_protocols,String mdm_key){
		// Always uses a newly generated key and the current time. This constructor has no way to
		// supply either one.
		super.reset("announce", generateKey(),new Date(System.currentTimeMillis()));
		setClientType(clientType);
		this.supported_protocols = supported_protocols;
		this.mdm_key = mdm_key;
	}


	/* *************************************
	 *          Printing and logging
	 ***************************************/

	/**
	 * Print only the fields of this class, after message type, timestamp and key
	 */
	protected	void appendFieldsToString(StringBuffer buffer){
		super.appendFieldsToString(buffer);
		buffer.append("  client_type: ");
		buffer.append(client_type);
		buffer.append("\n");
		buffer.append("  supported_protocols: ");
		buffer.append("\n");

		// supported_protocols must be non-null when printing, or toString throws. mdm_key is never
		// printed.
		for (List<Integer> protocolVersion : supported_protocols) {
			buffer.append("  version: ");
			buffer.append(ProtocolUtil.getVersionString(protocolVersion));
			buffer.append("\n");
		}

	}


	/* *************************************
	 *         Accessors and mutators
	 ***************************************/

	public List<List<Integer>> getSupportedProtocols() {
		return supported_protocols;
	}

	private void setClientType(String clientType) {

		// Only these four exact, case-sensitive values are accepted, and anything else throws. A
		// null client type throws NullPointerException from equals.
		if (!clientType.equals("sytetix_one") && !clientType.equals("sytetix_messenger") &&
				!clientType.equals("seahawk") && !clientType.equals("sytetix_me")) {
			throw new RuntimeException("Unsupported client type: " + clientType);
		}

		this.client_type = clientType;
	}

	/**
	 * Every Announce reports itself as transient.
	 */
	public boolean isTransient() {
		return true;
	}
}
