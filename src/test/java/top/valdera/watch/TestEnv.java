package top.valdera.watch;

import javax.net.ssl.HttpsURLConnection;
import keystore.AndroidKeyStoreProvider;
import server.LocalTls;
import server.PageServer;
import server.WatchServer;

/**
 * Shared test set-up. {@link #start()} (idempotent, call it in @Before) installs the
 * AndroidKeyStore stand-in, starts the local watch API server over TLS once per JVM (class loader)
 * on a free localhost port, makes HttpsURLConnection trust its certificate, and points the client
 * at it through the "watch.api.base" system property. {@link #server()} gives the server;
 * {@link #reset()} puts its data back to the first state (demo account "demo" / "watch-demo").
 */
public final class TestEnv {

    private static WatchServer server;

    private TestEnv() {
    }

    public static synchronized void start() {
        AndroidKeyStoreProvider.install();
        if (server == null) {
            try {
                server = new WatchServer().start(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException("Cannot start the local watch server", e);
            }
        }
        // Set on every call: another class loader may have pointed them at its own server.
        HttpsURLConnection.setDefaultSSLSocketFactory(LocalTls.clientSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier(
                (host, session) -> "localhost".equals(host) || "127.0.0.1".equals(host));
        System.setProperty("watch.api.base", server.baseUrl());
        // The browser's local web pages and search answers (sets "watch.browser.base").
        PageServer.start();
    }

    public static WatchServer server() {
        start();
        return server;
    }

    /** Starts if needed and resets the server's data (accounts, devices, tasks, books...). */
    public static WatchServer reset() {
        start();
        server.reset();
        return server;
    }
}
