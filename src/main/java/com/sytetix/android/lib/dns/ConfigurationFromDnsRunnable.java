/*
 * Performs one DNS request and posts its outcome to the app as a DNS_DISCOVERY message. A nonzero
 * request type gets a single lookup whose DnsResponse is posted as is. Type 0 runs an SRV and a
 * TXT lookup on the same query, merges them with DnsManager.getConfiguration and posts the
 * ConfigurationFromDns. All lookups block inside run().
 */
package com.sytetix.android.lib.dns;

import com.sytetix.android.lib.service.app.SytetixAppCommunicator;
import com.sytetix.android.lib.service.type.SytetixIpcControlMessageType;

import org.xbill.DNS.Type;

public class ConfigurationFromDnsRunnable implements Runnable {
	
	private DnsRequest dnsRequest;
	private SytetixAppCommunicator appCommunicator;
	private int type;
	
	public ConfigurationFromDnsRunnable(DnsRequest dnsRequest, SytetixAppCommunicator appCommunicator) {
		super();
		this.dnsRequest = dnsRequest;
		this.appCommunicator = appCommunicator;
	}

	@Override
	public void run() {
		if(appCommunicator == null) {
			return;
		}
		
		/*
		 * Just a generic DNS query if type is not 0.
		 */
		if(dnsRequest.getType() != 0) {
			appCommunicator.enqueueMessageToApp(SytetixIpcControlMessageType.DNS_DISCOVERY, DnsManager.performLookup(dnsRequest, appCommunicator.getAppContext()));
			return;
		}
					
		DnsRequest srvRequest = new DnsRequest(dnsRequest.getQuery(), Type.SRV);
		DnsRequest txtRequest = new DnsRequest(dnsRequest.getQuery(), Type.TXT);
		ConfigurationFromDns configuration = DnsManager.getConfiguration(DnsManager.performLookup(srvRequest, appCommunicator.getAppContext()), DnsManager.performLookup(txtRequest, appCommunicator.getAppContext()));
		// The SRV and TXT requests are built without a guid, so it must be copied here for the app
		// to match the configuration to its request.
		configuration.guid = dnsRequest.getGuid(); // Just sanity
		appCommunicator.enqueueMessageToApp(SytetixIpcControlMessageType.DNS_DISCOVERY, configuration);
	}
}
