/*
 * Drives a signed-in phone through the account screens: web login by scanned code, profile,
 * privacy switches, the theme centre and repository calls made with no screen. Each result is
 * checked against the server's own answers, fetched with `as` as another client, against the
 * server log, or against the background colour of the root view. `served()` returns the log and
 * clears it, so a later check sees only the requests made after that call.
 */
package com.branoro.relay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;

import com.branoro.relay.stubs.Phone;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;

public class AccountTest extends RelayTest {
    /**
     * Reads the colour of the first child of the activity's content view. The cast requires that
     * child's background to be a ColorDrawable, so any other drawable makes this throw instead of
     * failing an assertion.
     */
    private static int background(Phone phone) {
        ViewGroup content = phone.activity().findViewById(android.R.id.content);
        return ((ColorDrawable) content.getChildAt(0).getBackground()).getColor();
    }

    @Test
    public void scannedWebLoginsAreApprovedOrDeniedAndOtherCodesRefused() throws Exception {
        Phone phone = signIn("alice");
        // Clearing the log here lets the empty-string check below prove that scanning the wrong
        // code sent no request.
        served();
        phone.tap("扫码登录");
        // A code that is not a web-login code is refused on the phone with a hint to scan the code
        // on the web login page.
        phone.scan("https://relay.example/login");
        assertTrue(phone.screen().contains("status: 请扫描 Relay 网页登录页上显示的二维码。"));
        assertEquals("", served());
        // `webLogin` yields the code to scan at index 0 and a check code at index 1. The
        // confirmation screen must show that check code so the user can compare it with the one in
        // the browser.
        String[] login = stands.server.webLogin();
        phone.tap("扫码登录");
        phone.scan(login[0]);
        String screen = phone.screen();
        assertTrue(screen, screen.contains("允许此浏览器登录？\nhttps://relay.example / Firefox · Linux / 核对码  " + login[1] + " / "));
        phone.tap("确认登录");
        assertTrue(stands.log.contains("web: login approved, signed in as alice"));
        assertTrue(phone.screen().contains("status: 已授权，网页将自动登录。"));
        phone.tap("扫码登录");
        // A fresh code is needed for the deny path because the first login was already approved.
        phone.scan(stands.server.webLogin()[0]);
        phone.tap("拒绝");
        assertTrue(stands.log.contains("web: login denied"));
    }

    @Test
    public void profileIsSavedAndMeAnswersIt() throws Exception {
        Phone phone = signIn("alice");
        phone.tap("设置");
        phone.tap("个人资料");
        phone.type("昵称", "小爱");
        phone.type("简介", "产品负责人");
        phone.tap("保存资料");
        JSONObject me = as("alice", "GET", "/api/me", null);
        assertEquals("小爱", me.getString("nickname"));
        assertEquals("产品负责人", me.getString("bio"));
    }

    @Test
    public void privacySwitchesKeepTheServersValue() throws Exception {
        Phone phone = signIn("alice");
        phone.tap("设置");
        phone.tap("隐私");
        // Both switches start on and each tap turns one off. The first switch is the inverse of
        // its server field: turning off "show online status" stores hide_online_status as true.
        phone.tap("显示在线状态和上次在线时间");
        phone.tap("允许陌生人私聊");
        JSONObject privacy = as("alice", "GET", "/api/me/privacy", null);
        assertTrue(privacy.getBoolean("hide_online_status"));
        assertFalse(privacy.getBoolean("allow_stranger_private_chats"));
        // Leaving and reopening the page reloads the switches, so the off states shown must come
        // from the server's stored values and not from the taps.
        phone.back();
        phone.tap("隐私");
        assertTrue(phone.screen(), phone.screen().contains("switch 显示在线状态和上次在线时间 (off)\nswitch 允许陌生人私聊 (off)"));
    }

    @Test
    public void themeCentrePagesAppliesRestoresAndTakesSubmissions() throws Exception {
        Phone phone = signIn("alice");
        phone.tap("设置");
        phone.tap("主题中心");
        // The theme list is paged, and the next page must show an entry that the first page does
        // not reach.
        phone.tap("下一页");
        assertTrue(phone.screen(), phone.screen().contains("button 社区配色 31"));
        phone.back();
        phone.tap("主题中心");
        phone.tap("午夜 / 深色背景，柔和的蓝色强调");
        phone.tap("应用主题");
        // Once applied, the theme's own button is marked as in use and disabled, so it cannot be
        // applied again.
        assertTrue(phone.screen(), phone.screen().contains("button 午夜 · 使用中 / 深色背景，柔和的蓝色强调 (disabled)"));
        assertEquals(0xFF1B1F27, background(phone));
        phone.tap("恢复系统配色");
        assertEquals(0xFFE4E8EE, background(phone));
        // Restoring the system colours also clears the theme on the server, not only on the phone.
        assertEquals("", as("alice", "GET", "/api/me", null).getString("active_theme_slug"));
        phone.tap("提交主题");
        phone.type("唯一标识", "sunrise");
        phone.type("主题名称", "日出");
        // Malformed JSON is caught by the JSON parser, and its message is shown as the status
        // while the form stays open.
        phone.type("主题变量 JSON", "{bad");
        phone.tap("提交审核");
        assertTrue(phone.screen(), phone.screen().contains("status: Expected ':' after bad"));
        phone.type("主题变量 JSON", "{\"--accent\":\"#d9822b\"}");
        phone.tap("提交审核");
        // A valid submission moves to the "my themes" page, where the new theme is listed and
        // disabled, and the server holds it as PENDING.
        assertTrue(phone.screen(), phone.screen().startsWith("== 我的主题") && phone.screen().contains("button 日出 /  (disabled)"));
        assertTrue(as("alice", "GET", "/api/themes/mine", null).toString().contains("\"status\":\"PENDING\""));
    }

    @Test
    public void themeAppliedElsewhereIsPickedUpOnResume() throws Exception {
        Phone phone = signIn("alice");
        // The theme is changed through another client, so the phone can only learn of it when
        // `recreate` builds a new activity. The identity check proves that a new instance was
        // made.
        as("alice", "PUT", "/api/users/me/theme", "{\"active_theme_slug\":\"forest\"}");
        MainActivity before = phone.activity();
        phone.recreate();
        assertFalse(before == phone.activity());
        assertEquals(0xFFE8EFE6, background(phone));
        assertTrue(phone.screen().startsWith("== 会话"));
    }

    @Test
    public void repositoryCallsWithoutAScreenReachTheServer() throws Exception {
        Phone phone = signIn("alice");
        RelayRepository repository = app(phone).repository();
        assertEquals("天气", repository.apps("天气", 0).getJSONArray("items").getJSONObject(0).getString("name"));
        assertTrue(repository.install("weather", true).getBoolean("installed"));
        String token = repository.launch("weather", 2, new JSONObject().put("--accent", "#355a6b")).getString("launch_token");
        // The token's first dot-separated part is base64url-encoded JSON. Its user_id and chat_id
        // claims must match the signed-in user and the chat passed to `launch`.
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(token.split("\\.")[0]), StandardCharsets.UTF_8));
        assertEquals(1, claims.getLong("user_id"));
        assertEquals(2, claims.getLong("chat_id"));
        // Holds the id of the last message on the page whose content has a keyboard. It stays 0 if
        // no message has one.
        long keyboard = 0;
        JSONObject page = as("alice", "GET", "/api/v1/conversations/2/messages?limit=30", null);
        for (int i = 0; i < page.getJSONArray("items").length(); i++) {
            JSONObject message = page.getJSONArray("items").getJSONObject(i);
            if (message.getJSONObject("content").has("keyboard")) keyboard = message.getLong("id");
        }
        // `callback` answers with the callback_data that the server stores for the chosen keyboard
        // button.
        assertEquals("standup-1030", repository.callback(2, keyboard, 0, 1).getString("callback_data"));
        assertTrue(repository.favoriteSticker(2, true).getBoolean("is_favorite"));
        assertTrue(repository.stickers().getJSONArray("items").getJSONObject(1).getBoolean("is_favorite"));
    }
}
