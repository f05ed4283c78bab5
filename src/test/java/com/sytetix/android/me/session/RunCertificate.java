package com.sytetix.android.me.session;

import com.sytetix.protocol.server.SytetixServerConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;

/**
 * The run's server certificate: a keystore for 127.0.0.1 and localhost, made once with the JDK's keytool, and the
 * run's JVM trust store, which holds its certificate (the app's HTTPS and WSS clients use the default trust manager).
 */
final class RunCertificate {
    private static final String PASSWORD = "run-keystore";
    private static File keystore;

    /** Gives the server an HTTPS (and WSS) port on the run's keystore. */
    static void https(SytetixServerConfig config) {
        try (ServerSocket socket = new ServerSocket(0)) {
            config.httpsPort = socket.getLocalPort();
            config.keystorePath = keystore().getPath();
            config.keystorePassword = PASSWORD;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Serves HTTPS with an autoconfig, in a folder made for the run, that points the app at that port. */
    static void autoconfig(SytetixServerConfig config) {
        autoconfig(config, "");
    }

    /** As above, with more autoconfig members (",\"name\":value..."). */
    static void autoconfig(SytetixServerConfig config, String more) {
        https(config);
        try {
            Path dir = Files.createTempDirectory("autoconfig");
            Path file = Files.writeString(dir.resolve("sytetix_me.json"), "{\"host\":\"127.0.0.1\",\"port\":" + config.httpsPort
                    + ",\"secure\":true,\"vcp_path\":\"/vcp/\",\"vcp_compression\":false" + more + "}");
            file.toFile().deleteOnExit();
            dir.toFile().deleteOnExit();
            config.autoconfigDirPath = dir.toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static synchronized File keystore() throws Exception {
        if (keystore == null) {
            File dir = Files.createTempDirectory("run-certificate").toFile();
            dir.deleteOnExit();
            File server = new File(dir, "server.p12");
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", server.getPath(),
                    "-storepass", PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
            server.deleteOnExit();

            KeyStore serverStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(server)) {
                serverStore.load(in, PASSWORD.toCharArray());
            }
            KeyStore trustStore = KeyStore.getInstance("PKCS12");
            trustStore.load(null, null);
            trustStore.setCertificateEntry("server", serverStore.getCertificate("server"));
            File trust = new File(dir, "trust.p12");
            try (OutputStream out = new FileOutputStream(trust)) {
                trustStore.store(out, PASSWORD.toCharArray());
            }
            trust.deleteOnExit();
            System.setProperty("javax.net.ssl.trustStore", trust.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            // the default context made before these properties (if any) gives way to one that reads them
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, null);
            SSLContext.setDefault(context);
            keystore = server;
        }
        return keystore;
    }
}
