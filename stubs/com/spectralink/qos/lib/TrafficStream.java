// Stand-in for the Spectralink device QoS library (com.spectralink.qos.lib, not served by any
// registry): a Wi-Fi traffic stream request as SpectralinkNetwork builds it.
package com.spectralink.qos.lib;

public class TrafficStream {
    private final String appId;
    private final int dscp;
    private final int accessCategory;
    private final int streamType;
    private final int rxPeriod;
    private final int txTimeout;
    private final int mbr;

    public TrafficStream(String appId, int dscp, int accessCategory, int streamType, int rxPeriod, int txTimeout, int mbr) {
        this.appId = appId;
        this.dscp = dscp;
        this.accessCategory = accessCategory;
        this.streamType = streamType;
        this.rxPeriod = rxPeriod;
        this.txTimeout = txTimeout;
        this.mbr = mbr;
    }

    String getAppId() {
        return appId;
    }

    @Override
    public String toString() {
        return "TrafficStream{appId=" + appId + ", dscp=" + dscp + ", accessCategory=" + accessCategory
                + ", streamType=" + streamType + ", rxPeriod=" + rxPeriod + ", txTimeout=" + txTimeout + ", mbr=" + mbr + "}";
    }
}
