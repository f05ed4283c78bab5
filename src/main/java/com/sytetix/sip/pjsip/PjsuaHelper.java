package com.sytetix.sip.pjsip;

import com.sytetix.sip.SIPCallId;
import com.sytetix.sip.SIPConfiguration;
import com.sytetix.sip.stats.BufferStats;
import com.sytetix.sip.stats.LossType;
import com.sytetix.sip.stats.MathStats;
import com.sytetix.sip.stats.StreamStat;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Enumeration;
import java.util.logging.Logger;

import org.pjsip.pjsua.pj_math_stat;
import org.pjsip.pjsua.pj_media_rtcp_loss_type;
import org.pjsip.pjsua.pj_str_t;
import org.pjsip.pjsua.pjmedia_jb_state;
import org.pjsip.pjsua.pjmedia_rtcp_stream_stat;
import org.pjsip.pjsua.pjmedia_srtp_key_mng;
import org.pjsip.pjsua.pjmedia_srtp_use;
import org.pjsip.pjsua.pjsua;
import org.pjsip.pjsua.pjsua_invalid_id_const_;

/**
 * PjsuaHelper.
 * <p>
 * Provides helper methods to deal with common constructs in other classes.
 */
public class PjsuaHelper {

    public static final String SRTP_USE_MANDATORY = "Mandatory";
    public static final String SRTP_USE_OPTIONAL = "Optional";
    public static final String SRTP_USE_DISABLED = "Disabled";

    public static final String SRTP_KEY_MNG_SDES = "SDES";
    public static final String SRTP_KEY_MNG_DTLS = "DTLS";
    public static final String SRTP_KEY_MNG_ZRTP = "ZRTP";

    /**
     * Values are single bits, so several protocols can be ORed into one mask.
     */
    public static final int SSL_PROTOCOL_TLSv1 = 4;
    public static final int SSL_PROTOCOL_TLSv11 = 8;
    public static final int SSL_PROTOCOL_TLSv12 = 16;
    public static final int SSL_PROTOCOL_SSLv3 = 2;

    static final String GT = ">";
    static final String LT = "<";
    static final String AD = "@";
    static final String UA_INFO = "SytetixSipClient";
    static final String SIP_URI_ID = "sip:";
    static final String VLT_FROM_HDR = "X-Sytetix-From";
    static final String VLT_BSSID_HDR = "X-Sytetix-BSSID";
    static final String VLT_SESSION_TOKEN = "X-Sytetix-Session-Token";
    static final String VLT_UNIQUE_CALL_TOKEN = "X-Sytetix-UniqueCallToken";
    static final String RC = "\r\n";
    /**
     * Sentinel used both for account ids and for call ids that could not be resolved.
     */
    static final int INVALID_ID = pjsua_invalid_id_const_.PJSUA_INVALID_ID.swigValue();

    /**
     * get SIP proxy
     *
     * @param isTls
     *            TLS flag
     * @return SIP proxy
     */
    public static String getSipProxy(boolean isTls) {
        // For example, host h with TLS gives "sip:h:<tlsPort>;lr;transport=tls". Without TLS it
        // gives "sip:h:<port>" with no lr parameter.
        String proxy = SIP_URI_ID + SIPConfiguration.vvsHost;
        if (isTls) {
            proxy += ":" + SIPConfiguration.vvsTlsPort + ";lr;transport=tls";
        } else {
            proxy += ":" + SIPConfiguration.vvsPort;
        }
        return proxy;
    }

    /**
     *
     * @param username
     *            user name
     * @param displayName
     *            display name
     * @return account URI
     */
    public static String getValidAccUri(String username, String displayName) {
        // For example, "100" and "Desk" give "\"Desk\" <sip:100@h>". A null display name gives
        // "<sip:100@h>".
        String displayStr = "";
        if (displayName != null) {
            displayStr = "\"" + displayName + "\" ";
        }
        return (displayStr + LT + SIP_URI_ID + username + AD + SIPConfiguration.vvsHost + GT);
    }

    /**
     * A simple helper to convert a SIPCallId to an pjsip call id. This helper
     * requires knowledge of the specific id types supported by a stack as well
     * as the notion of INVALID_ID for the stack in question.
     * <p>
     * If the specificId of the SIPCallId parameter is not an integer or is
     * missing then an invalid call id will be returned. The
     * result should always be checked to make sure that the global id wasn't
     * invalid before possible outcomes are acted upon.
     *
     * @param id
     *            the SIPCallId to extract the out id.
     * @return the pjsip integer call id or INVALID_ID if none.
     */
    public static int getPjsuaCallId(SIPCallId id) {
        try {
            // A null id or null specific id ends in NullPointerException, and a non-Integer one
            // ends in ClassCastException. Both map to INVALID_ID.
            Integer actual = (Integer) id.getSpecificId();
            return actual.intValue();
        } catch (ClassCastException e) {
            return INVALID_ID;
        } catch (NullPointerException e) {
            return INVALID_ID;
        }
    }

    /**
     * Sanity check on a call ID.
     * <p>
     *
     * @param call_id
     *            call ID
     * @return true if a valid call ID
     */
    public static boolean isValidId(int call_id) {
        // Valid ids run from 0 up to one less than pjsua's maximum call count.
        return ((call_id >= 0) && (call_id < pjsua.pjsua_call_get_max_count()));
    }

    /**
     * convert pjsip string to Java string
     *
     * @param pjStr
     *            native string
     * @return String
     */
    public static String pjStr2String(pj_str_t pjStr) {
        // Returns "" for a null pj_str_t, because str keeps this value when NullPointerException
        // is caught.
        String str = "";
        try {
            str = (new String(pjStr.getPtr().getBytes()));
            if (str != null) {
                int len = pjStr.getSlen();
                int srtlen = str.length();
                // The native buffer can run past slen, so the string is cut to slen. The text is
                // decoded with the platform default charset, and slen is compared against
                // characters, not bytes.
                if (len < srtlen) {
                    str = str.substring(0, len);
                }
            }
        } catch (StringIndexOutOfBoundsException e) {
            log.severe("Error creating String from pj_str_t.getPtr. Most probably corrupted data.");
            return "";
        } catch (NullPointerException e) {
            log.severe("Trying to convert null pj_str_t");
        }
        return str;
    }

    /**
     * Converts loss type to format readable to all APIs
     *
     * @param pjLoss
     *            loss type
     * @return MediaStat.LossType
     */
    public static LossType pjLoss_type2LossType(pj_media_rtcp_loss_type pjLoss) {
        boolean burst = false;
        boolean random = false;
        if (pjLoss.getBurst() > 0) {
            burst = true;
        }
        if (pjLoss.getRandom() > 0) {
            random = true;
        }
        return new LossType(burst, random);
    }

    /**
     * Converts pjsip math stat to MediaStat format
     *
     * @param stat
     *            statistics
     * @return MediaStat.MathStat
     */
    public static MathStats pjMathStat2MathStat(pj_math_stat stat) {
        return new MathStats(stat.getN(), stat.getMin(), stat.getMax(), stat.getLast(),
                stat.getMean(), stat.getMean_res_());
    }

    /**
     * Converts pjmedia_rtcp_stream_stat to StreamStat format
     *
     * @param pjStat
     *            stream statistics
     * @return StreamStat
     */
    public static StreamStat pjMediaRtcpStreamStat2StreamStat(pjmedia_rtcp_stream_stat pjStat) {
        long pkt = pjStat.getPkt();
        long bytes = pjStat.getBytes();
        long loss = pjStat.getLoss();
        LossType loss_type = pjLoss_type2LossType(pjStat.getLoss_type());
        MathStats loss_period = pjMathStat2MathStat(pjStat.getLoss_period());
        MathStats jitter = pjMathStat2MathStat(pjStat.getJitter());

        long discard = pjStat.getDiscard();

        return new StreamStat(pkt, bytes, loss, loss_type, loss_period, jitter, discard);
    }

    /**
     * Converts pjsip media jb state to BufferStat format
     *
     * @param pjStat
     *            buffer statistics
     * @return BufferStat
     */
    public static com.sytetix.sip.stats.BufferStats pjMediaJBState2BufferStat(
            pjmedia_jb_state pjStat) {
        long minDelay = pjStat.getMin_delay();
        long maxDelay = pjStat.getMax_delay();
        long avgDelay = pjStat.getAvg_delay();
        long avgBurst = pjStat.getAvg_burst();
        long devDelay = pjStat.getDev_delay();
        return new BufferStats(minDelay, maxDelay, avgDelay, avgBurst, devDelay);
    }

    /**
     * convert srtp use string to pjmedia_srtp_use
     *
     * @param str
     *            parameter
     * @return srtp_use
     */
    public static pjmedia_srtp_use getPjSrtpUse(String str) {
        pjmedia_srtp_use srtpUse;
        // Any string other than Optional or Mandatory, including "Disabled", gives DISABLED. A
        // null str throws NullPointerException.
        srtpUse = pjmedia_srtp_use.PJMEDIA_SRTP_DISABLED;

        if (str.equals(SRTP_USE_OPTIONAL)) {
            srtpUse = pjmedia_srtp_use.PJMEDIA_SRTP_OPTIONAL;
        } else if (str.equals(SRTP_USE_MANDATORY)) {
            srtpUse = pjmedia_srtp_use.PJMEDIA_SRTP_MANDATORY;
        }

        return srtpUse;
    }

    /**
     * convert srtp key management string to pjmedia_srtp_key_mng
     *
     * @param str
     *            parameter
     * @return srtp_key_mng
     */
    public static pjmedia_srtp_key_mng getPjSrtpKeyMng(String str) {
        // Anything other than DTLS or ZRTP falls back to SDES.
        pjmedia_srtp_key_mng mng = pjmedia_srtp_key_mng.PJMEDIA_SRTP_KEY_SDES;
        if (str.equals(SRTP_KEY_MNG_DTLS)) {
            mng = pjmedia_srtp_key_mng.PJMEDIA_SRTP_KEY_DTLS;
        } else if (str.equals(SRTP_KEY_MNG_ZRTP)) {
            mng = pjmedia_srtp_key_mng.PJMEDIA_SRTP_KEY_ZRTP;
        }
        return mng;
    }

    /**
     * convert IP Address to long.
     *
     * @param addr
     *            IP Address
     * @return long representation of the IP Address
     */
    private static long getIpAdressAsLong(InetAddress addr) {
        byte[] address = addr.getAddress();
        long ipnum = 0;
        for (int i = 0, len = address.length; i < len; i++) {
            ipnum = (ipnum << 8) | (address[i] & 0xff);
        }
        return ipnum;
    }

    /**
     * Check if two IPv4 addresses are in the same network
     *
     * @param addr
     *            first address
     * @param remoteAddr
     *            second address
     * @param netMask
     *            Network mask as an int
     * @return whether the two IPv4 addresses are in the same network
     */
    private static boolean areAddressesInSameSubnet(InetAddress addr, InetAddress remoteAddr,
            int netMask) {
        boolean addressesInSameNetwork = false;
        long localIp = getIpAdressAsLong(addr);
        long remoteIp = getIpAdressAsLong(remoteAddr);
        long net = localIp & netMask;
        long remoteNet = remoteIp & netMask;
        // A network part of 0 never counts as a match, so addresses in 0.0.x.x are rejected.
        if ((net != 0) && (net == remoteNet)) {
            addressesInSameNetwork = true;
        }
        return addressesInSameNetwork;
    }

    /**
     * Caches the first address found for the life of the process. Later calls return it without
     * probing again, even for a different host.
     */
    private static String localIpAddress = null;

    /**
     * Determines the local IPv4 interface used to reach hostAddress. Since
     * PjSIP does not know which ip addresses to advertise in media parts
     * (SDP/SRTP/STUN...), don't let it pick a random one but tell it which one
     * to use. Setting the bound/public address will make PjSIP pick the one we
     * setup.
     *
     * @param hostAddress
     *            remote address
     * @return local IPv4 interface used to reach hostAddress
     */
    public static String getIpAddressToReach(String hostAddress) {
        if (localIpAddress != null) {
            log.info("Returning previously found local address: " + localIpAddress);
            return localIpAddress;
        }
        InetAddress destAddress;
        try {
            destAddress = InetAddress.getByName(hostAddress);
        } catch (UnknownHostException e) {
            log.severe("Unable to resolve destination address for " + hostAddress);
            // Returns null when the host cannot be resolved. No value is cached, so the next call
            // tries again.
            return null;
        }
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface interfaceToCheck = en.nextElement();
                Date beforereachable = new Date();
                try {
                    // TTL 0 uses the platform default. Each interface can take up to 2000 ms, so
                    // the total delay grows with the number of interfaces.
                    if (destAddress.isReachable(interfaceToCheck, 0, 2000)) {
                        log.info("Looking for local interface: " + destAddress.getHostAddress()
                                + " is reachable through " + interfaceToCheck.toString());
                        for (InterfaceAddress addr : interfaceToCheck.getInterfaceAddresses()) {
                            // The match uses the network prefix length of the interface address.
                            int netMask = (int) (0xFFFFFFFFL << (32 - addr.getNetworkPrefixLength()));
                            if (areAddressesInSameSubnet(addr.getAddress(), destAddress, netMask)) {
                                if (addr.getAddress() instanceof Inet6Address) {
                                    log.info("Server reachable through IPv6 interface: "
                                            + addr.getAddress().getHostAddress()
                                            + ", looking for an IPv4 address");
                                    continue;
                                }
                                localIpAddress = addr.getAddress().getHostAddress();
                                // This leaves only the address loop. The remaining interfaces are
                                // still probed, and a later match replaces this address.
                                break;
                            } else {
                                log.warning(destAddress.toString() + " is reachabled through "
                                        + interfaceToCheck.getDisplayName() + "("
                                        + addr.toString() + ") but network mask doesn't match");
                                if (localIpAddress == null && !(addr.getAddress() instanceof Inet6Address)) {
                                    // The interface reaches the host, possibly through a gateway.
                                    localIpAddress = addr.getAddress().getHostAddress();
                                }
                            }
                        }
                    } else {
                        Date afterReachable = new Date();
                        log.info(destAddress.getHostAddress() + " not reachable through "
                                + interfaceToCheck.toString() + " after "
                                + (afterReachable.getTime() - beforereachable.getTime()) + " ms.");
                    }
                } catch (IOException e) {
                    log.severe(e.getMessage());
                }
            }
        } catch (SocketException e) {
            log.severe(e.toString());
        }

        // Null if no interface that reaches the host has an IPv4 address.
        return localIpAddress;
    }

    private static Logger log = Logger.getLogger(PjsuaHelper.class.getName());

    public static String getOpusMaxAverageBitRate(int samplingRate) {
        // Bounds are inclusive. For example, 8000 gives "12000", 10000 gives "20000", and anything
        // above 24000 gives "128000".
        if (samplingRate <= 8000) {
            return "12000";
        } else if (samplingRate <= 12000) {
            return "20000";
        } else if (samplingRate <= 16000) {
            return "40000";
        } else if (samplingRate <= 24000) {
            return "64000";
        } else {
            return "128000";
        }
    }

}
