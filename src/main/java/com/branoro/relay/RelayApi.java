/*
 * Talks to the relay server over HttpURLConnection for one signed-in device. It keeps a
 * short-lived access token in memory and the refresh token encrypted in SharedPreferences. Login
 * and refresh POSTs carry a DPoP proof signed by a keystore EC key, and building that proof also
 * adds the device fields to their JSON bodies. Public calls are synchronized on the instance:
 * request, mediaToken and mediaStream refresh when no access token is held, and retry once after a
 * 401. Every reply goes through send, which turns non-2xx statuses into a Failure carrying the
 * status.
 */
package com.branoro.relay;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class RelayApi {
    /**
     * REST URLs, the DPoP htu claim, the event socket address and the host that media URLs must
     * match are all derived from this value.
     */
    static final String ORIGIN = "https://chat.example";

    /**
     * Alias of the AES-GCM key that encrypts the stored refresh token; if the entry is replaced,
     * refresh can no longer decrypt the old value and clears the session.
     */
    private static final String WRAP = "relay.session.wrap";
    /**
     * Alias of the P-256 signing key behind every DPoP proof; a new key changes the
     * dpop_jwk_thumbprint sent with login and refresh.
     */
    private static final String SIGN = "relay.device.sign";
    private final SharedPreferences prefs;
    /**
     * Empty means no access token is held, which makes request, mediaToken and mediaStream call
     * refresh first; it is never persisted, so each process start begins with a refresh.
     */
    private String access = "";
    /**
     * Assigned by RelayApp right after construction; forget tolerates null and otherwise wipes the
     * current user's local history.
     */
    LocalHistory history;

    RelayApi(Context c) {
        prefs = c.getSharedPreferences("device", Context.MODE_PRIVATE);
    }

    /**
     * Pairs alternating key/value arguments, e.g. obj("a", 1, "b", 2) gives {"a":1,"b":2}; an odd
     * count throws ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException.
     */
    static JSONObject obj(Object... items) throws Exception {
        JSONObject value = new JSONObject();
        for (int i = 0; i < items.length; i += 2) value.put((String) items[i], items[i + 1]);
        return value;
    }

    /**
     * base64url without padding or line breaks, the form JWS parts and the thumbprint need; un64
     * uses the same flags to reverse it.
     */
    static String b64(byte[] value) {
        return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    static byte[] un64(String value) {
        return Base64.decode(value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * AndroidKeyStore must be loaded with a null parameter before aliases can be queried or keys
     * read.
     */
    private KeyStore keys() throws Exception {
        KeyStore value = KeyStore.getInstance("AndroidKeyStore");
        value.load(null);
        return value;
    }

    /**
     * Reuses the key under WRAP or creates it once; it only permits GCM without padding, matching
     * the cipher string in save and refresh.
     */
    private SecretKey wrap() throws Exception {
        KeyStore value = keys();
        if (value.containsAlias(WRAP)) return (SecretKey) value.getKey(WRAP, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(WRAP,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build());
        return generator.generateKey();
    }

    // Left-pads or trims a curve coordinate to exactly 32 bytes.
    private static byte[] coordinate(BigInteger value) {
        // toByteArray is big-endian two's complement, so a coordinate with its top bit set comes
        // back as 33 bytes with a leading zero, and a small one as fewer than 32. Right-aligning
        // the last min(32, length) bytes drops that byte or left-pads: 33 bytes lose the first, 31
        // bytes land at offset 1.
        byte[] raw = value.toByteArray();
        byte[] output = new byte[32];
        int length = Math.min(32, raw.length);
        System.arraycopy(raw, raw.length - length, output, 32 - length, length);
        return output;
    }

    // Converts a DER-encoded ECDSA signature into the fixed 64-byte r||s form used by JWS.
    private static byte[] jose(byte[] der) throws IOException {
        // Only a one-byte DER length is accepted, which a P-256 signature always fits: tag 0x30,
        // then a byte equal to the remaining length.
        if (der.length < 8 || der[0] != 0x30 || (der[1] & 0xff) != der.length - 2) {
            throw new IOException("签名格式异常");
        }
        byte[] output = new byte[64];
        int position = 2;
        for (int part = 0; part < 2; part++) {
            if (position + 2 > der.length || der[position++] != 2) {
                throw new IOException("签名格式异常");
            }
            int length = der[position++] & 0xff;
            if (length < 1 || length > 33 || position + length > der.length) {
                throw new IOException("签名长度异常");
            }
            // A 33-byte INTEGER must begin with the zero sign byte, which is skipped; shorter
            // values are right-aligned, so a 31-byte r goes to offset 1 and s always fills from
            // byte 32 up to 63.
            if (length == 33 && der[position++] != 0) throw new IOException("签名整数异常");
            if (length == 33) length--;
            System.arraycopy(der, position, output, (part + 1) * 32 - length, length);
            position += length;
        }
        if (position != der.length) throw new IOException("签名长度异常");
        return output;
    }

    /**
     * Besides returning the proof JWT, this writes the device fields into body, so it must run
     * before send serializes it; login and refresh get that by passing it as send's last argument.
     */
    private String deviceProof(String endpoint, JSONObject body) throws Exception {
        KeyStore store = keys();
        if (!store.containsAlias(SIGN)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(
                SIGN, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build());
            generator.generateKeyPair();
        }
        ECPublicKey key = (ECPublicKey) store.getCertificate(SIGN).getPublicKey();
        String x = b64(coordinate(key.getW().getAffineX()));
        String y = b64(coordinate(key.getW().getAffineY()));
        // Members are hand-written in lexicographic order (crv, kty, x, y) with no whitespace, the
        // canonical form a JWK thumbprint hashes; reordering or reformatting changes the SHA-256
        // sent as dpop_jwk_thumbprint.
        String thumbprintJson = "{\"crv\":\"P-256\",\"kty\":\"EC\",\"x\":\"" + x + "\",\"y\":\"" + y + "\"}";
        // A random UUID is created on first use and stored with commit, so a failed write aborts
        // rather than sending an id that would differ next time.
        String deviceId = prefs.getString("id", "");
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
            if (!prefs.edit().putString("id", deviceId).commit()) throw new IOException("无法保存设备信息");
        }
        body.put("device_id", deviceId)
            .put("dpop_jwk_thumbprint", b64(MessageDigest.getInstance("SHA-256")
                .digest(thumbprintJson.getBytes(StandardCharsets.UTF_8))))
            .put("remember_device", true)
            .put("device_type", "MOBILE")
            .put("device_name", "Relay Android")
            .put("os", "Android");
        String header = obj("alg", "ES256", "typ", "dpop+jwt", "jwk",
            new JSONObject(thumbprintJson)).toString();
        // iat is whole seconds since the epoch; htm is fixed to POST because login and refresh are
        // the only callers.
        String claims = obj("jti", UUID.randomUUID().toString(),
            "iat", System.currentTimeMillis() / 1000,
            "htu", ORIGIN + endpoint, "htm", "POST").toString();
        String signingInput = b64(header.getBytes(StandardCharsets.UTF_8)) + "." +
            b64(claims.getBytes(StandardCharsets.UTF_8));
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign((PrivateKey) store.getKey(SIGN, null));
        // The signing input is base64url text, so its ASCII bytes are its UTF-8 bytes; the DER
        // signature is converted by jose to 64-byte r||s for the third part.
        signer.update(signingInput.getBytes(StandardCharsets.US_ASCII));
        return signingInput + "." + b64(jose(signer.sign()));
    }

    /**
     * True once a refresh token is stored, even if the keystore can no longer decrypt it.
     */
    boolean saved() {
        return prefs.contains("refresh");
    }

    long user() {
        return prefs.getLong("user", 0L);
    }

    synchronized void forget() {
        // history.clear must read user() before the "user" entry is removed, or it would get 0.
        // apply writes to disk asynchronously while the in-memory prefs change at once.
        if (history != null) history.clear(user());
        access = "";
        prefs.edit().remove("refresh").remove("user").apply();
    }

    /**
     * The keystore cipher picks a random IV, stored as "iv.ciphertext" in base64url so refresh can
     * split at the first dot.
     */
    private void save(JSONObject session, long userId) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, wrap());
        String encrypted = b64(cipher.getIV()) + "." +
            b64(cipher.doFinal(session.getString("refresh_token").getBytes(StandardCharsets.UTF_8)));
        if (!prefs.edit().putString("refresh", encrypted).putLong("user", userId).commit()) {
            throw new IOException("无法保存会话");
        }
        // The access token is adopted only after the refresh token and user id were committed; a
        // failed write leaves the previous in-memory token.
        access = session.getString("access_token");
    }

    JSONObject captchaSettings() throws Exception {
        return send("GET", "/api/auth/captcha", null, "", null);
    }

    /**
     * The caller's challenge object is filled in place with the credentials and device fields and
     * sent as the body; the reply must hold refresh_token, access_token and user.id.
     */
    synchronized void login(String username, String password, JSONObject challenge) throws Exception {
        String endpoint = "/api/v1/auth/login";
        JSONObject body = challenge.put("username", username).put("password", password);
        JSONObject result = send("POST", endpoint, body, "", deviceProof(endpoint, body));
        save(result, result.getJSONObject("user").getLong("id"));
    }

    private void refresh() throws Exception {
        String encrypted = prefs.getString("refresh", "");
        if (encrypted.isEmpty()) throw new Failure(401, "请重新登录");
        // Limit 2 keeps everything after the first dot as ciphertext; a value without a dot makes
        // parts[1] throw inside the try, handled like a failed decryption.
        String[] parts = encrypted.split("\\.", 2);
        String token;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, wrap(), new GCMParameterSpec(128, un64(parts[0])));
            token = new String(cipher.doFinal(un64(parts[1])), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            forget();
            throw new Failure(401, "设备密钥已更改，请重新登录");
        }
        String endpoint = "/api/v1/auth/refresh";
        JSONObject body = obj("refresh_token", token);
        try {
            // The stored user id is kept because the refresh reply is not read for one; a 401 from
            // the server ends the session, while other failures such as timeouts leave it stored.
            save(send("POST", endpoint, body, "", deviceProof(endpoint, body)), user());
        } catch (Failure error) {
            if (error.status == 401) forget();
            throw error;
        }
    }

    /**
     * On a 401 it refreshes once and resends the same body; a second 401 reaches the caller.
     */
    synchronized JSONObject request(String method, String path, JSONObject body) throws Exception {
        if (access.isEmpty()) refresh();
        try {
            return send(method, path, body, access, null);
        } catch (Failure error) {
            if (error.status != 401) throw error;
            refresh();
            return send(method, path, body, access, null);
        }
    }

    /**
     * Passing the token the server just rejected forces a refresh; any other value reuses the
     * current token.
     */
    synchronized String mediaToken(String rejected) throws Exception {
        if (!saved()) throw new IOException("请先登录");
        if (access.isEmpty() || access.equals(rejected)) refresh();
        return access;
    }

    synchronized InputStream mediaStream(URL address) throws Exception {
        if (access.isEmpty()) refresh();
        for (int attempt = 0; attempt < 2; attempt++) {
            HttpURLConnection connection = (HttpURLConnection) address.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Authorization", "Bearer " + access);
            try {
                int status = connection.getResponseCode();
                // Only the first 401 refreshes and retries; a 401 on the second pass falls through
                // to the non-200 Failure below.
                if (status == 401 && attempt == 0) {
                    connection.disconnect();
                    refresh();
                    continue;
                }
                if (status != 200) throw new Failure(status, "附件不可用（" + status + "）");
                // The connection stays open for the returned stream and is disconnected on close,
                // even if closing the input fails.
                return new FilterInputStream(connection.getInputStream()) {
                    @Override
                    public void close() throws IOException {
                        try {
                            super.close();
                        } finally {
                            connection.disconnect();
                        }
                    }
                };
            } catch (Exception error) {
                // Every error path, including the non-200 Failure above, releases the connection
                // before rethrowing.
                connection.disconnect();
                throw error;
            }
        }
        throw new Failure(401, "请重新登录");
    }

    /**
     * The local session is cleared only after the server accepted the logout; if request throws,
     * the refresh token stays stored.
     */
    synchronized void logout() throws Exception {
        request("POST", "/api/auth/logout", null);
        forget();
    }

    /**
     * An empty token omits Authorization and a null dpop omits DPoP. Redirects are not followed,
     * so a 3xx also ends as a Failure.
     */
    private JSONObject send(String method, String path, JSONObject body, String token, String dpop) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(ORIGIN + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Accept", "application/json");
            if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (dpop != null) connection.setRequestProperty("DPoP", dpop);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            if (status == 204) return new JSONObject();
            // getErrorStream can be null when an error has no body; the text then stays empty and
            // the default message is used.
            InputStream source = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream written = new ByteArrayOutputStream();
            if (source != null) try (InputStream input = source) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Checked before each chunk is appended, so the body is cut off with an
                    // IOException once it would pass 8 MiB (8,388,608 bytes).
                    if (written.size() + count > 8 * 1024 * 1024) throw new IOException("响应过大");
                    written.write(buffer, 0, count);
                }
            }
            String text = written.toString("UTF-8");
            if (status < 200 || status >= 300) {
                String message = "请求失败（" + status + "）";
                // Uses error.message from a {"error":{"message":...}} body when present; plain
                // text, e.g. on a 502, keeps the default message with the status.
                try {
                    message = new JSONObject(text).getJSONObject("error")
                        .optString("message", message);
                } catch (Exception ignored) {
                }
                throw new Failure(status, message);
            }
            return new JSONObject(text);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Carries the HTTP status, or 401 for locally detected session loss, so callers can branch on
     * status without parsing the message.
     */
    static class Failure extends IOException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
