/*
 * Fallback strategy: it opens no traffic stream and asks for the standard full Wi-Fi lock mode.
 */
package com.sytetix.android.voice.network;

import android.net.wifi.WifiManager;

public class DefaultNetwork extends AbstractNetwork {

    @Override
    public void enableTrafficStream(boolean connected) {
        //do nothing
    }

    @Override
    public int getWifiLockType() {
        return WifiManager.WIFI_MODE_FULL;
    }
}
