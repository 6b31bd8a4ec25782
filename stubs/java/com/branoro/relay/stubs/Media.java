/*
 * The Relay server stand-in's media store: upload tickets for a room, the PUT that takes exactly the
 * declared bytes, and assets served only to a valid bearer token of a member of their room (assets
 * of posts, with no room, to any valid token).
 */
package com.branoro.relay.stubs;

import static com.branoro.relay.stubs.RelayServer.obj;
import static com.branoro.relay.stubs.RelayServer.refuse;

import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.json.JSONObject;

final class Media {
    private Media() {}

    static final long MAX_SIZE = 600_000_000L;

    /** Checks a FILE message's content against the asset it names, which must belong to the room. */
    static void attached(State state, State.Chat chat, JSONObject content) throws RelayServer.Refusal {
        String url = content.optString("url");
        String prefix = RelayServer.ORIGIN + "/media/assets/";
        State.Asset asset = url.startsWith(prefix) ? state.assets.get(url.substring(prefix.length())) : null;
        if (asset == null || asset.bytes == null || asset.chat != chat.id) throw refuse(400, "附件不存在或未上传完成");
    }

    static void register(RelayServer server) {
        State state = server.state;
        server.on("POST", "/media/tickets", call -> {
            JSONObject body = call.body();
            State.Chat chat = Chats.room(state, call, body.optLong("chat_id"));
            if ((chat.members.get(call.user.id).permissions & 1) == 0) throw refuse(403, "你没有发言权限");
            long size = body.optLong("size");
            if (size <= 0 || size > MAX_SIZE) throw refuse(400, "文件须为 1 字节至 600 MB");
            State.Asset asset = new State.Asset();
            asset.chat = chat.id;
            asset.size = size;
            asset.name = body.optString("filename", "attachment");
            asset.type = body.optString("content_type", "application/octet-stream");
            String uuid = UUID.randomUUID().toString();
            state.assets.put(uuid, asset);
            return obj("asset_url", "/media/assets/" + uuid, "upload_url", "/media/upload/" + uuid,
                "headers", obj("Content-Type", asset.type), "expires_in", 3600);
        });
        server.open("PUT", "/media/upload/{uuid}", call -> {
            State.Asset asset = state.assets.get(call.part(0));
            if (asset == null) throw refuse(404, "上传地址无效");
            if (asset.bytes != null) throw refuse(409, "文件已上传");
            Buffer body = call.request.getBody().clone();
            if (body.size() != asset.size) throw refuse(400, "文件大小与申请不符");
            asset.bytes = body.readByteArray();
            return null;
        });
        server.open("GET", "/media/assets/{uuid}", call -> {
            try {
                Auth.authenticate(server, call);
            } catch (RelayServer.Refusal refusal) {
                throw refuse(401, "需要登录后查看附件");
            }
            State.Asset asset = state.assets.get(call.part(0));
            if (asset == null || asset.bytes == null) throw refuse(404, "附件不存在");
            State.Chat chat = state.chats.get(asset.chat);
            if (asset.chat != 0 && (chat == null || !chat.members.containsKey(call.user.id))) throw refuse(401, "无权查看此附件");
            return new MockResponse().setHeader("Content-Type", asset.type).setBody(new Buffer().write(asset.bytes));
        });
    }
}
