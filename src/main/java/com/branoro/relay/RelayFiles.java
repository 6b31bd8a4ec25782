/*
 * Uploads local content to the server's media store and downloads media into content URIs. An
 * upload reads the name and size through the ContentResolver and asks RelayApi for an upload
 * ticket. It then checks both returned URLs with url and streams exactly the declared byte count
 * with a PUT. A download reads through RelayApi.mediaStream, which handles authorization, and
 * deletes the destination if anything fails.
 */
package com.branoro.relay;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import org.json.JSONObject;

public final class RelayFiles {
    private final RelayApi api;
    private final ContentResolver resolver;

    RelayFiles(RelayApi api, ContentResolver resolver) {
        this.api = api;
        this.resolver = resolver;
    }

    // Resolves a media address against the origin and only accepts same-host paths ending in a UUID.
    private static URL url(String value, String prefix) throws Exception {
        URI base = URI.create(RelayApi.ORIGIN);
        URI address = base.resolve(value);
        // Relative values resolve against the origin, then must keep its scheme and host:port,
        // carry no fragment, and have a path of the prefix plus 36 hex digits or hyphens, e.g.
        // "/media/assets/" followed by a UUID.
        if (!address.getScheme().equals(base.getScheme()) ||
            !base.getRawAuthority().equals(address.getRawAuthority()) ||
            address.getFragment() != null ||
            !address.getRawPath().matches(prefix + "[0-9a-f-]{36}")) {
            throw new IOException("无效的媒体地址");
        }
        return address.toURL();
    }

    /**
     * Throws as soon as the running total passes expected, e.g. a declared size of 100 stops at
     * the chunk that brings the total to 101.
     */
    private static void copy(InputStream input, OutputStream output, long expected) throws IOException {
        byte[] buffer = new byte[65536];
        int count;
        long written = 0;
        while ((count = input.read(buffer)) != -1) {
            written += count;
            if (written > expected) throw new IOException("文件超出大小上限");
            output.write(buffer, 0, count);
        }
    }

    public JSONObject upload(long chatId, Uri uri) throws Exception {
        String filename;
        long size;
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME,
            OpenableColumns.SIZE}, null, null, null)) {
            // Without a size the fixed-length upload cannot be set up, so a missing or null SIZE
            // column rejects the file.
            if (cursor == null || !cursor.moveToFirst() || cursor.isNull(1)) {
                throw new IOException("无法读取文件大小");
            }
            filename = cursor.getString(0);
            size = cursor.getLong(1);
        }
        // Accepted sizes are 1 to 600,000,000 bytes.
        if (size <= 0 || size > 600_000_000L) throw new IOException("文件须为 1 字节至 600 MB");
        String contentType = resolver.getType(uri);
        if (contentType == null) contentType = "application/octet-stream";
        JSONObject ticket = api.request("POST", "/media/tickets", RelayApi.obj(
            "chat_id", chatId, "filename", filename, "size", size,
            "content_type", contentType, "mode", "original"));
        // Both ticket URLs are validated before any bytes are sent.
        URL asset = url(ticket.getString("asset_url"), "/media/assets/");
        HttpURLConnection connection = (HttpURLConnection) url(ticket.getString("upload_url"),
            "/media/upload/").openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            // One-hour read timeout for large uploads.
            connection.setReadTimeout(3_600_000);
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            // Commits the request to exactly size bytes, streamed without buffering; copy rejects
            // any source that delivers more.
            connection.setFixedLengthStreamingMode(size);
            // The header value comes from the ticket, not from the locally detected type sent in
            // the ticket request.
            connection.setRequestProperty("Content-Type", ticket.getJSONObject("headers")
                .getString("Content-Type"));
            try (InputStream input = resolver.openInputStream(uri);
                OutputStream output = connection.getOutputStream()) {
                if (input == null) throw new IOException("无法打开文件");
                copy(input, output, size);
            }
            // Only 204 counts as success.
            if (connection.getResponseCode() != 204) {
                throw new IOException("上传失败（" + connection.getResponseCode() + "）");
            }
            return RelayApi.obj("url", asset.toString(), "file_name", filename,
                "mime_type", contentType, "size", size);
        } finally {
            connection.disconnect();
        }
    }

    public void download(String value, Uri destination) throws Exception {
        URL address = url(value, "/media/assets/");
        try (InputStream input = api.mediaStream(address);
            OutputStream output = resolver.openOutputStream(destination, "wt")) {
            if (output == null) throw new IOException("无法写入目标文件");
            // Downloads have no size cap.
            copy(input, output, Long.MAX_VALUE);
        } catch (Exception error) {
            // Remove the partially written destination.
            try {
                resolver.delete(destination, null, null);
            } catch (RuntimeException ignored) {
            }
            throw error;
        }
    }
}
