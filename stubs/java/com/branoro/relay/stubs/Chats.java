/*
 * The Relay server stand-in's rooms: the conversation list, members, history, sending with
 * idempotency keys, edits and retractions with their sync records, reactions, read positions,
 * presence, pins, groups (policy, notices, topics, leave, disband), /api/sync and the event socket.
 */
package com.branoro.relay.stubs;

import static com.branoro.relay.stubs.RelayServer.obj;
import static com.branoro.relay.stubs.RelayServer.refuse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Chats {
    private final RelayServer server;
    private final State state;
    /** Single-use socket tickets and the users they were made for. */
    private final Map<String, State.User> tickets = new java.util.HashMap<>();

    private Chats(RelayServer server) {
        this.server = server;
        this.state = server.state;
    }

    static void register(RelayServer server) {
        new Chats(server).routes();
    }

    /** The room if the caller belongs to it: 404 for no such room, 403 for someone else's. */
    static State.Chat room(State state, RelayServer.Call call, long id) throws RelayServer.Refusal {
        State.Chat chat = state.chats.get(id);
        if (chat == null || chat.disbanded) throw refuse(404, "会话不存在");
        if (!chat.members.containsKey(call.user.id)) throw refuse(403, "你不在此会话中");
        return chat;
    }

    private static boolean manager(State.Chat chat, long user) {
        State.Member member = chat.members.get(user);
        return member != null && !member.role.equals("MEMBER");
    }

    static JSONObject row(State.Chat chat, long user) {
        State.Member member = chat.members.get(user);
        return obj("chat", obj("id", chat.id, "type", chat.type, "title", chat.type.equals("PRIVATE") ? "" : chat.title),
            "membership", obj("role", member.role, "permissions", member.permissions));
    }

    private JSONObject json(State.Message message) throws Exception {
        return obj("id", message.id, "chat_id", message.chat, "sender_id", message.sender, "msg_type", message.type,
            "content", message.deleted == null ? message.content : new JSONObject(), "deleted_at", message.deleted == null ? JSONObject.NULL : message.deleted,
            "sync_version", message.version, "created_at", message.created, "topic_id", message.topic == 0 ? null : message.topic,
            "reactions", reactions(message));
    }

    private static JSONObject reactions(State.Message message) throws Exception {
        JSONObject counts = new JSONObject();
        for (Map.Entry<String, Set<Long>> entry : message.reactions.entrySet()) {
            if (!entry.getValue().isEmpty()) counts.put(entry.getKey(), entry.getValue().size());
        }
        return counts;
    }

    private State.Message latest(State.Chat chat) {
        State.Message last = null;
        for (State.Message message : state.messages.values()) if (message.chat == chat.id && message.topic == 0) last = message;
        return last;
    }

    private static String preview(State.Message message) {
        if (message.deleted != null) return "消息已撤回";
        if (message.type.equals("TEXT")) return message.content.optString("text");
        return "[" + message.content.optString("file_name", message.type) + "]";
    }

    private State.Message message(State.Chat chat, long id) throws RelayServer.Refusal {
        State.Message message = state.messages.get(id);
        if (message == null || message.chat != chat.id) throw refuse(404, "消息不存在");
        return message;
    }

    /** A message anywhere, if the caller belongs to its room. */
    private State.Message visible(RelayServer.Call call, long id) throws RelayServer.Refusal {
        State.Message message = state.messages.get(id);
        if (message == null) throw refuse(404, "消息不存在");
        room(state, call, message.chat);
        return message;
    }

    private State.Message own(RelayServer.Call call) throws RelayServer.Refusal {
        State.Message message = message(room(state, call, call.id(0)), call.id(1));
        if (message.sender != call.user.id) throw refuse(403, "只能修改自己的消息");
        if (message.deleted != null) throw refuse(409, "消息已撤回");
        return message;
    }

    private void changed(State.Message message, String type) {
        State.Chat chat = state.chats.get(message.chat);
        message.version = server.events.record(chat.id, type, message.id, null, server.events.audience(chat));
        server.events.frame(chat, type);
    }

    private JSONObject send(RelayServer.Call call, State.Chat chat) throws Exception {
        JSONObject body = call.body();
        State.Member member = chat.members.get(call.user.id);
        if ((member.permissions & 1) == 0) throw refuse(403, "你没有发言权限");
        if (chat.muteAll && member.role.equals("MEMBER")) throw refuse(403, "群组已开启全员禁言");
        String nonce = body.optString("client_nonce");
        for (State.Message earlier : state.messages.values()) {
            if (!nonce.isEmpty() && nonce.equals(earlier.nonce) && earlier.sender == call.user.id) return json(earlier);
        }
        String type = body.optString("msg_type");
        JSONObject content = body.optJSONObject("content");
        if (content == null) throw refuse(400, "缺少消息内容");
        if (type.equals("TEXT")) {
            String text = content.optString("text");
            if (text.trim().isEmpty() || text.codePointCount(0, text.length()) > 20_000) throw refuse(400, "消息须为 1 至 20,000 字");
            content = obj("text", text);
        } else if (type.equals("FILE")) {
            Media.attached(state, chat, content);
        } else {
            throw refuse(400, "不支持的消息类型");
        }
        long topic = body.optLong("topic_id");
        if (topic != 0) {
            JSONObject found = null;
            for (JSONObject item : chat.topics) if (item.optLong("id") == topic) found = item;
            if (found == null) throw refuse(404, "话题不存在");
            if (found.optBoolean("is_closed")) throw refuse(403, "话题已关闭");
        }
        State.Message message = new State.Message();
        message.id = state.id();
        message.chat = chat.id;
        message.sender = call.user.id;
        message.type = type;
        message.content = content;
        message.topic = topic;
        message.nonce = nonce.isEmpty() ? null : nonce;
        message.version = ++state.version;
        message.created = State.now();
        state.messages.put(message.id, message);
        server.events.frame(chat, "MESSAGE_CREATED");
        return json(message);
    }

    private JSONObject history(RelayServer.Call call) throws Exception {
        State.Chat chat = room(state, call, call.id(0));
        long before = call.number("cursor"), topic = call.number("topic_id");
        int limit = call.limit(30, 100);
        List<State.Message> older = new ArrayList<>();
        for (State.Message message : state.messages.values()) {
            if (message.chat == chat.id && message.topic == topic && (before == 0 || message.id < before)) older.add(message);
        }
        JSONArray items = new JSONArray();
        for (int i = older.size() - 1; i >= 0 && items.length() < limit; i--) items.put(json(older.get(i)));
        long next = older.size() > limit ? older.get(older.size() - limit).id : 0;
        return obj("items", items, "next_cursor", next);
    }

    private JSONObject policy(State.Chat chat) {
        return obj("mute_all", chat.muteAll, "join_approval_required", chat.joinApproval);
    }

    private State.Chat group(RelayServer.Call call) throws RelayServer.Refusal {
        State.Chat chat = room(state, call, call.id(0));
        if (!chat.type.equals("GROUP")) throw refuse(400, "仅群组可用");
        return chat;
    }

    private State.Chat managed(RelayServer.Call call) throws RelayServer.Refusal {
        State.Chat chat = group(call);
        if (!manager(chat, call.user.id)) throw refuse(403, "仅群主和管理员可操作");
        return chat;
    }

    /** Creates a room with these members; the first one's role is given, the rest are MEMBERs. */
    State.Chat create(String type, String title, String description, long first, String role, long... others) {
        State.Chat chat = new State.Chat();
        chat.id = state.id();
        chat.type = type;
        chat.title = title;
        chat.description = description;
        State.Member owner = new State.Member();
        owner.role = role;
        chat.members.put(first, owner);
        for (long other : others) {
            State.Member member = new State.Member();
            member.role = "MEMBER";
            chat.members.put(other, member);
        }
        state.chats.put(chat.id, chat);
        return chat;
    }

    private void routes() {
        server.on("GET", "/api/v1/conversations", call -> {
            long after = call.number("after_id");
            int limit = call.limit(30, 100);
            JSONArray items = new JSONArray();
            for (State.Chat chat : state.chats.values()) {
                if (chat.disbanded || chat.id <= after || !chat.members.containsKey(call.user.id) || items.length() >= limit) continue;
                JSONObject row = row(chat, call.user.id);
                State.Message last = latest(chat);
                if (last != null) row.put("latest", obj("preview", preview(last), "message_id", last.id));
                items.put(row);
            }
            return obj("items", items);
        });
        server.on("GET", "/api/chats/{id}/members", call -> {
            State.Chat chat = room(state, call, call.id(0));
            JSONArray items = new JSONArray();
            for (Map.Entry<Long, State.Member> entry : chat.members.entrySet()) {
                State.User user = state.users.get(entry.getKey());
                if (items.length() < call.limit(100, 100)) {
                    items.put(obj("user_id", user.id, "username", user.username, "nickname", user.nickname, "role", entry.getValue().role));
                }
            }
            return obj("items", items);
        });
        server.on("GET", "/api/v1/conversations/{id}/messages", this::history);
        server.on("POST", "/api/chats/{id}/messages", call -> send(call, room(state, call, call.id(0))));
        server.on("PATCH", "/api/chats/{id}/messages/{id}", call -> {
            State.Message message = own(call);
            String text = call.body().optString("text");
            if (!message.type.equals("TEXT")) throw refuse(400, "只能编辑文字消息");
            if (text.trim().isEmpty() || text.codePointCount(0, text.length()) > 20_000) throw refuse(400, "消息须为 1 至 20,000 字");
            message.content = obj("text", text, "edited", true);
            changed(message, "MESSAGE_EDIT");
            return json(message);
        });
        server.on("DELETE", "/api/chats/{id}/messages/{id}", call -> {
            State.Message message = own(call);
            message.deleted = State.now();
            message.content = new JSONObject();
            changed(message, "MESSAGE_DELETE");
            return json(message);
        });
        server.on("POST", "/api/v1/messages/{id}/reactions", call -> {
            State.Message message = visible(call, call.id(0));
            String emoji = call.body().optString("emoji");
            if (emoji.isEmpty()) throw refuse(400, "缺少表情");
            Set<Long> users = message.reactions.computeIfAbsent(emoji, key -> new HashSet<>());
            if (!users.remove(call.user.id)) users.add(call.user.id);
            server.events.frame(state.chats.get(message.chat), "MESSAGE_REACTION");
            return obj("message_id", message.id, "reactions", reactions(message), "reacted", users.contains(call.user.id));
        });
        server.on("GET", "/api/chats/{id}/presence", call -> {
            State.Chat chat = room(state, call, call.id(0));
            if (!chat.type.equals("PRIVATE")) throw refuse(400, "仅私聊可查看在线状态");
            State.User other = call.user;
            for (long id : chat.members.keySet()) if (id != call.user.id) other = state.users.get(id);
            if (other.hideOnline) return obj("user_id", other.id, "online", JSONObject.NULL, "last_seen_at", JSONObject.NULL);
            boolean online = server.events.online(other);
            return obj("user_id", other.id, "online", online, "last_seen_at", online ? null : other.lastSeen.toString());
        });
        server.on("POST", "/api/chats/{id}/activity", call -> {
            State.Chat chat = room(state, call, call.id(0));
            long id = call.body().optLong("message_id");
            State.Member member = chat.members.get(call.user.id);
            if (call.body().optBoolean("visible") && id > 0) member.readUpTo = Math.max(member.readUpTo, message(chat, id).id);
            return obj("read_up_to", member.readUpTo);
        });
        server.on("GET", "/api/v1/messages/{id}/reads", call -> {
            State.Message message = visible(call, call.id(0));
            int count = 0;
            for (Map.Entry<Long, State.Member> entry : state.chats.get(message.chat).members.entrySet()) {
                if (entry.getKey() != message.sender && entry.getValue().readUpTo >= message.id) count++;
            }
            return obj("message_id", message.id, "count", count);
        });
        server.on("POST", "/api/v1/conversations/{id}/pin/{id}", call -> {
            State.Chat chat = managed(call);
            chat.pinned = message(chat, call.id(1)).id;
            server.events.frame(chat, "CONVERSATION_PINNED");
            return obj("pinned_message_id", chat.pinned);
        });
        server.on("POST", "/api/chats", call -> {
            JSONObject body = call.body();
            String title = body.optString("title").trim();
            if (!body.optString("type").equals("GROUP")) throw refuse(400, "只能新建群组");
            if (title.isEmpty() || title.length() > 64) throw refuse(400, "群名须为 1 至 64 字");
            return row(create("GROUP", title, body.optString("description"), call.user.id, "OWNER"), call.user.id);
        });
        server.on("POST", "/api/chats/private", call -> {
            State.User other = state.users.get(call.body().optLong("user_id"));
            if (other == null) throw refuse(404, "用户不存在");
            if (other == call.user) throw refuse(400, "不能和自己私聊");
            for (State.Chat chat : state.chats.values()) {
                if (chat.type.equals("PRIVATE") && !chat.disbanded && chat.members.containsKey(call.user.id)
                    && chat.members.containsKey(other.id)) return row(chat, call.user.id);
            }
            State.Friendship friendship = state.friendships.get(State.friendKey(call.user.id, other.id));
            boolean friends = friendship != null && friendship.status.equals("ACCEPTED");
            if (!friends && !other.allowStrangers) throw refuse(403, "对方不接受陌生人私聊");
            State.Chat chat = create("PRIVATE", "", "", call.user.id, "MEMBER", other.id);
            return row(chat, call.user.id);
        });
        server.on("GET", "/api/chats/{id}/group/policy", call -> policy(group(call)));
        server.on("PATCH", "/api/chats/{id}/group/policy", call -> {
            State.Chat chat = managed(call);
            JSONObject body = call.body();
            if (body.has("mute_all")) chat.muteAll = body.getBoolean("mute_all");
            if (body.has("join_approval_required")) chat.joinApproval = body.getBoolean("join_approval_required");
            server.events.frame(chat, "CONVERSATION_UPDATED");
            return policy(chat);
        });
        server.on("GET", "/api/chats/{id}/group/announcements", call -> {
            State.Chat chat = group(call);
            long before = call.number("before_id");
            JSONArray items = new JSONArray();
            for (int i = chat.notices.size() - 1; i >= 0 && items.length() < call.limit(30, 100); i--) {
                JSONObject notice = chat.notices.get(i);
                if (before != 0 && notice.getLong("id") >= before) continue;
                Set<Long> seen = chat.noticeSeen.getOrDefault(notice.getLong("id"), Set.of());
                items.put(new JSONObject(notice.toString()).put("seen", seen.contains(call.user.id)));
            }
            return obj("items", items);
        });
        server.on("POST", "/api/chats/{id}/group/announcements", call -> {
            State.Chat chat = managed(call);
            String title = call.body().optString("title").trim();
            if (title.isEmpty()) throw refuse(400, "公告标题不能为空");
            JSONObject notice = obj("id", state.id(), "title", title, "body_markdown", call.body().optString("body_markdown"),
                "author_id", call.user.id, "created_at", State.now());
            chat.notices.add(notice);
            server.events.frame(chat, "CONVERSATION_NOTICE");
            return notice;
        });
        server.on("PUT", "/api/chats/{id}/group/announcements/{id}/seen", call -> {
            State.Chat chat = group(call);
            long id = call.id(1);
            if (chat.notices.stream().noneMatch(notice -> notice.optLong("id") == id)) throw refuse(404, "公告不存在");
            chat.noticeSeen.computeIfAbsent(id, key -> new HashSet<>()).add(call.user.id);
            return obj("id", id, "seen", true);
        });
        server.on("GET", "/api/v1/conversations/{id}/topics", call -> obj("items", new JSONArray(group(call).topics)));
        server.on("POST", "/api/v1/conversations/{id}/topics", call -> {
            State.Chat chat = managed(call);
            String title = call.body().optString("title").trim();
            if (title.isEmpty()) throw refuse(400, "话题名称不能为空");
            JSONObject topic = obj("id", state.id(), "title", title, "icon_emoji", call.body().optString("icon_emoji"), "is_closed", false);
            chat.topics.add(topic);
            return topic;
        });
        server.on("POST", "/api/v1/groups/{id}/leave", call -> {
            State.Chat chat = group(call);
            if (chat.members.get(call.user.id).role.equals("OWNER") && chat.members.size() > 1) {
                throw refuse(409, "群内还有其他成员，请先转让群主");
            }
            Set<Long> audience = server.events.audience(chat);
            chat.members.remove(call.user.id);
            if (chat.members.isEmpty()) chat.disbanded = true;
            server.events.record(chat.id, "CHAT_MEMBERSHIP", 0, obj("removed", true, "membership", obj("user_id", call.user.id)), audience);
            server.events.frame(audience, chat.id, "CHAT_MEMBERSHIP");
            return obj("left", true);
        });
        server.on("DELETE", "/api/v1/groups/{id}", call -> {
            State.Chat chat = group(call);
            if (!chat.members.get(call.user.id).role.equals("OWNER")) throw refuse(403, "仅群主可解散群组");
            chat.disbanded = true;
            server.events.record(chat.id, "GROUP_DISBANDED", 0, null, server.events.audience(chat));
            server.events.frame(chat, "GROUP_DISBANDED");
            return obj("disbanded", true);
        });
        server.on("GET", "/api/sync", call -> {
            long since = call.number("since_version");
            int limit = call.limit(200, 500);
            JSONArray events = new JSONArray();
            long next = since;
            boolean more = false;
            for (State.SyncEvent event : state.syncLog) {
                if (event.version <= since || !event.audience.contains(call.user.id)) continue;
                if (events.length() == limit) {
                    more = true;
                    break;
                }
                events.put(obj("version", event.version, "type", event.type, "chat_id", event.chat,
                    "message_id", event.message == 0 ? null : event.message, "data", event.data));
                next = event.version;
            }
            return obj("events", events, "next_version", more ? next : Math.max(since, state.version), "has_more", more);
        });
        server.on("POST", "/api/ws-ticket", call -> {
            String ticket = State.ticket();
            tickets.put(ticket, call.user);
            return obj("ticket", ticket, "expires_in", 60);
        });
        server.open("GET", "/ws", call -> {
            State.User user = tickets.remove(call.query.getOrDefault("ticket", ""));
            if (user == null) throw refuse(401, "无效的连接票据");
            return server.events.upgrade(user);
        });
    }
}
