/*
 * Keeps one WebSocket to the server's event endpoint open while started and forwards each frame's
 * type and chat_id to the listener on the main thread. A ticket is fetched on the io executor, the
 * socket is opened on the main thread, and closes or failures reconnect after a delay. An epoch
 * counter tags every connection attempt, so callbacks from an abandoned socket or from before stop
 * are dropped.
 */
package com.branoro.relay;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class RelayEvents {
    public interface Listener {
        void onChange(String type, long chatId);
    }

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
        .pingInterval(25, TimeUnit.SECONDS)
        .followRedirects(false)
        .build();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final RelayRepository repo;
    private final Executor io;
    private final Listener listener;
    private WebSocket socket;
    /**
     * Bumped by start, stop and every retry; a callback whose captured gen differs belongs to an
     * abandoned attempt and does nothing.
     */
    private int epoch;
    private int delay;
    private boolean running;

    RelayEvents(RelayRepository repo, Executor io, Listener listener) {
        this.repo = repo;
        this.io = io;
        this.listener = listener;
    }

    public void start() {
        if (running) return;
        running = true;
        delay = 1000;
        connect(++epoch);
    }

    public void stop() {
        running = false;
        epoch++;
        // Clearing the main handler drops pending reconnects and queued frame deliveries, and the
        // epoch bump stops callbacks that are already running.
        main.removeCallbacksAndMessages(null);
        if (socket != null) {
            socket.cancel();
            socket = null;
        }
    }

    // Schedules a reconnect with exponential backoff, unless this generation is stale.
    private void retry(int gen) {
        // onClosed and onFailure can both arrive for one socket; the first bumps the epoch, so the
        // second sees a stale gen and schedules nothing. Starting at 1000 ms, retries wait 1000,
        // 2000, 4000 and so on, capped at 30000; each received frame resets the delay to 1000.
        if (!running || epoch != gen) return;
        socket = null;
        int newGen = ++epoch;
        main.postDelayed(() -> connect(newGen), delay);
        delay = Math.min(delay * 2, 30000);
    }

    private void connect(int gen) {
        if (!running || epoch != gen) return;
        io.execute(() -> {
            try {
                // Runs on io because the ticket comes from a blocking request; its result is used
                // on the main thread only if this attempt is still current.
                String ticket = repo.ticket();
                main.post(() -> {
                    if (!running || epoch != gen) return;
                    HttpUrl url = HttpUrl.get(RelayApi.ORIGIN + "/ws").newBuilder()
                        .addQueryParameter("projection", "summary")
                        .addQueryParameter("ticket", ticket)
                        .build();
                    Request request = new Request.Builder()
                        .url(url)
                        .header("Sec-WebSocket-Protocol", "im.v1")
                        .build();
                    socket = CLIENT.newWebSocket(request, new WebSocketListener() {
                        @Override
                        public void onMessage(WebSocket web, String text) {
                            try {
                                JSONObject frame = new JSONObject(text);
                                String type = frame.getString("type");
                                // optLong yields 0 when a frame has no chat_id.
                                long chatId = frame.optLong("chat_id");
                                main.post(() -> {
                                    if (gen == epoch) {
                                        delay = 1000;
                                        listener.onChange(type, chatId);
                                    }
                                });
                            } catch (JSONException ignored) {
                            }
                        }

                        @Override
                        public void onClosing(WebSocket web, int code, String reason) {
                            // Replies with the server's close code so the closing handshake
                            // completes and onClosed follows.
                            web.close(code, null);
                        }

                        @Override
                        public void onClosed(WebSocket web, int code, String reason) {
                            main.post(() -> retry(gen));
                        }

                        @Override
                        public void onFailure(WebSocket web, Throwable error, Response response) {
                            main.post(() -> retry(gen));
                        }
                    });
                });
            } catch (Exception ignored) {
                // A failed ticket fetch goes through the same backoff as a dropped socket.
                main.post(() -> retry(gen));
            }
        });
    }
}
