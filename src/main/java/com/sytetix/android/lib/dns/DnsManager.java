/*
 * Runs DNS lookups through dnsjava and turns a pair of SRV and TXT answers into a
 * ConfigurationFromDns. performLookup catches any exception and reports it as UNKNOWN_ERROR in the
 * returned DnsResponse. getConfiguration merges both result codes first, and only when both
 * lookups succeeded does it build one socket address per SRV priority level and a key/value map
 * from the TXT strings. Every member is static.
 */
package com.sytetix.android.lib.dns;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Build;

import com.sytetix.android.lib.dns.ConfigurationFromDns.Result;
import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.util.ExceptionUtil;
import com.sytetix.protocol.util.WeightedCollection;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TXTRecord;

public class DnsManager {

	private static Logger log = Logger.getLogger(DnsManager.class.getName());
	
	private static final int MILLISECONDS_TIMEOUT = 5000;

	public static DnsResponse performLookup(DnsRequest request, Context context) {
		log.info("Performing DNS lookup with request parameters: " + request);
		DnsResponse response = new DnsResponse(request);
		try {
			Lookup lookup = new Lookup(request.getQuery(), request.getType());
			ExtendedResolver resolver = new ExtendedResolver();
			// From Android M on, each DNS server of the active network is added as an extra
			// resolver; below M, or without link properties, only the resolvers the
			// ExtendedResolver starts with are queried.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				LinkProperties linkProperties = connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork());
				if (linkProperties != null) {
					for (InetAddress dnsServers : linkProperties.getDnsServers()) {
						SimpleResolver simpleResolver = new SimpleResolver();
						simpleResolver.setAddress(dnsServers);
						resolver.addResolver(simpleResolver);
					}
				}
			}
			resolver.setTimeout(0, MILLISECONDS_TIMEOUT);
			lookup.setResolver(resolver);

			// Records are null when the lookup did not succeed; the null is stored as is, and the
			// result code tells why.
			Record[] records = lookup.run();
			if (records != null) {
				for (Record record : records) {
					log.info("Result: " + record);
				}
			}
			response.setResultCode(lookup.getResult());
			response.setRequestType(request.getType());
			response.setResults(records);
			response.setRequestQuery(request.getQuery());
		} catch (Exception e) {
			response.setResultCode(DnsResponse.UNKNOWN_ERROR);
			log.severe("Performing DNS lookup failed with exception: " + ExceptionUtil.toString(e));
		}
		return response;
	}
	/**
	 * On any merged result but SUCCESS, inetSocketAddresses and txtData stay null; a null response
	 * makes mergeResultCodes throw.
	 */
	public static ConfigurationFromDns getConfiguration(DnsResponse srvResponse, DnsResponse txtResponse) {
		ConfigurationFromDns configuration = new ConfigurationFromDns();
		configuration.result = mergeResultCodes(srvResponse, txtResponse);
		if(configuration.result == Result.SUCCESS) {
			if(srvResponse.getResults() == null || txtResponse.getResults() == null) {
				throw new RuntimeException("Unexpected state, results cannot be null with success code.");
			}
			List<SRVRecord> srvRecords = new ArrayList<SRVRecord>();
			findObjectsOfType(srvResponse.getResults(), SRVRecord.class, srvRecords);
			List<InetSocketAddress> inetSocketAddresses =  convertToSocketAddresses(srvRecords);
			List<TXTRecord> txtRecords = new ArrayList<TXTRecord>();
			findObjectsOfType(txtResponse.getResults(), TXTRecord.class, txtRecords);
			configureMap(configuration, txtRecords);
			configuration.inetSocketAddresses = inetSocketAddresses;
		}
		return configuration;
	}
	/**
	 * Check order sets precedence: SUCCESS needs both, then HOST_NOT_FOUND beats TRY_AGAIN beats
	 * all else. SRV HOST_NOT_FOUND with TXT TRY_AGAIN gives HOST_NOT_FOUND; SRV SUCCESSFUL with
	 * TXT UNKNOWN_ERROR gives UNRECOVERABLE.
	 */
	private static Result mergeResultCodes(DnsResponse srvResponse, DnsResponse txtResponse) {
		if(srvResponse == null || txtResponse == null) {
			throw new IllegalArgumentException("Arguments cannot be null.");
		}
		int srvResultCode = srvResponse.getResultCode();
		int txtResultCode = txtResponse.getResultCode();
		if(srvResultCode == Lookup.SUCCESSFUL && txtResultCode == Lookup.SUCCESSFUL) {
			return Result.SUCCESS;
		}
		if(srvResultCode == Lookup.HOST_NOT_FOUND || txtResultCode == Lookup.HOST_NOT_FOUND) {
			return Result.HOST_NOT_FOUND;
		}
		if(srvResultCode == Lookup.TRY_AGAIN || txtResultCode == Lookup.TRY_AGAIN) {
			return Result.TRY_AGAIN;
		}
		return Result.UNRECOVERABLE;
	}
	private static void configureMap(ConfigurationFromDns configuration, List<TXTRecord> txtRecords) {
		Map<String, String> map =  new HashMap<String, String>();
		for (TXTRecord txtRecord : txtRecords) {
			@SuppressWarnings("unchecked")
			List<Object> txtRecordsStrings = txtRecord.getStrings();
			for(Object o : txtRecordsStrings) {
				if(o instanceof String) {
					String str = (String) o;
					// Only exactly two parts are kept: "name=Clinic" maps name to Clinic, while
					// "path=a=b" (three parts), "flag" and "key=" (split drops the empty tail) are
					// skipped. A repeated key keeps its last value.
					String[] pairs = str.split("=");
					if(pairs.length == 2) {
						map.put(pairs[0], pairs[1]);
					}
				}
			}
		}
		configuration.txtData = map;
	}
	private static <T> void findObjectsOfType(Record[] records, Class<? extends Record> clazz, List<T> ret) {
		for (Record record : records) {
			// Exact class comparison, so subclasses of clazz are not collected.
			if (record.getClass() == clazz) {
				@SuppressWarnings("unchecked")
				T cast = (T) record;
				ret.add(cast);
			}
		}
	}
	/**
	 * The TreeMap iterates priorities in ascending order, giving one address per priority with the
	 * lowest value first: priority 10 holding A and B plus priority 20 holding C yields [A or B,
	 * C].
	 */
	private static List<InetSocketAddress> convertToSocketAddresses(List<SRVRecord> srvRecords) {
		List<InetSocketAddress> socketAddresses = new ArrayList<InetSocketAddress>();
		TreeMap<Integer, List<SRVRecord>> groupedSrvRecords = groupSrvByPriority(srvRecords);
		Iterator<Map.Entry<Integer, List<SRVRecord>>> iterator = groupedSrvRecords.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<Integer, List<SRVRecord>> mapEntry = iterator.next();
			List<SRVRecord> records = groupedSrvRecords.get(mapEntry.getKey());
			if(records.size() > 1) {
				socketAddresses.add(convertSrvRecordToAddress(chooseByWeight(records)));
			}
			else if(records.size() == 1) {
				socketAddresses.add(convertSrvRecordToAddress(records.get(0)));
			}
		}
		return socketAddresses;
	}
	private static InetSocketAddress convertSrvRecordToAddress(SRVRecord record) {
		// toString(true) drops the trailing dot; the InetSocketAddress constructor tries to
		// resolve the host, leaving it unresolved on failure.
		String hostName = record.getTarget().toString(true);
		int port = record.getPort();
		return new InetSocketAddress(hostName, port);
	}
	/**
	 * Each record is added to the WeightedCollection under its SRV weight, which picks the one
	 * returned.
	 */
	private static SRVRecord chooseByWeight(List<SRVRecord> records) {
		WeightedCollection<SRVRecord> collection = new WeightedCollection<SRVRecord>();
		for(SRVRecord record : records) {
			collection.add(record.getWeight(), record);
		}
		return collection.next();
	}
	private static TreeMap<Integer, List<SRVRecord>> groupSrvByPriority(List<SRVRecord> srvRecords) {
		TreeMap<Integer, List<SRVRecord>> groupedSrvRecords = new TreeMap<Integer, List<SRVRecord>>();
		for (SRVRecord srvRecord : srvRecords) {
			CollectionUtil.putInListMap(groupedSrvRecords, srvRecord.getPriority(), srvRecord);
		}
		return groupedSrvRecords;
	}
}
