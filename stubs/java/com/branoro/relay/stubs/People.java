/*
 * The Relay server stand-in's people: user and bot search, profiles, friend requests and friends,
 * the feed with its visibility rules, likes, comments and the platform announcements.
 */
package com.branoro.relay.stubs;

import static com.branoro.relay.stubs.RelayServer.obj;
import static com.branoro.relay.stubs.RelayServer.refuse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class People {
    private final RelayServer server;
    private final State state;

    private People(RelayServer server) {
        this.server = server;
        this.state = server.state;
    }

    static void register(RelayServer server) {
        new People(server).routes();
    }

    private boolean friends(long a, long b) {
        State.Friendship friendship = state.friendships.get(State.friendKey(a, b));
        return friendship != null && friendship.status.equals("ACCEPTED");
    }

    private boolean sees(long user, State.Post post) {
        if (post.author == user || post.visibility.equals("PUBLIC")) return true;
        return post.visibility.equals("FRIENDS") && friends(user, post.author);
    }

    private State.Post post(RelayServer.Call call, long id) throws RelayServer.Refusal {
        State.Post post = state.posts.get(id);
        if (post == null || !sees(call.user.id, post)) throw refuse(404, "动态不存在");
        return post;
    }

    private JSONObject json(State.Post post, long viewer) {
        long comments = state.comments.values().stream().filter(comment -> comment.post == post.id).count();
        return obj("id", post.id, "author_id", post.author, "author_name", state.users.get(post.author).name(),
            "content", post.content, "visibility", post.visibility, "media_urls", post.media, "video_sources", post.videos,
            "like_count", post.likes.size(), "is_liked", post.likes.contains(viewer), "comment_count", comments,
            "allow_comments", post.allowComments, "created_at", post.created);
    }

    private JSONObject json(State.Comment comment) {
        return obj("id", comment.id, "post_id", comment.post, "author_id", comment.author,
            "author_name", state.users.get(comment.author).name(), "content", comment.content,
            "parent_id", comment.parent == 0 ? null : comment.parent, "reply_to_user", comment.replyTo);
    }

    /** Users matching q by user name, nickname or uid, after after_id, in pages. */
    private JSONObject search(RelayServer.Call call, boolean bots) throws RelayServer.Refusal {
        String q = call.query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        long after = call.number("after_id");
        int limit = call.limit(30, 100);
        JSONArray items = new JSONArray();
        for (State.User user : state.users.values()) {
            if (user.id <= after || (bots && !user.bot) || items.length() >= limit) continue;
            if (q.isEmpty() || user.username.toLowerCase(Locale.ROOT).contains(q) || user.name().toLowerCase(Locale.ROOT).contains(q)
                || user.uid.equals(q)) items.put(user.json());
        }
        return obj("items", items);
    }

    private void routes() {
        server.on("GET", "/api/users/search", call -> search(call, false));
        server.on("GET", "/api/bots/search", call -> search(call, true));
        server.on("GET", "/api/users/{id}", call -> {
            State.User user = state.users.get(call.id(0));
            if (user == null) throw refuse(404, "用户不存在");
            return user.json();
        });
        server.on("GET", "/api/friends", call -> {
            long after = call.number("after_id");
            List<State.Friendship> mine = new ArrayList<>();
            for (State.Friendship friendship : state.friendships.values()) {
                long other = friendship.low == call.user.id ? friendship.high : friendship.high == call.user.id ? friendship.low : 0;
                if (other > after) mine.add(friendship);
            }
            long me = call.user.id;
            mine.sort((a, b) -> Long.compare(a.low == me ? a.high : a.low, b.low == me ? b.high : b.low));
            JSONArray items = new JSONArray();
            for (State.Friendship friendship : mine.subList(0, Math.min(mine.size(), call.limit(30, 100)))) {
                items.put(obj("user_low_id", friendship.low, "user_high_id", friendship.high, "status", friendship.status,
                    "requester_id", friendship.requester));
            }
            return obj("items", items);
        });
        server.on("POST", "/api/friends/requests", call -> {
            State.User other = state.users.get(call.body().optLong("user_id"));
            if (other == null) throw refuse(404, "用户不存在");
            if (other == call.user) throw refuse(400, "不能添加自己为好友");
            String key = State.friendKey(call.user.id, other.id);
            State.Friendship friendship = state.friendships.get(key);
            if (friendship != null) throw refuse(409, friendship.status.equals("ACCEPTED") ? "你们已经是好友" : "已有待处理的好友申请");
            friendship = new State.Friendship();
            friendship.low = Math.min(call.user.id, other.id);
            friendship.high = Math.max(call.user.id, other.id);
            friendship.requester = call.user.id;
            friendship.status = "PENDING";
            state.friendships.put(key, friendship);
            return obj("user_low_id", friendship.low, "user_high_id", friendship.high, "status", friendship.status,
                "requester_id", friendship.requester);
        });
        server.on("POST", "/api/friends/{id}/respond", call -> {
            long other = call.id(0);
            String key = State.friendKey(call.user.id, other);
            State.Friendship friendship = state.friendships.get(key);
            if (friendship == null || !friendship.status.equals("PENDING") || friendship.requester != other) {
                throw refuse(404, "没有待处理的好友申请");
            }
            if (call.body().optBoolean("accept")) friendship.status = "ACCEPTED";
            else state.friendships.remove(key);
            return obj("status", call.body().optBoolean("accept") ? "ACCEPTED" : "REJECTED");
        });
        server.on("DELETE", "/api/v1/friends/{id}", call -> {
            long other = call.id(0);
            if (!friends(call.user.id, other)) throw refuse(404, "对方不是你的好友");
            state.friendships.remove(State.friendKey(call.user.id, other));
            if (Boolean.parseBoolean(call.query.get("clear_history"))) {
                for (State.Chat chat : state.chats.values()) {
                    if (!chat.type.equals("PRIVATE") || !chat.members.containsKey(call.user.id) || !chat.members.containsKey(other)) continue;
                    List<Long> gone = new ArrayList<>();
                    for (State.Message message : state.messages.values()) if (message.chat == chat.id) gone.add(message.id);
                    for (long id : gone) {
                        state.messages.remove(id);
                        server.events.record(chat.id, "MESSAGE_DELETE", id, null, server.events.audience(chat));
                    }
                    server.events.frame(chat, "MESSAGE_DELETE");
                }
            }
            return obj("removed", true);
        });
        server.on("GET", "/api/feed", call -> {
            String scope = call.query.getOrDefault("scope", "PUBLIC");
            if (!scope.equals("PUBLIC") && !scope.equals("FRIENDS")) throw refuse(400, "scope 只能是 PUBLIC 或 FRIENDS");
            long before = call.number("before_id"), me = call.user.id;
            int limit = call.limit(20, 50);
            List<State.Post> shown = new ArrayList<>();
            for (State.Post post : state.posts.values()) {
                if (before != 0 && post.id >= before) continue;
                boolean fits = scope.equals("PUBLIC") ? post.visibility.equals("PUBLIC")
                    : (post.author == me || friends(me, post.author)) && sees(me, post);
                if (fits) shown.add(0, post);
            }
            JSONArray items = new JSONArray();
            for (State.Post post : shown.subList(0, Math.min(limit, shown.size()))) items.put(json(post, me));
            boolean more = shown.size() > limit;
            return obj("items", items, "has_more", more, "next_before_id", more ? shown.get(limit - 1).id : null);
        });
        server.on("POST", "/api/posts", call -> {
            JSONObject body = call.body();
            String content = body.optString("content").trim(), visibility = body.optString("visibility", "PUBLIC");
            if (content.isEmpty() || content.codePointCount(0, content.length()) > 20_000) throw refuse(400, "正文须为 1 至 20,000 字");
            if (!List.of("PUBLIC", "FRIENDS", "PRIVATE").contains(visibility)) throw refuse(400, "可见范围无效");
            State.Post post = new State.Post();
            post.id = state.id();
            post.author = call.user.id;
            post.content = content;
            post.visibility = visibility;
            post.allowComments = body.optBoolean("allow_comments", true);
            post.created = State.now();
            if (body.optJSONArray("media_urls") != null) post.media = body.getJSONArray("media_urls");
            state.posts.put(post.id, post);
            return json(post, call.user.id);
        });
        RelayServer.Handler like = call -> {
            State.Post post = post(call, call.id(0));
            if (call.method.equals("PUT")) post.likes.add(call.user.id);
            else post.likes.remove(call.user.id);
            return obj("post_id", post.id, "like_count", post.likes.size(), "is_liked", post.likes.contains(call.user.id));
        };
        server.on("PUT", "/api/posts/{id}/like", like);
        server.on("DELETE", "/api/posts/{id}/like", like);
        server.on("GET", "/api/posts/{id}/comments", call -> {
            State.Post post = post(call, call.id(0));
            long after = call.number("after_id");
            int limit = call.limit(30, 100);
            List<State.Comment> shown = new ArrayList<>();
            for (State.Comment comment : state.comments.values()) if (comment.post == post.id && comment.id > after) shown.add(comment);
            JSONArray items = new JSONArray();
            for (State.Comment comment : shown.subList(0, Math.min(limit, shown.size()))) items.put(json(comment));
            boolean more = shown.size() > limit;
            return obj("items", items, "has_more", more, "next_after_id", more ? shown.get(limit - 1).id : null);
        });
        server.on("POST", "/api/posts/{id}/comments", call -> {
            State.Post post = post(call, call.id(0));
            if (!post.allowComments) throw refuse(403, "作者已关闭评论");
            String content = call.body().optString("content").trim();
            if (content.isEmpty() || content.codePointCount(0, content.length()) > 2_000) throw refuse(400, "评论须为 1 至 2,000 字");
            long parent = call.body().optLong("parent_id");
            State.Comment replied = state.comments.get(parent);
            if (parent != 0 && (replied == null || replied.post != post.id)) throw refuse(404, "被回复的评论不存在");
            State.Comment comment = new State.Comment();
            comment.id = state.id();
            comment.post = post.id;
            comment.author = call.user.id;
            comment.content = content;
            comment.parent = parent;
            comment.replyTo = replied == null ? null : state.users.get(replied.author).name();
            state.comments.put(comment.id, comment);
            return json(comment);
        });
        server.on("DELETE", "/api/v1/posts/{id}/comments/{id}", call -> {
            State.Post post = post(call, call.id(0));
            State.Comment comment = state.comments.get(call.id(1));
            if (comment == null || comment.post != post.id) throw refuse(404, "评论不存在");
            if (comment.author != call.user.id && post.author != call.user.id) throw refuse(403, "只能删除自己的评论或自己动态下的评论");
            state.comments.remove(comment.id);
            return obj("deleted", true);
        });
        server.on("GET", "/api/announcements", call -> obj("items", new JSONArray(state.announcements)));
    }
}
