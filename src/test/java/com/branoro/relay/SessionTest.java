package com.branoro.relay;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.webkit.WebViewFeature;

import com.branoro.relay.stubs.Phone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class SessionTest extends RelayTest {
    @Test
    public void loggingInOpensTheConversationList() {
        String screen = signIn("alice").screen();
        assertTrue(screen, screen.startsWith("== 会话"));
        assertTrue(screen, screen.contains("鲍勃"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        Phone phone = Phone.launch();
        phone.type("用户名", "alice");
        phone.type("密码", "not-her-password");
        phone.tap("登录");
        String screen = phone.screen();
        assertTrue(screen, screen.contains("status: 用户名或密码错误"));
        assertTrue(screen, screen.contains("登录 Relay"));
    }

    @Test
    public void expiredAccessTokenIsRefreshedWithDpopAndTheRequestRetried() throws Exception {
        Phone phone = signInThenExpire("alice");
        phone.tap("刷新");
        String log = served();
        // The order of these indexes is what the test proves: the first list request got 401, a
        // refresh came after it, and the same request was then repeated with 200.
        int stale = log.indexOf("GET /api/v1/conversations?limit=30&after_id=0 401");
        int refresh = log.indexOf("POST /api/v1/auth/refresh 200");
        assertTrue(log, stale >= 0 && refresh > stale);
        assertTrue(log, log.indexOf("GET /api/v1/conversations?limit=30&after_id=0 200") > refresh);
        assertTrue(phone.screen().contains("鲍勃"));
    }

    @Test
    public void sessionEndedByTheServerLeadsBackToLogin() throws Exception {
        Phone phone = signIn("alice");
        // The reply is read as a three-digit status, one separator, then the JSON body, so
        // substring(4) leaves only the JSON, and the DELETE below checks the status with
        // startsWith("204").
        JSONArray sessions = new JSONObject(stands.server.as("alice", "GET", "/api/auth/sessions", null).substring(4))
            .getJSONArray("items");
        for (int i = 0; i < sessions.length(); i++) {
            JSONObject session = sessions.getJSONObject(i);
            // Only the Android app's sessions are ended, so any other session alice has stays
            // open.
            if (session.getString("device_name").equals("Relay Android")) {
                assertTrue(stands.server.as("alice", "DELETE", "/api/auth/sessions/" + session.getString("id"), null).startsWith("204"));
            }
        }
        phone.tap("刷新");
        assertTrue(phone.screen(), phone.screen().contains("登录 Relay"));
        // The app must also drop what it had saved, not only show the login screen.
        assertFalse(api(phone).saved());
    }

    @Test
    public void logoutReturnsToLoginAndDropsTheRefreshToken() {
        Phone phone = signIn("alice");
        phone.tap("设置");
        phone.tap("退出登录");
        phone.tap("确认");
        assertTrue(phone.screen(), phone.screen().contains("登录 Relay"));
        assertTrue(stands.log.contains("server: POST /api/auth/logout 204"));
        assertFalse(phone.activity().getSharedPreferences("device", 0).contains("refresh"));
    }

    @Test
    public void devicesMarkThisOneAndSignAnotherOut() throws Exception {
        Phone phone = signIn("alice");
        stands.server.as("alice", "GET", "/api/me", null);
        phone.tap("设置");
        phone.tap("登录设备");
        String screen = phone.screen();
        assertTrue(screen, screen.contains("button Relay Android · Android · 当前设备 (disabled)"));
        // The trailing newline proves the web entry has no suffix such as the current-device mark
        // or "(disabled)".
        assertTrue(screen, screen.contains("button Relay Web · Web\n"));
        phone.tap("Relay Web · Web");
        phone.tap("退出");
        assertFalse(phone.screen(), phone.screen().contains("Relay Web"));
        // Session ids are "s" followed by digits, so any such DELETE answered with 204 passes.
        assertTrue(stands.log.toString(), stands.log.stream().anyMatch(line -> line.matches("server: DELETE /api/auth/sessions/s\\d+ 204")));
    }

    @Test
    public void softCaptchaFollowsTheAppsOwnPath() {
        stands.server.captchaMode = "soft";
        Phone phone = Phone.launch();
        phone.type("用户名", "alice");
        phone.type("密码", "alice-pass");
        phone.tap("登录");
        String screen = phone.screen();
        // The expected outcome depends on whether this run's WebView supports the web message
        // listener.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            assertTrue(screen, screen.contains("-- dialog --") && screen.contains("登录验证"));
        } else {
            assertTrue(screen, screen.contains("status: 请更新 Android System WebView 后重试"));
        }
        // In both branches the login request must not be sent while the captcha is unsolved.
        assertFalse(stands.log.toString(), stands.log.toString().contains("/api/v1/auth/login"));
    }
}
