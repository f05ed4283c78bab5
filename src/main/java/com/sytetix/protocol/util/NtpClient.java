package com.sytetix.protocol.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.logging.Logger;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.NtpUtils;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

/**
 * Simple client implementation of the Network Time Protocol (NTP) used to get
 * the NTP time. Additionally, it contains all the functionality to calculate the
 * time offset based in a NTP server and to update this offset with the local
 * system time to get the correct system time.
 *
 */
public final class NtpClient {

    private static Logger log = Logger.getLogger(NtpClient.class.getName());
    /**
     * There is a single instance, and the offset is static. The constructor resets the offset to
     * 0, which happens only when the instance is first created.
     */
    private static NtpClient _instance;
    private static long offset;
    public static final int DEFAULT_NUM_RETRIES = 3;
    /**
     * The timeout applies to each single NTP request.
     */
    public static final int DEFAULT_TIMEOUT_MILLIS = 10000;
    private static final NumberFormat numberFormat = new DecimalFormat("0.00");

    private NtpClient() {
        offset = 0;
    }

    /**
     * If doesn't exist yet (singleton) this method will create the only one instance of the class. On the other hand it
     * will return the instance that already exists
     *
     * @return the NtpClient unique instance
     */
    public static NtpClient getInstance() {
        if (_instance == null) {
            _instance = new NtpClient();
        }
        return _instance;
    }

    /**
     * Updates time offset between local system time and the time returned by
     * the NTP server specified.
     *
     * @param hostname the address of the NTP server
     */
    public void updateNtpServerOffset(String hostname) {
        updateNtpServerOffset(hostname, DEFAULT_NUM_RETRIES);
    }

    /**
     * Updates time offset between local system time and the time returned by
     * the NTP server specified.
     *
     * @param hostname the address of the NTP server
     * @param retries number of retries allowed
     */
    public void updateNtpServerOffset(String hostname, int retries) {

        // A new client is created per call and closed in finally.
        NTPUDPClient client = new NTPUDPClient();
        client.setDefaultTimeout(DEFAULT_TIMEOUT_MILLIS);
        try {
            client.open();
            InetAddress hostAddr = InetAddress.getByName(hostname);
            log.info("NTP host info: " + hostAddr.getHostName() + "/" + hostAddr.getHostAddress());
            TimeInfo info = client.getTime(hostAddr);
            info.computeDetails();
            // Example: the NTP offset is 50 and delay is 20. That gives an offset of 50 ms.
            offset = info.getOffset();
            log.info("Updated the NTP offset to : " + offset);

        } catch (SocketTimeoutException ste) {
            retries--;
            // retries counts total attempts, so 3 means up to three requests. A value of 1 or less
            // still makes exactly one.
            if (retries > 0) {
                log.fine("Timeout getting time from NTP. Retrying." + retries);
                // The retry runs inside this catch, before this attempt's finally block. The
                // earlier client therefore stays open until the retry returns.
                updateNtpServerOffset(hostname, retries);
            } else {
                log.info("Timeout getting time from NTP.");
            }

        } catch (IOException ioe) {
            // Other I/O errors, including an unknown host, are not retried. The offset keeps its
            // previous value.
            log.warning("Error getting time from NTP server: " + ioe.toString() + "\nCaused by: " + ExceptionUtil
                    .getOriginalCause(ioe));
        } finally {
            client.close();
        }
    }

    /**
     * Gets the Ntp time offset from the local system time
     *
     * @return the Ntp offset milliseconds
     */
    public long getNtpOffset() {
        // Stays 0 until the first successful update.
        return offset;
    }

    /**
     * Gets the local system time adjusted with the NTP offset
     *
     * @return the adjusted Date according to the Ntp
     */
    public Date getTime() {
        Date dateSystem = DateUtil.now();
        // For example, system time 10,000 ms with offset 68 gives 10,068 ms.
        Date dateNTPTime = new Date(dateSystem.getTime() + offset);
        log.info("Time in system : "
                + dateSystem
                + " Ntp adjusted : "
                + dateNTPTime);
        return dateNTPTime;
    }

    /**
     * Process <code>TimeInfo</code> object and print its details.
     *
     * @param info <code>TimeInfo</code> object.
     */
    private void processAndLogResponse(TimeInfo info) {
        NtpV3Packet message = info.getMessage();
        int stratum = message.getStratum();
        String refType;
        // Maps the stratum to a label for the log only.
        if (stratum <= 0) {
            refType = "(Unspecified or Unavailable)";
        } else if (stratum == 1) {
            refType = "(Primary Reference; e.g., GPS)"; // GPS, radio clock, etc.
        } else {
            refType = "(Secondary Reference; e.g. via NTP or SNTP)";
        }
        // stratum should be 0..15...
        log.info(" Stratum: " + stratum + " " + refType);
        int version = message.getVersion();
        int li = message.getLeapIndicator();
        log.info(" leap=" + li + ", version=" + version
                + ", precision=" + message.getPrecision());

        log.info(" mode: " + message.getModeName() + " (" + message.getMode() + ")");
        int poll = message.getPoll();
        // poll value typically btwn MINPOLL (4) and MAXPOLL (14)
        log.info(" poll: " + ((poll <= 0) ? 1 : (int) Math.pow(2, poll))
                + " seconds" + " (2 ** " + poll + ")");
        double disp = message.getRootDispersionInMillisDouble();
        log.info(" rootdelay=" + numberFormat.format(message.getRootDelayInMillisDouble())
                + ", rootdispersion(ms): " + numberFormat.format(disp));

        int refId = message.getReferenceId();
        String refAddr = NtpUtils.getHostAddress(refId);
        String refName = null;
        // A reference id of 0 leaves the address without a name.
        if (refId != 0) {
            if (refAddr.equals("127.127.1.0")) {
                refName = "LOCAL"; // This is the ref address for the Local Clock
            } else if (stratum >= 2) {
                // If reference id has 127.127 prefix then it uses its own reference clock
                // defined in the form 127.127.clock-type.unit-num (e.g. 127.127.8.0 mode 5
                // for GENERIC DCF77 AM).
                if (!refAddr.startsWith("127.127")) {
                    try {
                        // A reverse DNS lookup, which can block. The name is kept only when it
                        // differs from the numeric address.
                        InetAddress addr = InetAddress.getByName(refAddr);
                        String name = addr.getHostName();
                        if (name != null && !name.equals(refAddr)) {
                            refName = name;
                        }
                    } catch (UnknownHostException e) {
                        // some stratum-2 servers sync to ref clock device but fudge stratum level higher... (e.g. 2)
                        // ref not valid host maybe it's a reference clock name?
                        // otherwise just show the ref IP address.
                        refName = NtpUtils.getReferenceClock(message);
                    }
                }
            } else if (version >= 3
                    && (stratum == 0 || stratum == 1)) {
                refName = NtpUtils.getReferenceClock(message);
                // refname usually have at least 3 characters (e.g. GPS, WWV, LCL, etc.)
            }
            // otherwise give up on naming the beast...
        }
        // Names of a single character are not appended.
        if (refName != null && refName.length() > 1) {
            refAddr += " (" + refName + ")";
        }
        log.info(" Reference Identifier:\t" + refAddr);

        TimeStamp refNtpTime = message.getReferenceTimeStamp();
        log.info(" Reference Timestamp:\t" + refNtpTime + "  " + refNtpTime.toDateString());
        // Originate Time is time request sent by client (t1) 
        TimeStamp origNtpTime = message.getOriginateTimeStamp();
        log.info(" Originate Timestamp:\t" + origNtpTime + "  " + origNtpTime.toDateString());

        long destTime = info.getReturnTime();   // Time of response         
        // Receive Time is time request received by server (t2)
        TimeStamp rcvNtpTime = message.getReceiveTimeStamp();
        log.info(" Receive Timestamp:\t" + rcvNtpTime + "  " + rcvNtpTime.toDateString());
        // Transmit time is time reply sent by server (t3)
        TimeStamp xmitNtpTime = message.getTransmitTimeStamp();
        log.info(" Transmit Timestamp:\t" + xmitNtpTime + "  " + xmitNtpTime.toDateString());
        // Destination time is time reply received by client (t4)
        TimeStamp destNtpTime = TimeStamp.getNtpTime(destTime);
        log.info(" Destination Timestamp:\t" + destNtpTime + "  " + destNtpTime.toDateString());
        info.computeDetails(); // compute offset/delay if not already done
        Long offsetValue = info.getOffset();
        Long delayValue = info.getDelay();
        String delay = (delayValue == null) ? "N/A" : delayValue.toString();
        String offset = (offsetValue == null) ? "N/A" : offsetValue.toString();
        log.info(" Roundtrip delay(ms)=" + delay
                + ", clock offset(ms)=" + offset); // offset in ms
    }
}
