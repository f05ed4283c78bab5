package com.sytetix.android.lib.service.app;

/**
 * Called by SytetixNetworkChangeReceiver only when the wifi connected state flips.
 */
public interface BroadcastListener {
  void onWifiConnectionChanged(boolean isConnected);
}
