/*
 * Picks the network strategy for the current device. createNetworkForDevice returns a
 * SpectralinkNetwork when SystemUtil.isSpectralinkPivot() is true and a DefaultNetwork otherwise.
 * Callers then use its traffic-stream and Wi-Fi lock-type methods.
 */
package com.sytetix.android.voice.network;

import com.sytetix.android.util.SystemUtil;

import java.util.logging.Logger;

public abstract class AbstractNetwork {

    private static final Logger log = Logger.getLogger(AbstractNetwork.class.getName());

    public abstract void enableTrafficStream(boolean connected);

    public abstract int getWifiLockType();

    public static AbstractNetwork createNetworkForDevice() {
        if (SystemUtil.isSpectralinkPivot()) {
            log.info("Creating Spectralink Pivot Voice Network");
            return new SpectralinkNetwork();
        }
        return new DefaultNetwork();
    }
}
