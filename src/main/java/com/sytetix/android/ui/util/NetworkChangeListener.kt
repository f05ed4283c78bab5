/*
 * Watches the platform connectivity broadcast and tells every registered NetworkChange callback,
 * with the network type, whenever the active network reports the CONNECTED state. The constructor
 * seeds the callback list with one listener, and addListener appends more without duplicates.
 * listen and stopListening create and tear down a single inner BroadcastReceiver on the given
 * Context, and should be called with the same Context. The receiver reads the outer list on each
 * event, so callbacks added after listen still get later events.
 */
package com.sytetix.android.ui.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import java.util.logging.Logger

class NetworkChangeListener(listener: NetworkChange) {

    private val listeners: MutableList<NetworkChange>

    private val log: Logger = Logger.getLogger(NetworkChangeListener::class.java.name)
    /**
     * Non-null only between listen and stopListening; its presence is what stops a second
     * registration.
     */
    private var broadcastReceiver: NetworkChangeListener.ConnectivityManagerListener? = null

    fun addListener(networkChange: NetworkChange) {
        if (!this.listeners.contains(networkChange)) {
            this.listeners.add(networkChange)
        }

    }

    fun listen(context: Context) {
        if (this.broadcastReceiver == null) {
            this.broadcastReceiver = ConnectivityManagerListener()
            val intentFilter = IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
            context.registerReceiver(this.broadcastReceiver, intentFilter)
        } else {
            log.warning("A connectivity action receiver is already registered")
        }

    }

    fun stopListening(context: Context) {
        if (this.broadcastReceiver != null) {
            try {
                context.unregisterReceiver(this.broadcastReceiver)
            } catch (e: IllegalArgumentException) {
                log.warning("Attempted to unregister an inactive receiver")
            }

        }

        // Cleared even when unregistering threw, so a later listen registers a fresh receiver.
        this.broadcastReceiver = null
    }

    init {
        this.listeners = java.util.ArrayList()

        this.listeners.add(listener)
    }

    private inner class ConnectivityManagerListener : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            val connectivityManager = context.getSystemService("connectivity") as ConnectivityManager
            val netInfo = connectivityManager.activeNetworkInfo
            if (netInfo != null) {
                // connectivity manager can return a null NetworkInfo object
                val state = netInfo.state
                // Only CONNECTED is reported; other states are ignored, so callbacks never hear
                // about lost connectivity.
                when (state) {
                    NetworkInfo.State.CONNECTED -> for (item in this@NetworkChangeListener.listeners) {
                        item.onConnected(netInfo.type)
                    }
                    else -> {
                    }
                }
            }

        }
    }
}
