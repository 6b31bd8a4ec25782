/*
 * The Relay server stand-in's sign-in: captcha settings, DPoP-checked login and refresh, bearer
 * tokens that stop working after RelayServer.accessLifetimeMillis, logout and the device list.
 */
package com.branoro.relay.stubs;

import static com.branoro.relay.stubs.RelayServer.obj;
import static com.branoro.relay.stubs.RelayServer.refuse;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

final class Auth {
    private Auth() {}

    static void register(RelayServer server) {
        State state = server.state;
        server.open("GET", "/api/auth/captcha", call -> obj("mode", server.captchaMode, "site_key", "relay-stand-in-site-key"));
        server.open("POST", "/api/v1/auth/login", call -> {
            JSONObject body = call.body();
            if (server.captchaMode.equals("strict") && body.optString("cf-turnstile-response").isEmpty()) {
                throw refuse(400, "请先完成人机验证");
            }
            String thumbprint = proof(call);
            State.User user = null;
            for (State.User candidate : state.users.values()) {
                if (candidate.username.equals(body.optString("username"))) user = candidate;
            }
            if (user == null || user.password == null || !user.password.equals(body.optString("password"))) {
                throw refuse(401, "用户名或密码错误");
            }
            String device = body.optString("device_id");
            if (device.isEmpty()) throw refuse(400, "缺少设备标识");
            for (State.Session old : state.sessions.values()) {
                if (old.user == user && device.equals(old.deviceId)) end(state, old);
            }
            return tokens(server, open(state, user, device, body.optString("device_name", "未知设备"), body.optString("os"), thumbprint));
        });
        server.open("POST", "/api/v1/auth/refresh", call -> {
            String thumbprint = proof(call);
            String refresh = call.body().optString("refresh_token");
            State.Session session = null;
            for (State.Session candidate : state.sessions.values()) {
                if (!candidate.ended && refresh.equals(candidate.refresh)) session = candidate;
            }
            if (session == null) throw refuse(401, "登录已失效，请重新登录");
            if (!thumbprint.equals(session.thumbprint)) throw refuse(401, "设备密钥与登录时不符");
            return tokens(server, session);
        });
        server.on("POST", "/api/auth/logout", call -> {
            end(state, call.session);
            return null;
        });
        server.on("GET", "/api/auth/sessions", call -> {
            JSONArray items = new JSONArray();
            for (State.Session session : state.sessions.values()) {
                if (session.ended || session.user != call.user) continue;
                items.put(obj("id", session.id, "device_name", session.deviceName, "os", session.os,
                    "is_current", session == call.session));
            }
            return obj("items", items);
        });
        server.on("DELETE", "/api/auth/sessions/{id}", call -> {
            State.Session session = state.sessions.get(call.part(0));
            if (session == null || session.ended || session.user != call.user) throw refuse(404, "会话不存在");
            end(state, session);
            return null;
        });
    }

    /** Sets the caller of a signed-in route from its bearer token, or refuses with 401. */
    static void authenticate(RelayServer server, RelayServer.Call call) throws RelayServer.Refusal {
        String header = call.request.getHeader("Authorization");
        String token = header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
        State.Access access = server.state.tokens.get(token);
        if (access == null || access.session.ended) throw refuse(401, "请重新登录");
        if (System.currentTimeMillis() >= access.expires) throw refuse(401, "访问令牌已过期");
        call.session = access.session;
        call.user = access.session.user;
        call.token = token;
    }

    /** A fresh access token for the user's own "Relay Web" session, made on first use. */
    static String webSession(RelayServer server, State.User user) throws Exception {
        State.Session web = null;
        for (State.Session session : server.state.sessions.values()) {
            if (!session.ended && session.user == user && "relay-web".equals(session.deviceId)) web = session;
        }
        if (web == null) web = open(server.state, user, "relay-web", "Relay Web", "Web", null);
        return tokens(server, web).getString("access_token");
    }

    private static State.Session open(State state, State.User user, String device, String name, String os, String thumbprint) {
        State.Session session = new State.Session();
        session.id = "s" + state.id();
        session.user = user;
        session.deviceId = device;
        session.deviceName = name;
        session.os = os;
        session.thumbprint = thumbprint;
        state.sessions.put(session.id, session);
        return session;
    }

    private static void end(State state, State.Session session) {
        session.ended = true;
        state.tokens.values().removeIf(access -> access.session == session);
    }

    private static JSONObject tokens(RelayServer server, State.Session session) {
        State.Access access = new State.Access();
        access.session = session;
        access.expires = System.currentTimeMillis() + server.accessLifetimeMillis;
        String token = State.ticket();
        server.state.tokens.put(token, access);
        session.refresh = State.ticket();
        return obj("access_token", token, "refresh_token", session.refresh, "token_type", "DPoP",
            "expires_in", server.accessLifetimeMillis / 1000, "user", obj("id", session.user.id, "username", session.user.username));
    }

    /** The DER form of a JWS r||s signature, which Signature verifies. */
    private static byte[] der(byte[] raw) {
        byte[] r = new BigInteger(1, java.util.Arrays.copyOfRange(raw, 0, 32)).toByteArray();
        byte[] s = new BigInteger(1, java.util.Arrays.copyOfRange(raw, 32, 64)).toByteArray();
        byte[] out = new byte[6 + r.length + s.length];
        out[0] = 0x30;
        out[1] = (byte) (4 + r.length + s.length);
        out[2] = 2;
        out[3] = (byte) r.length;
        System.arraycopy(r, 0, out, 4, r.length);
        out[4 + r.length] = 2;
        out[5 + r.length] = (byte) s.length;
        System.arraycopy(s, 0, out, 6 + r.length, s.length);
        return out;
    }

    /**
     * Checks the DPoP header of a login or refresh: an ES256 JWS of type dpop+jwt whose P-256 jwk
     * verifies the signature, for this method and URL, with the jwk's RFC 7638 thumbprint equal to
     * the body's dpop_jwk_thumbprint. Returns that thumbprint.
     */
    private static String proof(RelayServer.Call call) throws Exception {
        String proof = call.request.getHeader("DPoP");
        String[] parts = proof == null ? new String[0] : proof.split("\\.");
        if (parts.length != 3) throw refuse(401, "缺少 DPoP 证明");
        Base64.Decoder decoder = Base64.getUrlDecoder();
        JSONObject header, claims;
        try {
            header = new JSONObject(new String(decoder.decode(parts[0]), StandardCharsets.UTF_8));
            claims = new JSONObject(new String(decoder.decode(parts[1]), StandardCharsets.UTF_8));
        } catch (Exception error) {
            throw refuse(401, "DPoP 证明格式错误");
        }
        JSONObject jwk = header.optJSONObject("jwk");
        if (!"dpop+jwt".equals(header.optString("typ")) || !"ES256".equals(header.optString("alg")) || jwk == null
            || !"EC".equals(jwk.optString("kty")) || !"P-256".equals(jwk.optString("crv"))) {
            throw refuse(401, "DPoP 证明头无效");
        }
        String x = jwk.optString("x"), y = jwk.optString("y");
        AlgorithmParameters curve = AlgorithmParameters.getInstance("EC");
        curve.init(new ECGenParameterSpec("secp256r1"));
        PublicKey key;
        boolean valid;
        try {
            key = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(
                new BigInteger(1, decoder.decode(x)), new BigInteger(1, decoder.decode(y))), curve.getParameterSpec(ECParameterSpec.class)));
            byte[] raw = decoder.decode(parts[2]);
            if (raw.length != 64) throw new IllegalArgumentException("ES256 signatures are 64 bytes");
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            valid = verifier.verify(der(raw));
        } catch (Exception error) {
            valid = false;
        }
        if (!valid) throw refuse(401, "DPoP 签名无效");
        if (!call.method.equals(claims.optString("htm")) || !(RelayServer.ORIGIN + call.path).equals(claims.optString("htu"))) {
            throw refuse(401, "DPoP 证明与请求不符");
        }
        String canonical = "{\"crv\":\"P-256\",\"kty\":\"EC\",\"x\":\"" + x + "\",\"y\":\"" + y + "\"}";
        String thumbprint = Base64.getUrlEncoder().withoutPadding().encodeToString(
            MessageDigest.getInstance("SHA-256").digest(canonical.getBytes(StandardCharsets.UTF_8)));
        if (!thumbprint.equals(call.body().optString("dpop_jwk_thumbprint"))) throw refuse(401, "DPoP 密钥指纹不符");
        return thumbprint;
    }
}
