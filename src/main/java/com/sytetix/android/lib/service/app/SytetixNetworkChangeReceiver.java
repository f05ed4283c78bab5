/*
 * Watches wifi networks that offer internet through a ConnectivityManager callback and reduces the
 * available and lost events to one boolean, passed to a BroadcastListener only when it changes.
 */
package com.sytetix.android.lib.service.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.sytetix.android.util.AndroidOsUtil;

import java.util.logging.Logger;

/**
 * Tracks the last wifi connectivity status and calls the listener's onWifiConnectionChanged method
 * with the current wifi connectivity status when a change is detected.
 * */
public class SytetixNetworkChangeReceiver extends ConnectivityManager.NetworkCallback {

  private static Logger log = Logger.getLogger(SytetixNetworkChangeReceiver.class.getName());

  private Context ctxt;

  /**
   * Starts false, so the first onAvailable notifies, and an onLost before any onAvailable does
   * not.
   */
  private boolean sLastStatus;
  private BroadcastListener sBroadcastListener;

  /**
   * Registers nothing, so this instance only gets callbacks if a caller registers it.
   */
  public SytetixNetworkChangeReceiver() {
  }

  public SytetixNetworkChangeReceiver(Context ctxt, BroadcastListener sBroadcastListener) {
    this.ctxt = ctxt;
    this.sBroadcastListener = sBroadcastListener;
    ConnectivityManager cm = (ConnectivityManager) ctxt.getSystemService(Context.CONNECTIVITY_SERVICE);

    // Registers this before the constructor returns; ctxt and the listener are assigned just above
    // because callbacks use them.
    cm.registerNetworkCallback(
            new NetworkRequest.Builder().addTransportType(
                    NetworkCapabilities.TRANSPORT_WIFI).addCapability(
                        NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), this);
  }

  /**
   * All wifi networks share one flag. Losing one network while another is still up reports false,
   * and the next onAvailable reports true.
   */
  private void updateNetworkState(boolean isNetworkAvailable){
    if(isNetworkAvailable != sLastStatus){//Only notify when network state change.
      sLastStatus = isNetworkAvailable;
      if(sLastStatus){
        log.info("WIFI CONNECTED");
        log.info(AndroidOsUtil.getWifi(ctxt).toString());
      }else{
        log.info("WIFI DISCONNECTED");
      }
      if (sBroadcastListener != null)
        sBroadcastListener.onWifiConnectionChanged(sLastStatus);
    }
  }

  @Override
  public void onAvailable(Network network) {
    updateNetworkState(true);
  }

  @Override
  public void onLosing(Network network, int maxMsToLive) {
    log.info("Going to lose network " + network.toString() + ". Time to live " + maxMsToLive);
  }

  @Override
  public void onLost(Network network) {
    updateNetworkState(false);
  }

  /**
   * Left empty, so onUnavailable is never passed to the listener.
   */
  @Override
  public void onUnavailable() {
  }
}
