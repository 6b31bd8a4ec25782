/*
 * Starts the stand-ins that the app needs around it, for one test or one run of the start: the
 * AndroidKeyStore provider and the Relay server on fresh, seeded state. Server lines go to log.
 */
package com.branoro.relay.stubs;

import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.rules.ExternalResource;

public final class StandIns extends ExternalResource {
    /** Every "server: METHOD PATH STATUS" and "web: …" line, in order. */
    public final List<String> log = new CopyOnWriteArrayList<>();
    public RelayServer server;

    @Override
    public void before() throws Exception {
        // The phone's own URL handlers (Android's HttpURLConnection, which knows PATCH) in place of
        // the JVM's; set once per JVM.
        try {
            URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? new com.android.okhttp.HttpsHandler()
                : protocol.equals("http") ? new com.android.okhttp.HttpHandler() : null);
        } catch (Error alreadySet) {
        }
        AndroidKeyStoreStub.install();
        server = new RelayServer(log::add);
        server.start();
    }

    @Override
    public void after() {
        try {
            server.stop();
        } catch (Exception ignored) {
        }
        AndroidKeyStoreStub.remove();
    }
}
