/*
 * Maps each chat, social, theme and mini-app action onto one HTTP method and path on a Transport
 * and returns the JSON it gives back. Paths are built by concatenation: numeric ids and cursors
 * are appended directly, while free-text, slug and session values go through Uri.encode. GET and
 * POST requests go through get and post; PATCH, PUT and DELETE calls go to the transport directly.
 * Bodies are built with RelayApi.obj from alternating keys and values.
 */
package com.branoro.relay;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RelayRepository {
    /**
     * One call shape of method, path and optional body, so any lambda of this shape can be
     * supplied; whatever it throws propagates from every method here.
     */
    @FunctionalInterface interface Transport { JSONObject request(String method, String path, JSONObject body) throws Exception; }
    private final Transport api;

    RelayRepository(Transport api) { this.api = api; }

    /**
     * Listing calls use different cursor parameters: after_id here and for users, friends,
     * comments, bots, apps and themes; cursor for message history; before_id for feed and group
     * notices. Each sends the value passed in unchanged.
     */
    public JSONObject conversations(long after) throws Exception { return get("/api/v1/conversations?limit=30&after_id=" + after); }
    /**
     * Members are requested 100 at a time with no cursor, so only that first page is reachable
     * through this method.
     */
    public JSONObject members(long conversation) throws Exception { return get("/api/chats/" + conversation + "/members?limit=100"); }
    public JSONObject history(long conversation, long before) throws Exception { return get("/api/v1/conversations/" + conversation + "/messages?limit=30&cursor=" + before); }
    /**
     * Text and file messages go to the same endpoint, told apart by msg_type, each carrying the
     * nonce as client_nonce.
     */
    public JSONObject sendText(long conversation, String text, String nonce) throws Exception {
        return post("/api/chats/" + conversation + "/messages", RelayApi.obj("msg_type", "TEXT", "content", RelayApi.obj("text", text), "client_nonce", nonce));
    }
    public JSONObject sendFile(long conversation, JSONObject upload, String nonce) throws Exception {
        return post("/api/chats/" + conversation + "/messages", RelayApi.obj("msg_type", "FILE", "content", upload, "client_nonce", nonce));
    }
    /**
     * body is sent under the key description.
     */
    public JSONObject createChat(String type, String title, String body) throws Exception {
        return post("/api/chats", RelayApi.obj("type", type, "title", title, "description", body));
    }
    /**
     * Only the new text is sent; the message is named by both conversation and message ids in the
     * path.
     */
    public JSONObject edit(long conversation, long message, String text) throws Exception {
        return api.request("PATCH", "/api/chats/" + conversation + "/messages/" + message, RelayApi.obj("text", text));
    }
    public JSONObject retract(long conversation, long message) throws Exception {
        return api.request("DELETE", "/api/chats/" + conversation + "/messages/" + message, null);
    }
    /**
     * Reactions address the message by id alone, on the v1 path.
     */
    public JSONObject react(long message, String emoji) throws Exception {
        return post("/api/v1/messages/" + message + "/reactions", RelayApi.obj("emoji", emoji));
    }
    public JSONObject presence(long conversation) throws Exception { return get("/api/chats/" + conversation + "/presence"); }
    /**
     * Sends visible as true with the message id; this method never sends visible as false.
     */
    public JSONObject read(long conversation, long message) throws Exception {
        return post("/api/chats/" + conversation + "/activity", RelayApi.obj("visible", true, "message_id", message));
    }
    public JSONObject leave(long conversation) throws Exception { return post("/api/v1/groups/" + conversation + "/leave", new JSONObject()); }
    /**
     * The query is percent-encoded so spaces or an ampersand cannot break the query string; "a b"
     * is sent as q=a%20b.
     */
    public JSONObject searchUsers(String query, long after) throws Exception {
        return get("/api/users/search?q=" + Uri.encode(query) + "&limit=30&after_id=" + after);
    }
    public JSONObject profile(long id) throws Exception { return get("/api/users/" + id); }
    public JSONObject me() throws Exception { return get("/api/me"); }
    public JSONObject updateProfile(JSONObject body) throws Exception { return api.request("PUT", "/api/users/me/profile", body); }
    public JSONObject privacy() throws Exception { return get("/api/me/privacy"); }
    public JSONObject setPrivacy(JSONObject body) throws Exception { return api.request("PATCH", "/api/me/privacy", body); }
    public JSONObject sessions() throws Exception { return get("/api/auth/sessions"); }
    /**
     * The session id is encoded as a single path segment, so a slash inside it becomes %2F instead
     * of starting a new segment.
     */
    public JSONObject revoke(String session) throws Exception { return api.request("DELETE", "/api/auth/sessions/" + Uri.encode(session), null); }
    public JSONObject friends(long after) throws Exception { return get("/api/friends?after_id=" + after + "&limit=30"); }
    public JSONObject requestFriend(long user) throws Exception { return post("/api/friends/requests", RelayApi.obj("user_id", user)); }
    public JSONObject respond(long id, boolean accept) throws Exception { return post("/api/friends/" + id + "/respond", RelayApi.obj("accept", accept)); }
    public JSONObject privateChat(long user) throws Exception { return post("/api/chats/private", RelayApi.obj("user_id", user)); }
    /**
     * scope is encoded; the feed pages by before_id, 20 items at a time.
     */
    public JSONObject feed(String scope, long before) throws Exception { return get("/api/feed?scope=" + Uri.encode(scope) + "&before_id=" + before + "&limit=20"); }
    public JSONObject publish(String text, String visibility) throws Exception {
        // Posts are always published with comments allowed and an empty media list.
        return post("/api/posts", RelayApi.obj("content", text, "visibility", visibility, "allow_comments", true, "media_urls", new JSONArray()));
    }
    /**
     * The liked flag picks the verb, PUT to like and DELETE to unlike, both with no body; install
     * and favoriteSticker follow the same pattern.
     */
    public JSONObject like(long post, boolean liked) throws Exception { return api.request(liked ? "PUT" : "DELETE", "/api/posts/" + post + "/like", null); }
    public JSONObject comments(long post, long after) throws Exception { return get("/api/posts/" + post + "/comments?after_id=" + after + "&limit=30"); }
    /**
     * parent is boxed so a caller can pass null for parent_id.
     */
    public JSONObject comment(long post, String text, Long parent) throws Exception { return post("/api/posts/" + post + "/comments", RelayApi.obj("content", text, "parent_id", parent)); }
    /**
     * Asks for at most 200 summary changes since the given version.
     */
    public JSONObject sync(long version) throws Exception { return get("/api/sync?projection=summary&limit=200&since_version=" + version); }
    public JSONObject groupPolicy(long conversation) throws Exception { return get("/api/chats/" + conversation + "/group/policy"); }
    public JSONObject setGroupPolicy(long conversation, JSONObject body) throws Exception { return api.request("PATCH", "/api/chats/" + conversation + "/group/policy", body); }

    public JSONObject topics(long conversation) throws Exception { return get("/api/v1/conversations/" + conversation + "/topics"); }
    public JSONObject createTopic(long conversation, String title, String emoji) throws Exception { return post("/api/v1/conversations/" + conversation + "/topics", RelayApi.obj("title", title, "icon_emoji", emoji)); }
    /**
     * Topic history shares the messages endpoint with history, adding topic_id.
     */
    public JSONObject topicHistory(long conversation, long topic, long before) throws Exception { return get("/api/v1/conversations/" + conversation + "/messages?topic_id=" + topic + "&cursor=" + before + "&limit=30"); }
    /**
     * POST with no body; the message id is the last path segment.
     */
    public JSONObject pin(long conversation, long message) throws Exception { return post("/api/v1/conversations/" + conversation + "/pin/" + message, null); }
    public JSONObject readers(long message) throws Exception { return get("/api/v1/messages/" + message + "/reads"); }
    public JSONObject bots(String query, long after) throws Exception { return get("/api/bots/search?q=" + Uri.encode(query) + "&after_id=" + after + "&limit=30"); }
    public JSONObject apps(String query, long after) throws Exception { return get("/api/miniapps?q=" + Uri.encode(query) + "&after_id=" + after + "&limit=30"); }
    public JSONObject install(String app, boolean enabled) throws Exception { return api.request(enabled ? "PUT" : "DELETE", "/api/miniapps/" + Uri.encode(app) + "/install", null); }
    /**
     * Sends the app id, the conversation as chat_id and the theme object.
     */
    public JSONObject launch(String app, long conversation, JSONObject theme) throws Exception {
        return post("/api/miniapp/auth", RelayApi.obj("app_id", app, "chat_id", conversation, "theme", theme));
    }
    /**
     * Sends the message id with a row and column index to the conversation's callback endpoint.
     */
    public JSONObject callback(long conversation, long message, int row, int column) throws Exception {
        return post("/api/chats/" + conversation + "/callback", RelayApi.obj("message_id", message, "row", row, "column", column));
    }
    public JSONObject stickers() throws Exception { return get("/api/v1/stickers"); }
    public JSONObject favoriteSticker(long id, boolean favorite) throws Exception { return api.request(favorite ? "PUT" : "DELETE", "/api/v1/stickers/" + id + "/favorite", null); }
    public JSONObject themes(long after) throws Exception { return get("/api/themes?after_id=" + after + "&limit=30"); }
    public JSONObject theme(String slug) throws Exception { return get("/api/themes/" + Uri.encode(slug)); }
    public JSONObject applyTheme(String slug) throws Exception { return api.request("PUT", "/api/users/me/theme", RelayApi.obj("active_theme_slug", slug)); }
    public JSONObject myThemes(long after) throws Exception { return get("/api/themes/mine?after_id=" + after + "&limit=30"); }
    public JSONObject submitTheme(JSONObject pack) throws Exception { return post("/api/themes", pack); }
    public JSONObject announcements() throws Exception { return get("/api/announcements"); }
    public JSONObject inspectQR(String ticket) throws Exception { return post("/api/v1/qr-login/inspect", RelayApi.obj("ticket", ticket)); }
    public JSONObject decideQR(String ticket, boolean approve) throws Exception { return post("/api/v1/qr-login/decide", RelayApi.obj("ticket", ticket, "approve", approve)); }
    /**
     * Package-private; returns only the ticket string, and getString throws if the response lacks
     * it.
     */
    String ticket() throws Exception { return post("/api/ws-ticket", null).getString("ticket"); }
    /**
     * clear is appended as the text true or false in clear_history.
     */
    public JSONObject removeFriend(long friend, boolean clear) throws Exception {
        return api.request("DELETE", "/api/v1/friends/" + friend + "?clear_history=" + clear, null);
    }
    public JSONObject deleteComment(long post, long comment) throws Exception {
        return api.request("DELETE", "/api/v1/posts/" + post + "/comments/" + comment, null);
    }
    public JSONObject disband(long conversation) throws Exception { return api.request("DELETE", "/api/v1/groups/" + conversation, null); }
    public JSONObject groupNotices(long conversation, long before) throws Exception {
        return get("/api/chats/" + conversation + "/group/announcements?limit=30&before_id=" + before);
    }
    public JSONObject publishNotice(long conversation, String title, String body) throws Exception {
        return post("/api/chats/" + conversation + "/group/announcements", RelayApi.obj("title", title, "body_markdown", body));
    }
    public JSONObject seeNotice(long conversation, long notice) throws Exception {
        return api.request("PUT", "/api/chats/" + conversation + "/group/announcements/" + notice + "/seen", null);
    }
    /**
     * Same body as sendText plus topic_id, so topic messages share the message endpoint.
     */
    public JSONObject sendTopic(long conversation, long topic, String text, String nonce) throws Exception {
        return post("/api/chats/" + conversation + "/messages", RelayApi.obj("msg_type", "TEXT", "content", RelayApi.obj("text", text), "client_nonce", nonce, "topic_id", topic));
    }

    private JSONObject get(String path) throws Exception { return api.request("GET", path, null); }
    /**
     * post may be given a null body, as pin and ticket do.
     */
    private JSONObject post(String path, JSONObject body) throws Exception { return api.request("POST", path, body); }
}
