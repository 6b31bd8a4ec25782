/*
 * The Relay server stand-in's live side: the event sockets at /ws, which get READY and then a
 * {type, chat_id} frame whenever something in one of their user's rooms changes, and the sync log
 * that /api/sync pages through.
 */
package com.branoro.relay.stubs;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;

final class Events {
    private final State state;
    private final List<Socket> sockets = new ArrayList<>();

    private static final class Socket {
        final State.User user;
        final WebSocket socket;

        Socket(State.User user, WebSocket socket) {
            this.user = user;
            this.socket = socket;
        }
    }

    Events(State state) {
        this.state = state;
    }

    MockResponse upgrade(State.User user) {
        return new MockResponse().setHeader("Sec-WebSocket-Protocol", "im.v1").withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                synchronized (state) {
                    sockets.add(new Socket(user, socket));
                    socket.send("{\"type\":\"READY\"}");
                }
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                socket.close(code, null);
            }

            @Override
            public void onClosed(WebSocket socket, int code, String reason) {
                gone(socket);
            }

            @Override
            public void onFailure(WebSocket socket, Throwable error, Response response) {
                gone(socket);
            }

            private void gone(WebSocket socket) {
                synchronized (state) {
                    if (sockets.removeIf(open -> open.socket == socket)) user.lastSeen = Instant.now();
                }
            }
        });
    }

    boolean online(State.User user) {
        return sockets.stream().anyMatch(open -> open.user == user);
    }

    /** Sends {type, chat_id} to every open socket of these users. */
    void frame(Collection<Long> users, long chat, String type) {
        String text = RelayServer.obj("type", type, "chat_id", chat).toString();
        for (Socket open : sockets) if (users.contains(open.user.id)) open.socket.send(text);
    }

    void frame(State.Chat chat, String type) {
        frame(chat.members.keySet(), chat.id, type);
    }

    /** Adds a sync record that the audience reads through /api/sync, and returns its version. */
    long record(long chat, String type, long message, JSONObject data, Collection<Long> audience) {
        State.SyncEvent event = new State.SyncEvent();
        event.version = ++state.version;
        event.chat = chat;
        event.type = type;
        event.message = message;
        event.data = data;
        event.audience = new HashSet<>(audience);
        state.syncLog.add(event);
        return event.version;
    }

    Set<Long> audience(State.Chat chat) {
        return new HashSet<>(chat.members.keySet());
    }

    void closeAll() {
        synchronized (state) {
            for (Socket open : sockets) open.socket.close(1001, "server going away");
            sockets.clear();
        }
    }
}
