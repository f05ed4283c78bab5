/*
 * Lists the TLS protocol versions and cipher suites, by their standard JSSE names, that TLS
 * sockets may enable.
 */
package com.sytetix.protocol.ssl;

/**
 * Allow-lists for TLS sockets. Callers keep only the entries the platform also supports.
 */
public class SslConsts {

    /**
     * Newest version first; the first three ciphers below are TLS 1.3 suites and the rest are used
     * only under TLS 1.2.
     */
    public static final String[] SSL_ENABLED_PROTOCOLS = {
        "TLSv1.3",
        "TLSv1.2"
    };

    public static final String[] SSL_ENABLED_CIPHERS = {
        "TLS_AES_256_GCM_SHA384",
        "TLS_AES_128_GCM_SHA256",
        "TLS_CHACHA20_POLY1305_SHA256",
        "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
        "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
        "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
        "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
        "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256",
        "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256"
    };
}
