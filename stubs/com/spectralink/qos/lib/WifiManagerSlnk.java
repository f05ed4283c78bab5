// Stand-in for the Spectralink device QoS library (com.spectralink.qos.lib, not served by any
// registry): keeps the traffic streams started per app; there is no Spectralink radio to program.
package com.spectralink.qos.lib;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WifiManagerSlnk {
    private static WifiManagerSlnk instance;

    private final List<TrafficStream> trafficStreams = new ArrayList<TrafficStream>();

    private WifiManagerSlnk() {
    }

    public static synchronized WifiManagerSlnk getInstance() {
        if (instance == null) {
            instance = new WifiManagerSlnk();
        }
        return instance;
    }

    public synchronized void startTrafficStream(TrafficStream trafficStream) {
        trafficStreams.add(trafficStream);
    }

    public synchronized void clearTrafficStreams(String appId) {
        for (Iterator<TrafficStream> it = trafficStreams.iterator(); it.hasNext(); ) {
            if (it.next().getAppId().equals(appId)) {
                it.remove();
            }
        }
    }
}
