/*
 * The Relay server stand-in's memory: users, sessions, rooms, messages, friendships, posts, themes
 * and the rest, seeded from seed.json on the test class path (stubs/resources). An entry with
 * "repeat": N in the seed stands for N entries, with %d in its strings replaced by 1…N and "id"
 * counting up from the given one.
 */
package com.branoro.relay.stubs;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class State {
    final Map<Long, User> users = new TreeMap<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final Map<String, Access> tokens = new HashMap<>();
    final Map<Long, Chat> chats = new TreeMap<>();
    final Map<Long, Message> messages = new TreeMap<>();
    /** Friendships under "low:high". */
    final Map<String, Friendship> friendships = new TreeMap<>();
    final Map<Long, Post> posts = new TreeMap<>();
    final Map<Long, Comment> comments = new TreeMap<>();
    final List<JSONObject> announcements = new ArrayList<>();
    final Map<Long, Theme> themes = new TreeMap<>();
    final Map<Long, JSONObject> stickers = new TreeMap<>();
    final Map<Long, JSONObject> apps = new TreeMap<>();
    final Map<String, Asset> assets = new HashMap<>();
    final Map<String, WebLogin> webLogins = new LinkedHashMap<>();
    final List<SyncEvent> syncLog = new ArrayList<>();
    long nextId = 1000;
    /** Sync versions: every write to a message takes the next one, and so does every sync record. */
    long version = 1;

    static final class User {
        long id;
        String username, password, nickname, bio, uid, activeTheme = "";
        boolean bot, official, hideOnline, allowStrangers = true;
        Instant lastSeen = Instant.parse("2026-12-01T08:00:00Z");
        final Set<Long> installedApps = new HashSet<>(), favoriteStickers = new HashSet<>();

        /** What the client shows: the nickname, else the user name. */
        String name() {
            return nickname == null || nickname.isEmpty() ? username : nickname;
        }

        JSONObject json() {
            return RelayServer.obj("id", id, "username", username, "nickname", nickname, "uid", uid, "bio", bio,
                "is_bot", bot, "is_official", official);
        }
    }

    static final class Session {
        String id, deviceId, deviceName, os, thumbprint, refresh;
        User user;
        boolean ended;
    }

    static final class Access {
        Session session;
        long expires;
    }

    static final class Member {
        String role;
        int permissions = 1;
        long readUpTo;
    }

    static final class Chat {
        long id, pinned;
        String type, title, description = "";
        boolean muteAll, joinApproval, disbanded;
        final Map<Long, Member> members = new LinkedHashMap<>();
        final List<JSONObject> notices = new ArrayList<>();
        final Map<Long, Set<Long>> noticeSeen = new HashMap<>();
        final List<JSONObject> topics = new ArrayList<>();
    }

    static final class Message {
        long id, chat, sender, topic, version;
        String type, nonce;
        JSONObject content;
        String created, deleted;
        final Map<String, Set<Long>> reactions = new TreeMap<>();
    }

    static final class Friendship {
        long low, high, requester;
        String status;
    }

    static final class Post {
        long id, author;
        String content, visibility, created;
        boolean allowComments = true;
        JSONArray media = new JSONArray(), videos = new JSONArray();
        final Set<Long> likes = new HashSet<>();
    }

    static final class Comment {
        long id, post, author, parent;
        String content, replyTo;
    }

    static final class Theme {
        long id, owner;
        String slug, name, description, status;
        JSONObject tokens;
    }

    static final class Asset {
        long chat, size;
        String type, name;
        byte[] bytes;
    }

    static final class WebLogin {
        String ticket, origin, device, code, state = "PENDING";
    }

    static final class SyncEvent {
        long version, chat, message;
        String type;
        JSONObject data;
        Set<Long> audience;
    }

    long id() {
        return ++nextId;
    }

    User user(String username) {
        for (User user : users.values()) if (user.username.equals(username)) return user;
        throw new IllegalArgumentException("no seeded user " + username);
    }

    static String now() {
        return Instant.now().toString();
    }

    static String friendKey(long a, long b) {
        return Math.min(a, b) + ":" + Math.max(a, b);
    }

    // ---- seed ----

    static State seed() {
        try (InputStream input = State.class.getResourceAsStream("/seed.json")) {
            return new State(new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (Exception error) {
            throw new IllegalStateException("seed.json", error);
        }
    }

    private static List<JSONObject> rows(JSONObject seed, String key) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray list = seed.optJSONArray(key);
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject row = list.getJSONObject(i);
            int count = row.optInt("repeat", 0);
            if (count == 0) {
                out.add(row);
                continue;
            }
            for (int n = 1; n <= count; n++) {
                JSONObject copy = new JSONObject(row.toString().replace("%d", String.format("%02d", n)));
                copy.remove("repeat");
                if (row.has("id")) copy.put("id", row.getLong("id") + n - 1);
                out.add(copy);
            }
        }
        return out;
    }

    private State(JSONObject seed) throws Exception {
        for (JSONObject row : rows(seed, "users")) {
            User user = new User();
            user.id = row.getLong("id");
            user.username = row.getString("username");
            user.password = row.optString("password", null);
            user.nickname = row.optString("nickname");
            user.bio = row.optString("bio");
            user.uid = row.optString("uid", String.valueOf(100000 + user.id));
            user.bot = row.optBoolean("bot");
            user.official = row.optBoolean("official");
            user.hideOnline = row.optBoolean("hide_online_status");
            user.allowStrangers = row.optBoolean("allow_stranger_private_chats", true);
            users.put(user.id, user);
        }
        for (JSONObject row : rows(seed, "assets")) {
            Asset asset = new Asset();
            asset.chat = row.optLong("chat");
            asset.type = row.getString("type");
            asset.name = row.getString("name");
            try (InputStream input = State.class.getResourceAsStream("/" + row.getString("file"))) {
                asset.bytes = input.readAllBytes();
            }
            asset.size = asset.bytes.length;
            assets.put(row.getString("uuid"), asset);
        }
        for (JSONObject row : rows(seed, "chats")) {
            Chat chat = new Chat();
            chat.id = row.getLong("id");
            chat.type = row.getString("type");
            chat.title = row.optString("title");
            chat.description = row.optString("description");
            chat.muteAll = row.optBoolean("mute_all");
            JSONObject members = row.getJSONObject("members");
            for (Iterator<String> it = members.keys(); it.hasNext(); ) {
                String name = it.next();
                Member member = new Member();
                member.role = members.getString(name);
                chat.members.put(user(name).id, member);
            }
            chats.put(chat.id, chat);
            for (JSONObject topic : rows(row, "topics")) chat.topics.add(topic);
            // Older filler lines first, so that ids grow with time in every room.
            long[] speakers = chat.members.keySet().stream().mapToLong(Long::longValue).toArray();
            for (int i = 1; i <= row.optInt("filler"); i++) {
                seedMessage(chat.id, speakers[i % speakers.length], String.format(row.optString("filler_text", "消息 %d"), i));
            }
            JSONArray lines = row.optJSONArray("messages");
            for (int i = 0; lines != null && i < lines.length(); i++) {
                seedMessage(chat.id, user(lines.getJSONArray(i).getString(0)).id, lines.getJSONArray(i).get(1));
            }
        }
        for (JSONObject row : rows(seed, "friendships")) {
            Friendship friendship = new Friendship();
            long a = user(row.getString("from")).id, b = user(row.getString("to")).id;
            friendship.low = Math.min(a, b);
            friendship.high = Math.max(a, b);
            friendship.requester = a;
            friendship.status = row.getString("status");
            friendships.put(friendKey(a, b), friendship);
        }
        int order = 0;
        for (JSONObject row : rows(seed, "posts")) {
            Post post = new Post();
            post.id = row.getLong("id");
            post.author = user(row.getString("author")).id;
            post.content = row.getString("content");
            post.visibility = row.optString("visibility", "PUBLIC");
            post.allowComments = row.optBoolean("allow_comments", true);
            post.created = Instant.parse("2026-12-01T00:00:00Z").plusSeconds(600L * order++).toString();
            if (row.has("media_urls")) post.media = row.getJSONArray("media_urls");
            if (row.has("video_sources")) post.videos = row.getJSONArray("video_sources");
            posts.put(post.id, post);
        }
        announcements.addAll(rows(seed, "announcements"));
        for (JSONObject row : rows(seed, "themes")) {
            Theme theme = new Theme();
            theme.id = row.getLong("id");
            theme.slug = row.getString("slug");
            theme.name = row.getString("name");
            theme.description = row.optString("description");
            theme.status = row.optString("status", "APPROVED");
            theme.tokens = row.getJSONObject("theme_tokens");
            themes.put(theme.id, theme);
        }
        for (JSONObject row : rows(seed, "stickers")) stickers.put(row.getLong("id"), row);
        for (JSONObject row : rows(seed, "miniapps")) apps.put(row.getLong("id"), row);
    }

    private void seedMessage(long chat, long sender, Object body) {
        Message message = new Message();
        message.id = id();
        message.chat = chat;
        message.sender = sender;
        message.version = 1;
        message.created = Instant.parse("2026-12-01T09:00:00Z").plusSeconds(60L * message.id).toString();
        if (body instanceof JSONObject) {
            message.type = ((JSONObject) body).optString("msg_type", "FILE");
            message.content = ((JSONObject) body).optJSONObject("content");
            message.topic = ((JSONObject) body).optLong("topic_id");
        } else {
            message.type = "TEXT";
            message.content = RelayServer.obj("text", body);
        }
        messages.put(message.id, message);
    }

    /** 43 base64url characters, the form of a QR login ticket. */
    static String ticket() {
        byte[] random = new byte[32];
        new java.security.SecureRandom().nextBytes(random);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(random);
    }
}
