/*
 * Classifies message attachments, then shows them inline or in a full-screen dialog holding an
 * image or an ExoPlayer. Glide and ExoPlayer both fetch through one OkHttp client, whose
 * interceptor rejects plain HTTP and adds a bearer token for private asset URLs. The fields hold
 * at most one dialog and player: show closes the previous ones, and dismissing the current dialog
 * releases its player.
 */
package com.branoro.relay;

import android.app.Dialog;
import android.graphics.Color;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.IOException;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

final class RelayMedia {
    private final MainActivity activity;
    private final RelayApi api;
    private final OkHttpClient client;
    private ExoPlayer player;
    private Dialog dialog;
    RelayMedia(MainActivity activity, RelayApi api) {
        this.activity = activity; this.api = api;
        // Redirects are not followed, so each request reaches only the URL the interceptor
        // checked.
        client = new OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    if (!request.url().isHttps()) throw new IOException("媒体仅支持 HTTPS");
                    // Public HTTPS URLs pass through with no Authorization header.
                    if (!privateAsset(request.url())) return chain.proceed(request);
                    try {
                        // The first token is requested with null; on a 401 that response is closed
                        // and the rejected token is passed back for a new one, retried exactly
                        // once.
                        String token = api.mediaToken(null);
                        Response response = chain.proceed(request.newBuilder()
                                .header("Authorization", "Bearer " + token).build());
                        if (response.code() != 401) return response;
                        response.close();
                        String refreshed = api.mediaToken(token);
                        return chain.proceed(request.newBuilder()
                                .header("Authorization", "Bearer " + refreshed).build());
                    } catch (IOException error) {
                        throw error;
                    } catch (Exception error) {
                        throw new IOException("附件授权失败", error);
                    }
                }).build();
    }
    /**
     * True only for HTTPS on port 443 at one of two fixed hosts, with no user info and a path of
     * /media/assets/ plus exactly 36 lowercase hex digits or dashes; a query string does not
     * affect the match.
     */
    static boolean privateAsset(HttpUrl u) {
        return u.isHttps() && u.port() == 443 && (u.host().equals("relay.example") || u.host().equals("chat.example"))
                && u.username().isEmpty() && u.password().isEmpty() && u.encodedPath().matches("/media/assets/[a-f0-9-]{36}");
    }
    /**
     * Video is tested first, so content typed IMAGE but named .mp4 is video. The name is
     * file_name, else url, cut at the first ? or #: "Clip.MP4?t=3" becomes "clip.mp4".
     */
    static String kind(String type, JSONObject content) {
        String mime = content.optString("mime_type", "").toLowerCase(Locale.ROOT);
        String name = content.optString("file_name", content.optString("url")).split("[?#]", 2)[0]
                .toLowerCase(Locale.ROOT);
        if (content.has("video") || mime.startsWith("video/") || mime.contains("mpegurl")
                || name.matches(".*\\.(mp4|m4v|webm|mkv|m3u8|mov)")) return "video";
        if (type.equals("IMAGE") || mime.startsWith("image/") || name.matches(".*\\.(jpg|jpeg|png|webp|gif|heic|heif|avif)"))
            return "image";
        if (mime.startsWith("audio/") || content.optBoolean("voice_note")) return "audio";
        return "file";
    }
    static String playbackUrl(JSONObject content) {
        JSONObject video = content.optJSONObject("video");
        JSONArray sources = video == null ? null : video.optJSONArray("sources");
        if (sources != null) for (int i = 0; i < sources.length(); i++) {
            JSONObject item = sources.optJSONObject(i);
            if (item != null && item.optString("url").startsWith("https://")) return item.optString("url");
        }
        return content.optString("url");
    }
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    /**
     * Unparseable or non-HTTPS URLs leave the view untouched. Both caches are skipped, so each
     * display fetches again through the authorizing client, scaled to fit max by max pixels.
     */
    private void image(ImageView view, String raw, int max) {
        HttpUrl url = HttpUrl.parse(raw);
        if (url == null || !url.isHttps()) return;
        RelayImage model = new RelayImage(raw, client, api.user());
        Glide.with(activity).load(model).override(max, max).fitCenter()
                .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                .error(android.R.drawable.ic_dialog_alert).into(view);
    }
    /**
     * Images get a full-width preview 154dp high; other kinds get a button labelled for audio or
     * video. Either opens show on tap.
     */
    void inline(LinearLayout parent, String url, String kind) {
        if (kind.equals("image")) {
            ImageView image = new ImageView(activity); image.setContentDescription("查看图片");
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            parent.addView(image, -1, dp(154)); image(image, url, 640);
            image.setOnClickListener(ignored -> show(url, kind));
        } else {
            Button play = new Button(activity); play.setText(kind.equals("audio") ? "播放语音" : "播放视频");
            parent.addView(play); play.setOnClickListener(ignored -> show(url, kind));
        }
    }
    void show(String url, String kind) {
        // Closing first keeps one dialog and player even if show runs again before the previous
        // dialog is dismissed.
        close();
        if (HttpUrl.parse(url) == null || !HttpUrl.parse(url).isHttps()) return;
        Dialog current = new Dialog(activity, android.R.style.Theme_Material_NoActionBar); dialog = current;
        LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);
        Button close = new Button(activity); close.setText("关闭"); root.addView(close);
        close.setOnClickListener(ignored -> current.dismiss());
        if (kind.equals("image")) {
            ImageView image = new ImageView(activity); image.setContentDescription("图片预览");
            root.addView(image, -1, -1); image(image, url, 2048);
        } else {
            TextView status = new TextView(activity); status.setTextColor(Color.WHITE); root.addView(status);
            PlayerView view = new PlayerView(activity); root.addView(view, -1, -1);
            player = new ExoPlayer.Builder(activity).setMediaSourceFactory(new DefaultMediaSourceFactory(
                    new OkHttpDataSource.Factory(client))).build();
            view.setPlayer(player); player.addListener(new Player.Listener() {
                @Override public void onPlayerError(PlaybackException error) { status.setText("播放失败，请检查网络或文件格式。"); }
            });
            player.setMediaItem(MediaItem.fromUri(url)); player.prepare(); player.play();
        }
        current.setContentView(root);
        // The identity check stops an old dialog's late dismiss from releasing a player that now
        // belongs to a newer dialog, because close clears the field before dismissing.
        current.setOnDismissListener(ignored -> { if (dialog == current) { dialog = null; release(); } });
        current.show();
    }
    void pause() { if (player != null) player.pause(); }
    /**
     * Clearing the field first makes the dismiss listener skip its release, so the player is
     * released once, here.
     */
    void close() { Dialog old = dialog; dialog = null; if (old != null) old.dismiss(); release(); }
    private void release() { if (player != null) { player.release(); player = null; } }
}
