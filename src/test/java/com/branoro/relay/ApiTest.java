/*
 * Exercises the transport's failure paths as the app's jobs meet them. A replaced key store must
 * end the session without any refresh call. An expired token on a media download must be refreshed
 * once before the request is repeated. Search text must reach the server as a single query value.
 * `signInThenExpire` leaves the access token already expired and the log empty, so the log checks
 * see only the requests under test.
 */
package com.branoro.relay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branoro.relay.stubs.AndroidKeyStoreStub;
import com.branoro.relay.stubs.Phone;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The transport's error paths and the repository's encoding, as the jobs meet them. */
public class ApiTest extends RelayTest {
    @Test
    public void aReplacedKeyStoreEndsTheSessionWithoutARefresh() throws Exception {
        Phone phone = signInThenExpire("alice");
        // Installing a new key store after sign-in leaves the stored device key unusable. The next
        // refresh must drop back to the login page with a "device key changed" status and must not
        // call the refresh endpoint.
        AndroidKeyStoreStub.install();
        phone.tap("刷新");
        String screen = phone.screen();
        assertTrue(screen, screen.contains("status: 设备密钥已更改，请重新登录") && screen.contains("登录 Relay"));
        assertFalse(served().contains("/api/v1/auth/refresh"));
    }

    @Test
    public void mediaDownloadRefreshesAnExpiredTokenOnce() throws Exception {
        Phone phone = signInThenExpire("alice");
        File copy = File.createTempFile("poster", ".png");
        app(phone).files().download("/media/assets/0b7c2f3e-5a41-4c8e-9d2a-6f1e3b4c5d01", Phone.uri(copy));
        String log = served();
        // The regex fixes the order: the media request answered 401, then one refresh answered
        // 200, then the repeated media request answered 200.
        assertTrue(log, log.matches("(?s).*/media/assets/\\S+ 401\\n.*/api/v1/auth/refresh 200\\n.*/media/assets/\\S+ 200"));
        try (java.io.InputStream seed = getClass().getResourceAsStream("/media/sample.png")) {
            // The saved copy must match the seeded sample byte for byte, so the repeated request's
            // body is what gets written to the Uri.
            assertArrayEquals(seed.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void searchQueriesAreEncodedIntoOneParameter() throws Exception {
        Phone phone = signIn("alice");
        RelayRepository repository = app(phone).repository();
        // A query containing "&limit=1" finds no users. This shows it was sent as part of one
        // encoded search value rather than split into extra parameters.
        assertEquals(0, repository.searchUsers("a&limit=1", 0).getJSONArray("items").length());
        assertEquals("member01", repository.searchUsers("成员 01", 0).getJSONArray("items").getJSONObject(0).getString("username"));
    }
}
