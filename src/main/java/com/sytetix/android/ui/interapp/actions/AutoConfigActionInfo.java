/*
 * Carries a host and port read from an autoconfig URI's query, and joins them through UrlUtil into
 * one host string.
 */
package com.sytetix.android.ui.interapp.actions;

import android.net.Uri;

import com.sytetix.protocol.util.UrlUtil;

public class AutoConfigActionInfo extends ActionInfo {
    public final static String HOST_PARAM_KEY = "host";
    public final static String PORT_PARAM_KEY = "port";

    private String host;
    private int port;

    @Override
    public Action getAction() {
        return Action.AUTOCONFIG;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public String getHostString() {
        return UrlUtil.getHostString(this.getHost(), this.getPort());
    }

    public void setPort(int port) {
        this.port = port;
    }


    public void setPort(String port) {
        // A missing port becomes 0; a non-numeric one throws NumberFormatException out of parseUri
        // and so out of createFromUri.
        this.setPort(port == null ? 0 : Integer.valueOf(port));
    }

    @Override
    public void parseUri(Uri uri) {
        super.parseUri(uri);
        // Read after the shared parameters; a missing host stays null.
        this.setHost(uri.getQueryParameter(HOST_PARAM_KEY));
        this.setPort(uri.getQueryParameter(PORT_PARAM_KEY));
    }
}
