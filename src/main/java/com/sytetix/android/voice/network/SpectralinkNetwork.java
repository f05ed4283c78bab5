/*
 * Reserves a QoS traffic stream through the vendor Wi-Fi library for voice calls. Each
 * enableTrafficStream call first clears every stream registered under the app id in networkParams.
 * Then, only when connected is true, it builds a new TrafficStream from those fixed parameters and
 * starts it. The trafficStream field holds the last stream started, but clearing is keyed on the
 * app id, not on that field.
 */
package com.sytetix.android.voice.network;

import com.spectralink.qos.lib.TrafficStream;
import com.spectralink.qos.lib.WifiManagerSlnk;

import java.util.logging.Logger;

public class SpectralinkNetwork extends AbstractNetwork {

    /**
     * Holder for the seven values handed to the TrafficStream constructor, in the same order.
     * Fields are set only by the public constructor and have no setters; the private no-argument
     * constructor would leave them null and zero.
     */
    public static class NetworkParams {
        private String appId;
        private int dscpTag;
        private int accessCategory;
        private int streamType;
        private int rxStreamingPeriod;
        private int txTimeout;
        private int mbr;

        private NetworkParams() {
        }

        public NetworkParams(String appId, int dscpTag, int accessCategory, int streamType, int rxStreamingPeriod,
                int txTimeout, int mbr) {
            this.appId = appId;
            this.dscpTag = dscpTag;
            this.accessCategory = accessCategory;
            this.streamType = streamType;
            this.rxStreamingPeriod = rxStreamingPeriod;
            this.txTimeout = txTimeout;
            this.mbr = mbr;
        }

        public int getAccessCategory() {
            return accessCategory;
        }

        public String getAppId() {
            return appId;
        }

        public int getDscpTag() {
            return dscpTag;
        }

        public int getMbr() {
            return mbr;
        }

        public int getRxStreamingPeriod() {
            return rxStreamingPeriod;
        }

        public int getStreamType() {
            return streamType;
        }

        public int getTxTimeout() {
            return txTimeout;
        }

    }
    private static final Logger log = Logger.getLogger(SpectralinkNetwork.class.getName());

    /**
     * One fixed parameter set is used for every stream. Its app id is also the key passed to
     * clearTrafficStreams, so starting and clearing stay matched because both read this one
     * instance.
     */
    private final NetworkParams networkParams = new NetworkParams("com.sytetix.sip", 46, 3, 0, 20, 30, 80000);

    private final WifiManagerSlnk wifiMgrSlnk = WifiManagerSlnk.getInstance();

    private TrafficStream trafficStream;

    @Override
    public void enableTrafficStream(boolean connected) {
        // Clearing runs even when connected is true, so a stream from an earlier call is dropped
        // before a new one starts; with false, clearing is the whole effect.
        stopTrafficStream();
        if (connected) {
            trafficStream = new TrafficStream(networkParams.getAppId(), networkParams.getDscpTag(),
                    networkParams.getAccessCategory(), networkParams.getStreamType(), networkParams.getRxStreamingPeriod(),
                    networkParams.getTxTimeout(), networkParams.getMbr());
            wifiMgrSlnk.startTrafficStream(trafficStream);
            log.info("Started traffic stream for call " +
                    trafficStream.toString());
        }
    }

    private void stopTrafficStream() {
        wifiMgrSlnk.clearTrafficStreams(networkParams.getAppId());
        log.info("Stopped traffic stream");
    }

    @Override
    public int getWifiLockType() {
        // Hard-coded lock type used on these devices in place of the WifiManager constant that
        // DefaultNetwork returns.
        return 3;
    }
}
