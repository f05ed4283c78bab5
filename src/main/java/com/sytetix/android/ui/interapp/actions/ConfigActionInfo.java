package com.sytetix.android.ui.interapp.actions;

import android.net.Uri;

/**
 * Reads the server host and port to store in the settings. The port stays the text of the URI,
 * so an empty or unparseable port can be told apart by the settings code.
 */
public class ConfigActionInfo extends ActionInfo {
    private String host;
    private String port;

    @Override
    public Action getAction() {
        return Action.CONFIG;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    @Override
    public void parseUri(Uri uri) {
        super.parseUri(uri);
        this.host = uri.getQueryParameter(AutoConfigActionInfo.HOST_PARAM_KEY);
        this.port = uri.getQueryParameter(AutoConfigActionInfo.PORT_PARAM_KEY);
    }
}
