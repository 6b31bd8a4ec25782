/*
 * The Relay server stand-in's account side: me and the profile, privacy, themes (market, mine,
 * apply, submit), QR web login (the web side opens it, the app inspects and decides), mini apps,
 * bot keyboard callbacks and stickers with favourites.
 */
package com.branoro.relay.stubs;

import static com.branoro.relay.stubs.RelayServer.obj;
import static com.branoro.relay.stubs.RelayServer.refuse;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class Account {
    private final RelayServer server;
    private final State state;
    /** Signs mini app launches; made anew for every server. */
    private final byte[] secret = new byte[32];

    private Account(RelayServer server) {
        this.server = server;
        this.state = server.state;
        new SecureRandom().nextBytes(secret);
    }

    static void register(RelayServer server) {
        new Account(server).routes();
    }

    private JSONObject me(State.User user) throws Exception {
        return user.json().put("active_theme_slug", user.activeTheme);
    }

    private JSONObject privacy(State.User user) {
        return obj("hide_online_status", user.hideOnline, "allow_stranger_private_chats", user.allowStrangers);
    }

    private static JSONObject summary(State.Theme theme) {
        return obj("id", theme.id, "slug", theme.slug, "name", theme.name, "description", theme.description, "status", theme.status);
    }

    private JSONObject themes(RelayServer.Call call, boolean mine) throws RelayServer.Refusal {
        long after = call.number("after_id");
        int limit = call.limit(30, 100);
        JSONArray items = new JSONArray();
        for (State.Theme theme : state.themes.values()) {
            boolean listed = mine ? theme.owner == call.user.id : theme.status.equals("APPROVED");
            if (listed && theme.id > after && items.length() < limit) items.put(summary(theme));
        }
        return obj("items", items);
    }

    private State.WebLogin pending(RelayServer.Call call) throws RelayServer.Refusal {
        State.WebLogin login = state.webLogins.get(call.body().optString("ticket"));
        if (login == null || !login.state.equals("PENDING")) throw refuse(404, "二维码无效或已使用");
        return login;
    }

    /** The web side's part: a browser asks to be signed in and shows relay://login/<ticket> with a check code. */
    static State.WebLogin openWebLogin(RelayServer server) {
        synchronized (server.state) {
            State.WebLogin login = new State.WebLogin();
            login.ticket = State.ticket();
            login.origin = "https://relay.example";
            login.device = "Firefox · Linux";
            login.code = String.format("%02d", new SecureRandom().nextInt(100));
            server.state.webLogins.put(login.ticket, login);
            return login;
        }
    }

    private JSONObject app(String appId) throws RelayServer.Refusal {
        for (JSONObject app : state.apps.values()) if (app.optString("app_id").equals(appId)) return app;
        throw refuse(404, "小程序不存在");
    }

    private String sign(JSONObject claims) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String payload = encoder.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        return payload + "." + encoder.encodeToString(mac.doFinal(payload.getBytes(StandardCharsets.US_ASCII)));
    }

    private void routes() {
        server.on("GET", "/api/me", call -> me(call.user));
        server.on("PUT", "/api/users/me/profile", call -> {
            String nickname = call.body().optString("nickname").trim(), bio = call.body().optString("bio");
            if (nickname.length() > 32) throw refuse(400, "昵称最多 32 字");
            if (bio.length() > 200) throw refuse(400, "简介最多 200 字");
            call.user.nickname = nickname;
            call.user.bio = bio;
            return me(call.user);
        });
        server.on("GET", "/api/me/privacy", call -> privacy(call.user));
        server.on("PATCH", "/api/me/privacy", call -> {
            JSONObject body = call.body();
            if (body.has("hide_online_status")) call.user.hideOnline = body.getBoolean("hide_online_status");
            if (body.has("allow_stranger_private_chats")) call.user.allowStrangers = body.getBoolean("allow_stranger_private_chats");
            return privacy(call.user);
        });
        server.on("GET", "/api/themes", call -> themes(call, false));
        server.on("GET", "/api/themes/mine", call -> themes(call, true));
        server.on("GET", "/api/themes/{slug}", call -> {
            for (State.Theme theme : state.themes.values()) {
                if (theme.slug.equals(call.part(0)) && (theme.status.equals("APPROVED") || theme.owner == call.user.id)) {
                    return summary(theme).put("theme_tokens", theme.tokens);
                }
            }
            throw refuse(404, "主题不存在");
        });
        server.on("PUT", "/api/users/me/theme", call -> {
            String slug = call.body().optString("active_theme_slug");
            if (!slug.isEmpty() && state.themes.values().stream().noneMatch(theme -> theme.slug.equals(slug) && theme.status.equals("APPROVED"))) {
                throw refuse(404, "主题不存在或未通过审核");
            }
            call.user.activeTheme = slug;
            return obj("active_theme_slug", slug);
        });
        server.on("POST", "/api/themes", call -> {
            JSONObject body = call.body();
            String slug = body.optString("slug").trim(), name = body.optString("name").trim();
            if (!slug.matches("[a-z0-9][a-z0-9-]{2,39}")) throw refuse(400, "唯一标识须为 3 至 40 个小写字母、数字或连字符");
            if (name.isEmpty()) throw refuse(400, "主题名称不能为空");
            if (body.optJSONObject("theme_tokens") == null) throw refuse(400, "主题变量须为 JSON 对象");
            if (state.themes.values().stream().anyMatch(theme -> theme.slug.equals(slug))) throw refuse(409, "唯一标识已被占用");
            State.Theme theme = new State.Theme();
            theme.id = state.id();
            theme.owner = call.user.id;
            theme.slug = slug;
            theme.name = name;
            theme.description = body.optString("description", "");
            theme.status = "PENDING";
            theme.tokens = body.getJSONObject("theme_tokens");
            state.themes.put(theme.id, theme);
            return summary(theme);
        });
        server.on("POST", "/api/v1/qr-login/inspect", call -> {
            State.WebLogin login = pending(call);
            return obj("origin", login.origin, "device", login.device, "code", login.code);
        });
        server.on("POST", "/api/v1/qr-login/decide", call -> {
            State.WebLogin login = pending(call);
            boolean approve = call.body().optBoolean("approve");
            login.state = approve ? "APPROVED" : "DENIED";
            server.log.accept("web: " + (approve ? "login approved, signed in as " + call.user.username : "login denied"));
            return obj("status", login.state);
        });
        server.on("GET", "/api/miniapps", call -> {
            String q = call.query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
            long after = call.number("after_id");
            JSONArray items = new JSONArray();
            for (JSONObject app : state.apps.values()) {
                if (app.getLong("id") <= after || items.length() >= call.limit(30, 100)) continue;
                if (!app.optString("name").toLowerCase(Locale.ROOT).contains(q) && !app.optString("app_id").contains(q)) continue;
                items.put(new JSONObject(app.toString()).put("installed", call.user.installedApps.contains(app.getLong("id"))));
            }
            return obj("items", items);
        });
        RelayServer.Handler install = call -> {
            JSONObject app = app(call.part(0));
            if (call.method.equals("PUT")) call.user.installedApps.add(app.getLong("id"));
            else call.user.installedApps.remove(app.getLong("id"));
            return obj("app_id", app.getString("app_id"), "installed", call.method.equals("PUT"));
        };
        server.on("PUT", "/api/miniapps/{app}/install", install);
        server.on("DELETE", "/api/miniapps/{app}/install", install);
        server.on("POST", "/api/miniapp/auth", call -> {
            JSONObject app = app(call.body().optString("app_id"));
            if (!call.user.installedApps.contains(app.getLong("id"))) throw refuse(403, "请先安装该小程序");
            State.Chat chat = Chats.room(state, call, call.body().optLong("chat_id"));
            long expires = System.currentTimeMillis() / 1000 + 600;
            String token = sign(obj("app_id", app.getString("app_id"), "user_id", call.user.id, "chat_id", chat.id, "exp", expires));
            return obj("app_id", app.getString("app_id"), "launch_token", token, "expires_at", expires,
                "launch_url", app.getString("url") + "#token=" + token);
        });
        server.on("POST", "/api/chats/{id}/callback", call -> {
            State.Chat chat = Chats.room(state, call, call.id(0));
            State.Message message = state.messages.get(call.body().optLong("message_id"));
            if (message == null || message.chat != chat.id || message.deleted != null) throw refuse(404, "消息不存在");
            JSONArray keyboard = message.content.optJSONArray("keyboard");
            JSONArray row = keyboard == null ? null : keyboard.optJSONArray(call.body().optInt("row", -1));
            JSONObject button = row == null ? null : row.optJSONObject(call.body().optInt("column", -1));
            if (button == null) throw refuse(400, "按钮不存在");
            return obj("message_id", message.id, "callback_data", button.optString("callback_data"),
                "text", state.users.get(message.sender).name() + " 收到：" + button.optString("text"));
        });
        server.on("GET", "/api/v1/stickers", call -> {
            JSONArray items = new JSONArray();
            for (JSONObject sticker : state.stickers.values()) {
                items.put(new JSONObject(sticker.toString()).put("is_favorite", call.user.favoriteStickers.contains(sticker.getLong("id"))));
            }
            return obj("items", items);
        });
        RelayServer.Handler favorite = call -> {
            long id = call.id(0);
            if (!state.stickers.containsKey(id)) throw refuse(404, "贴纸不存在");
            if (call.method.equals("PUT")) call.user.favoriteStickers.add(id);
            else call.user.favoriteStickers.remove(id);
            return obj("id", id, "is_favorite", call.method.equals("PUT"));
        };
        server.on("PUT", "/api/v1/stickers/{id}/favorite", favorite);
        server.on("DELETE", "/api/v1/stickers/{id}/favorite", favorite);
    }
}
