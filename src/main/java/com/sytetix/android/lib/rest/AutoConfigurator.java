/*
 * Fetches a server's autoconfig JSON on a background thread and reports it to a listener when
 * done. doInBackground either tries the single host and port, or walks a list of socket addresses
 * and stops at the first one that yields a parsed AutoConfig. For each attempt, getAutoconfigUrl
 * builds the URL from host, port and client type; for one client type it first follows a 301
 * answer to learn the real URL. getAutoConfig then downloads that URL and parses it with Gson.
 * Failures are logged and become a null result, which onPostExecute still passes to the listener.
 */
package com.sytetix.android.lib.rest;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.sytetix.android.util.HttpUtil;
import com.sytetix.protocol.util.ExceptionUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.logging.Logger;

import okhttp3.Headers;
import okhttp3.Response;

/**
 * Get the information required to connect to a Sytetix server from the server's 
 * autoconfig page.  
 */
public class AutoConfigurator extends AsyncTask<Void, Void, AutoConfig> {
	public static final String AUTOCONFIG_URL_PATH = "/rest/v2/autoconfig";
	public static final String USER_AGENT = "SytetixAndroid";
	String host;
	String clientType;
	AutoConfigListener listener;
	private Integer port;
	private List<InetSocketAddress> hostAndPorts;
	
	private static Logger log = Logger.getLogger(AutoConfigurator.class.getName());

	public AutoConfigurator(String host, String clientType, Integer port, AutoConfigListener listener) {
		this.host = host;
		this.clientType = clientType;
		this.listener = listener;
		this.port = port;
	}
	
	/**
	 * host and port start null here and are overwritten for each list entry in doInBackground, so
	 * this instance's fields change while it runs.
	 */
	public AutoConfigurator(List<InetSocketAddress> hostAndPorts, String clientType, AutoConfigListener listener) {
		this(null, clientType, null, listener);
		this.hostAndPorts = hostAndPorts;
	}

	@Override
	protected AutoConfig doInBackground(Void... params) {		
		// An empty list falls through to the single-host path; with the list constructor host is
		// then null, so getAutoconfigUrl only logs a warning and the result is null.
		if(hostAndPorts != null && !hostAndPorts.isEmpty()) {
			for(InetSocketAddress hostAndPort : hostAndPorts) {
				this.host = hostAndPort.getHostName();
				this.port = hostAndPort.getPort();
				
				AutoConfig result = getAutoConfig();
				if(result != null) {
					return result;
				}
			}
			
			return null;
		}
		else {
			return getAutoConfig();
		}
	}
	
	/**
	 * Returns null instead of throwing: every exception is caught and logged below, including the
	 * RuntimeException for an unsupported client type and a Gson parse error.
	 */
	private AutoConfig getAutoConfig() {
		AutoConfig result = null;
		
		try {			
			String url = getAutoconfigUrl();

			if(url != null) {
				log.info("Requesting autoconfig from " + url);
				Response response = HttpUtil.get(USER_AGENT, url, null);

				log.info("Autoconfig response status: " + response.code());
				// The status code is only logged; any response that has a body is handed to Gson.
				if(response.body() != null) {
					try {
						String responseString = response.body().string();
						result = new Gson().fromJson(responseString, AutoConfig.class);
						log.info("Auto config data received : " + responseString);
					} catch (IOException e) {
						log.severe("Error while parsing autoconfig: " + ExceptionUtil.toString(e));
					} finally {
						// Closing the body releases the connection whether or not reading and
						// parsing succeeded.
						response.body().close();
					}
				}
				else {
					log.severe("Failed to get auto config data. Response entity was null.");
				} 
			} else {
				log.severe("Could not determine autoconfig URL");
			}
		}
		catch (Exception ex) {
			log.severe("Error while fetching autoconfig: " + ExceptionUtil.toString(ex));
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(AutoConfig result) {
		listener.autoConfigDataReceived(result);
	}

	private String getAutoconfigUrl() {
		String autoConfigUrl = null;
		
		if(host == null || clientType == null) {
			log.warning("Host or client type are null. Host: " + host + " | clientType: " + clientType);
		}
		else {
	        String serverBaseUrl = host + (port != null ? ":" + port : "");
	
	        autoConfigUrl = serverBaseUrl + AUTOCONFIG_URL_PATH + "/" + clientType;
	        
	        if (clientType.equals("sytetix_me")) {
        		autoConfigUrl = "https://" + autoConfigUrl;
	        }
	        else if (clientType.equals("sytetix_one")) {
	        	// The autoconfig URL is expected to answer with an HTTP redirect (301); the URL
	        	// contained in its Location header is used for autoconfig.
	        	autoConfigUrl = "https://" + autoConfigUrl;
	
	    		log.info("Making autoconfig search request to " + autoConfigUrl);
	        	Response response = HttpUtil.get(USER_AGENT, autoConfigUrl, null);
	
        		log.info("Autoconfig URL search HTTP response: " + response.toString());

        		// Reset here, so any answer other than a 301 with a Location header makes the
        		// method return null.
        		autoConfigUrl = null;
        		int statusCode = response.code();
        		if(statusCode == 301) {
        			Headers headers = response.headers();
        			for(int i = 0; i < headers.size(); i++) {
        				// Header names are compared case-insensitively; the first Location header
        				// is used and its value is returned unchanged.
        				if(headers.name(i).equalsIgnoreCase("location")) {
        					autoConfigUrl = headers.value(i);
        					break;
        				}
        			}
        		}
        		else {
        			log.warning("Unexpected status code received for autoconfig search: " + statusCode);
        		}
        		response.close();
	
			}
	        else
	        {
		        // The exception propagates to getAutoConfig, where it is caught and logged, so an
		        // unknown client type ends in a null result.
		        throw new RuntimeException("Unsupported client type: " + clientType);
	        }
		}

		return autoConfigUrl;
	}
}
