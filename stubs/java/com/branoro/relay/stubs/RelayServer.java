/*
 * Stand-in for the Relay server, which can't be had here: a small working server on port 443 for
 * chat.example and relay.example (the names point at 127.0.0.1 through stubs/hosts, given to the
 * JVM as -Djdk.net.hosts.file). It serves HTTPS with a certificate it makes itself and trusts
 * through javax.net.ssl.trustStore*, keeps its state in memory, seeded from stubs/resources/seed.json,
 * and serves every path that the app's RelayApi, RelayRepository, RelayFiles, RelayEvents and
 * RelayMedia call. Errors are answered as {"error":{"message":…}} with a fitting status. Each
 * request is logged as "server: METHOD PATH STATUS".
 */
package com.branoro.relay.stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;

public final class RelayServer {
    public static final String ORIGIN = "https://chat.example";
    /** Settings of the stand-in: the captcha mode that /api/auth/captcha answers, and how long an access token lasts. */
    public String captchaMode = "off";
    public long accessLifetimeMillis = 15 * 60_000L;
    /** Replies that the network loses: the next requests are carried out, then their connections drop. */
    public int dropReplies;

    final State state;
    final Consumer<String> log;
    final Events events;
    private final List<Route> routes = new ArrayList<>();
    private final HeldCertificate certificate = certificate();
    private MockWebServer web;
    private OkHttpClient client;

    public RelayServer(Consumer<String> log) {
        this.log = log;
        state = State.seed();
        events = new Events(state);
        Auth.register(this);
        Chats.register(this);
        Media.register(this);
        People.register(this);
        Account.register(this);
    }

    /** The seeded user of that name; tests and the start use it to act as another client. */
    public State.User user(String username) {
        return state.user(username);
    }

    /** Opens the listener; called again after stop() it serves the same state (the start's "online"). */
    public synchronized void start() throws Exception {
        web = new MockWebServer();
        web.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse response = answer(request);
                String status = response.getStatus().split(" ")[1];
                if (dropReplies > 0) {
                    dropReplies--;
                    response = new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
                    status += " (reply lost)";
                }
                log.accept("server: " + request.getMethod() + " " + request.getPath() + " " + status);
                return response;
            }
        });
        web.start(InetAddress.getByName("127.0.0.1"), 443);
    }

    /** Closes the listener and every open event socket (the start's "offline"). */
    public synchronized void stop() throws Exception {
        events.closeAll();
        if (web != null) web.shutdown();
        web = null;
    }

    /**
     * One HTTPS call as that seeded user, the way another client would make it: the user gets a
     * session of its own ("Relay Web") and the reply comes back as "STATUS BODY".
     */
    public String as(String username, String method, String path, JSONObject body) throws Exception {
        String token;
        synchronized (state) {
            token = Auth.webSession(this, state.user(username));
        }
        if (client == null) {
            HandshakeCertificates trust = new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build();
            client = new OkHttpClient.Builder().sslSocketFactory(trust.sslSocketFactory(), trust.trustManager()).build();
        }
        RequestBody payload = body == null ? (method.equals("GET") || method.equals("DELETE") ? null : RequestBody.create(new byte[0]))
            : RequestBody.create(body.toString(), MediaType.get("application/json"));
        try (Response response = client.newCall(new Request.Builder().url(ORIGIN + path).method(method, payload)
            .header("Authorization", "Bearer " + token).build()).execute()) {
            return response.code() + " " + response.body().string();
        }
    }

    /** The web side: a browser asks for a QR login; answers the QR text it shows and its check code. */
    public String[] webLogin() {
        State.WebLogin login = Account.openWebLogin(this);
        return new String[] {"relay://login/" + login.ticket, login.code};
    }

    // The certificate and its trust store are made once per JVM: TLS clients cache what they trust.
    private static HeldCertificate certificate() {
        synchronized (System.class) {
            String pem = System.getProperty("relay.stubs.certificate");
            if (pem != null) return HeldCertificate.decode(pem);
            HeldCertificate made = new HeldCertificate.Builder().commonName("chat.example")
                .addSubjectAlternativeName("chat.example").addSubjectAlternativeName("relay.example")
                .addSubjectAlternativeName("localhost").build();
            try {
                File store = File.createTempFile("relay-trust", ".p12");
                store.deleteOnExit();
                KeyStore trust = KeyStore.getInstance("PKCS12");
                trust.load(null, null);
                trust.setCertificateEntry("relay", made.certificate());
                try (FileOutputStream output = new FileOutputStream(store)) {
                    trust.store(output, "relay-stubs".toCharArray());
                }
                System.setProperty("javax.net.ssl.trustStore", store.getPath());
                System.setProperty("javax.net.ssl.trustStorePassword", "relay-stubs");
                System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
            System.setProperty("relay.stubs.certificate", made.certificatePem() + made.privateKeyPkcs8Pem());
            return made;
        }
    }

    // ---- routing ----

    /** A refused request: its status and the message the client shows. */
    static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static Refusal refuse(int status, String message) {
        return new Refusal(status, message);
    }

    interface Handler {
        /** A JSONObject is answered as JSON, a MockResponse as it is, and null as 204. */
        Object handle(Call call) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final boolean signedIn;
        final Handler handler;

        Route(String method, String path, boolean signedIn, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(path.replaceAll("\\{[a-z]+\\}", "([^/]+)"));
            this.signedIn = signedIn;
            this.handler = handler;
        }
    }

    /** A route for signed-in users; {name} parts of the path are read with Call.id or Call.part. */
    void on(String method, String path, Handler handler) {
        routes.add(new Route(method, path, true, handler));
    }

    void open(String method, String path, Handler handler) {
        routes.add(new Route(method, path, false, handler));
    }

    /** One request: its path parts, query, body and, once authenticated, its user. */
    static final class Call {
        final RecordedRequest request;
        final String method;
        final String path;
        final Map<String, String> query = new HashMap<>();
        final List<String> parts = new ArrayList<>();
        State.User user;
        State.Session session;
        String token;
        private JSONObject body;

        Call(RecordedRequest request) {
            this.request = request;
            method = request.getMethod();
            String target = request.getPath();
            int mark = target.indexOf('?');
            path = mark < 0 ? target : target.substring(0, mark);
            if (mark >= 0) for (String pair : target.substring(mark + 1).split("&")) {
                if (pair.isEmpty()) continue;
                String[] kv = pair.split("=", 2);
                query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }

        private static String decode(String value) {
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        }

        JSONObject body() throws Refusal {
            if (body == null) {
                String text = request.getBody().clone().readUtf8();
                try {
                    body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                } catch (Exception error) {
                    throw refuse(400, "请求格式错误");
                }
            }
            return body;
        }

        String part(int index) {
            return decode(parts.get(index));
        }

        long id(int index) throws Refusal {
            try {
                return Long.parseLong(parts.get(index));
            } catch (NumberFormatException error) {
                throw refuse(404, "资源不存在");
            }
        }

        long number(String name) throws Refusal {
            String value = query.getOrDefault(name, "0");
            try {
                return value.isEmpty() ? 0 : Long.parseLong(value);
            } catch (NumberFormatException error) {
                throw refuse(400, "参数 " + name + " 无效");
            }
        }

        int limit(int fallback, int max) throws Refusal {
            long value = number("limit");
            return (int) Math.max(1, Math.min(max, value == 0 ? fallback : value));
        }
    }

    private MockResponse answer(RecordedRequest request) {
        Call call = new Call(request);
        try {
            synchronized (state) {
                for (Route route : routes) {
                    Matcher match = route.pattern.matcher(call.path);
                    if (!match.matches()) continue;
                    if (!route.method.equals(call.method)) continue;
                    for (int i = 1; i <= match.groupCount(); i++) call.parts.add(match.group(i));
                    if (route.signedIn) Auth.authenticate(this, call);
                    Object result = route.handler.handle(call);
                    if (result instanceof MockResponse) return (MockResponse) result;
                    if (result == null) return new MockResponse().setResponseCode(204);
                    return json(200, (JSONObject) result);
                }
            }
            boolean known = routes.stream().anyMatch(route -> route.pattern.matcher(call.path).matches());
            throw known ? refuse(405, "不支持的请求方法") : refuse(404, "接口不存在");
        } catch (Refusal refusal) {
            return error(refusal.status, refusal.getMessage());
        } catch (Exception failure) {
            failure.printStackTrace();
            return error(500, "服务器内部错误");
        }
    }

    static MockResponse json(int status, JSONObject body) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8")
            .setBody(body.toString());
    }

    static MockResponse error(int status, String message) {
        try {
            return json(status, new JSONObject().put("error", new JSONObject().put("message", message)));
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** {"k1":v1,"k2":v2,…} from alternating keys and values; a null value leaves its key out. */
    static JSONObject obj(Object... items) {
        JSONObject value = new JSONObject();
        try {
            for (int i = 0; i < items.length; i += 2) if (items[i + 1] != null) value.put((String) items[i], items[i + 1]);
        } catch (Exception error) {
            throw new IllegalArgumentException(error);
        }
        return value;
    }
}
