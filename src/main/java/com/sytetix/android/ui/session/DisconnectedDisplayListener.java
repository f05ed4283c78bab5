/*
 * Callbacks for showing connecting, reconnecting and connected states.
 */
package com.sytetix.android.ui.session;

public interface DisconnectedDisplayListener {
    void connecting();

    void reconnecting();

    void connected();
}
