/*
 * Holds one SRV-plus-TXT discovery outcome, with a merged result, server addresses, TXT key/value
 * pairs and the request guid; addresses and map stay null unless result is SUCCESS.
 */
package com.sytetix.android.lib.dns;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

public class ConfigurationFromDns {
	public String guid;
	public List<InetSocketAddress> inetSocketAddresses;
	public Map<String, String> txtData;
	public Result result;

	// Keys used in configuration map
	public static final String HOSPITAL_NAME_KEY = "name";
	public static final String PATH_KEY = "path";
	public static final String TXTVERS_KEY = "txtvers";

	public enum Result {
		SUCCESS, HOST_NOT_FOUND, TRY_AGAIN, UNRECOVERABLE;
	}
}
