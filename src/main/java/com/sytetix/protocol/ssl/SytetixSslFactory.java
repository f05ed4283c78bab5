/*
 * Hands out SSL sockets from the JVM default SSLSocketFactory, limited to the cipher suites and
 * protocols allowed in SslConsts. Each createSocket variant delegates to the default factory. It
 * then passes the new socket through secureSocket, which sets the enabled suites and protocols
 * before the socket is returned.
 */
package com.sytetix.protocol.ssl;

import com.sytetix.protocol.util.StringUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SytetixSslFactory extends SSLSocketFactory {

    @Override
    public String[] getDefaultCipherSuites() {
        return getSupportedCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        // Filters the default factory's supported suites with StringUtil.getCommonElements against
        // SslConsts.SSL_ENABLED_CIPHERS. getDefaultCipherSuites returns the same array, so the
        // default and supported lists agree.
        return StringUtil.getCommonElements(SslConsts.SSL_ENABLED_CIPHERS, ((SSLSocketFactory)getDefault()).getSupportedCipherSuites());
    }

    private SSLSocket secureSocket(SSLSocket socket) {
        socket.setEnabledCipherSuites(getSupportedCipherSuites());
        // Protocols are filtered against what this particular socket supports, not against a
        // factory-wide list.
        socket.setEnabledProtocols(StringUtil.getCommonElements(SslConsts.SSL_ENABLED_PROTOCOLS, socket.getSupportedProtocols()));

        return socket;
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // This variant layers SSL over an already connected socket s; autoClose decides whether
        // closing the SSL socket also closes s.
        return secureSocket((SSLSocket)((SSLSocketFactory)SSLSocketFactory.getDefault()).createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return secureSocket((SSLSocket)SSLSocketFactory.getDefault().createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        return secureSocket((SSLSocket)SSLSocketFactory.getDefault().createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return secureSocket((SSLSocket)SSLSocketFactory.getDefault().createSocket(host, port));    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return secureSocket((SSLSocket)SSLSocketFactory.getDefault().createSocket(address, port, localAddress, localPort));
    }
}
