package com.sytetix.protocol.util;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;

public class UrlUtil {

    public static final String HTTP_SCHEME = "http";
    public static final String HTTPS_SCHEME = "https";
    public static final String WS_SCHEME = "ws";
    public static final String WSS_SCHEME = "wss";


    /**
     * Builds a WebSocket URI for the given host
     * @param useTls Secure connection (wss) or unsecured (ws)
     * @param host Target host
     * @param port Target port
     * @param path Path at which to contact the host
     */
    public static URI buildWebSocketUri(boolean useTls, InetAddress host, int port, String path) {
        // getHostName may perform a reverse DNS lookup.
        return buildWebSocketUri(buildWebSocketUri(useTls, host.getHostName(), port, path));
    }

    public static String buildWebSocketUri(boolean useTls, String host, int port, String path) {
        String scheme = useTls ? WSS_SCHEME : WS_SCHEME;

        // path should start with "/" to be separated from the port. Nothing is encoded.
        return scheme + "://" + host + ":" + String.valueOf(port) + path;
    }

    public static int getDefaultPort(String scheme) {
        if (scheme.equals(HTTP_SCHEME) || scheme.equals(WS_SCHEME)) {
            return 80;
        }
        else if (scheme.equals(HTTPS_SCHEME) || scheme.equals(WSS_SCHEME)) {
            return 443;
        }
        else {
            throw new IllegalArgumentException("Unsupported scheme: " + scheme);
        }
    }


    public static URI buildWebSocketUri(String uri) {
        URI target = null;

        try {
            target = new URI(uri);
        }
        catch (URISyntaxException use) {
            // If handle returns, null is returned.
            ExceptionUtil.handle(new RuntimeException("Error constructing WebSockets URI: " + uri, use));
        }

        return target;
    }

    public static String convertWsUrlToHttp(String url) {
        if (!url.startsWith(WS_SCHEME)) {
            throw new IllegalArgumentException("WebSocket URL does not begin with '" + WS_SCHEME + "'");
        }
        else {
            return UrlUtil.HTTP_SCHEME + url.substring(WS_SCHEME.length());
        }
    }

    /**
     * Returns "host:port" string representation of host.
     *
     * If port is less than 1, it is omitted along with ':'.
     *
     * Note: does not verify correctness of host and port, "garbage in garbage out"
     */
    public static String getHostString(String hostname, int port) {
        // A port of 0 or less is omitted, e.g. ("h", 0) gives "h".
        return hostname + (port < 1 ? "" : ":" + port);
    }

    public static String getHttpUrlFromHostname(String hostname, int port, boolean useHttps) {
        String hostString = getHostString(hostname, port);
        return useHttps ? HTTPS_SCHEME + "://" + hostString : HTTP_SCHEME + "://" + hostString;
    }

    public static String buildUrlWithHost(String url, String hostname, int port, boolean useHttps) {
        if (!StringUtil.isNullOrEmpty(url) && !url.startsWith(HTTP_SCHEME)) {
            return getHttpUrlFromHostname(hostname, port, useHttps) + url;
        } else {
            return url;
        }
    }
}
