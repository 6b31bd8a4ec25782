/*
 * Tests rules that need neither a server nor a screen. These are NativePalette's colour parsing
 * and corner radii, RelayMedia's choice of which addresses get the token, its media kind and
 * playback address, RelayFiles' refusal of foreign addresses, and LocalHistory's storing, paging
 * and sync reconciliation. The helpers `room`, `message` and `event` build the JSON shapes that
 * saveRooms, save and reconcile read. Each LocalHistory gets its own database name so the two
 * store tests share no rows.
 */
package com.branoro.relay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the jobs that need no server: colours, media addresses and kinds, local history. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Lower-case form of the asset id; `privateAsset` refuses the same id in upper case.
     */
    private static final String UUID = "0b7c2f3e-5a41-4c8e-9d2a-6f1e3b4c5d01";
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void themeColoursAcceptHexFormsOnlyAndRadiiAreClamped() throws Exception {
        // Three hex digits double each digit and get alpha FF, so "#f0a" becomes 0xFFFF00AA. With
        // four digits the last one is alpha: "#abcd" gives alpha DD over AABBCC. With eight digits
        // the last pair is alpha: "#11223344" gives 0x44112233. Names and five-digit forms return
        // the fallback argument.
        assertEquals(0xFFFF00AA, NativePalette.parseColor("#f0a", 1));
        assertEquals(0xDDAABBCC, NativePalette.parseColor("#abcd", 1));
        assertEquals(0x44112233, NativePalette.parseColor("#11223344", 1));
        assertEquals(7, NativePalette.parseColor("red", 7));
        assertEquals(7, NativePalette.parseColor("#12345", 7));
        NativePalette palette = new NativePalette(context);
        // With a 99px card radius the surface corner comes out at 64dp times the display density,
        // so the radius is clamped. An unparsable "wide" radius yields 16dp.
        palette.save("t", new JSONObject().put("theme_tokens", new JSONObject().put("--radius", "8px").put("--card-radius", "99px")));
        float density = context.getResources().getDisplayMetrics().density;
        assertEquals(64 * density, palette.surface(0).getCornerRadius(), 0.01);
        palette.save("t", new JSONObject().put("theme_tokens", new JSONObject().put("--radius", "wide")));
        assertEquals(16 * density, palette.surface(0).getCornerRadius(), 0.01);
    }

    @Test
    public void onlyRelayMediaAddressesGetTheToken() {
        // The token goes only to https addresses on the default port, with no user info, on an
        // accepted host, and with a lower-case asset id.
        assertTrue(RelayMedia.privateAsset(HttpUrl.get("https://chat.example/media/assets/" + UUID)));
        assertTrue(RelayMedia.privateAsset(HttpUrl.get("https://relay.example/media/assets/" + UUID)));
        assertFalse(RelayMedia.privateAsset(HttpUrl.get("http://chat.example/media/assets/" + UUID)));
        assertFalse(RelayMedia.privateAsset(HttpUrl.get("https://chat.example:8443/media/assets/" + UUID)));
        assertFalse(RelayMedia.privateAsset(HttpUrl.get("https://user@chat.example/media/assets/" + UUID)));
        assertFalse(RelayMedia.privateAsset(HttpUrl.get("https://cdn.example/media/assets/" + UUID)));
        assertFalse(RelayMedia.privateAsset(HttpUrl.get("https://chat.example/media/assets/" + UUID.toUpperCase())));
    }

    @Test
    public void mediaKindsPreferVideoThenImageThenAudio() throws Exception {
        // A file name ending in .MP4 makes the kind video even when the type is IMAGE, and case
        // and a query string do not matter. Otherwise an image MIME type gives image, voice_note
        // gives audio, and anything else stays file.
        assertEquals("video", RelayMedia.kind("IMAGE", new JSONObject().put("file_name", "clip.MP4?x=1")));
        assertEquals("image", RelayMedia.kind("FILE", new JSONObject().put("mime_type", "image/png")));
        assertEquals("image", RelayMedia.kind("IMAGE", new JSONObject()));
        assertEquals("audio", RelayMedia.kind("FILE", new JSONObject().put("voice_note", true)));
        assertEquals("file", RelayMedia.kind("FILE", new JSONObject().put("file_name", "notes.pdf")));
        // `playbackUrl` picks the https source over the http one, and with no video object it
        // falls back to the message's url.
        JSONObject video = new JSONObject().put("url", "https://chat.example/poster").put("video", new JSONObject()
            .put("sources", new JSONArray().put(new JSONObject().put("url", "http://plain")).put(new JSONObject().put("url", "https://hls"))));
        assertEquals("https://hls", RelayMedia.playbackUrl(video));
        assertEquals("https://chat.example/poster", RelayMedia.playbackUrl(new JSONObject().put("url", "https://chat.example/poster")));
    }

    @Test
    public void downloadsRefuseAddressesOutsideTheMediaStore() {
        RelayFiles files = ((RelayApp) context).files();
        // The addresses have a foreign host, the upload path, a fragment, and a name that is not
        // an asset id. Each must throw an IOException carrying the invalid-media-address message.
        for (String address : new String[] {"https://evil.example/media/assets/" + UUID, "/media/upload/" + UUID,
            "/media/assets/" + UUID + "#x", "/media/assets/report.pdf"}) {
            try {
                files.download(address, Uri.parse("content://nowhere/file"));
                fail(address);
            } catch (Exception error) {
                assertTrue(error instanceof IOException);
                assertEquals(address, "无效的媒体地址", error.getMessage());
            }
        }
    }

    /**
     * A list entry as saveRooms reads it: a chat with its id and GROUP type.
     */
    private static JSONObject room(long id) throws Exception {
        return new JSONObject().put("chat", new JSONObject().put("id", id).put("type", "GROUP"));
    }

    /**
     * A message as save and reconcile read it, with a sync_version and a JSON null deleted_at.
     */
    private static JSONObject message(long chat, long id, long version) throws Exception {
        return new JSONObject().put("id", id).put("chat_id", chat).put("sync_version", version).put("deleted_at", JSONObject.NULL)
            .put("content", new JSONObject().put("text", "m" + id));
    }

    /**
     * `pairs` alternates key and value. An odd count throws ArrayIndexOutOfBoundsException on the
     * last key.
     */
    private static JSONObject event(String type, long chat, Object... pairs) throws Exception {
        JSONObject event = new JSONObject().put("type", type).put("chat_id", chat);
        for (int i = 0; i < pairs.length; i += 2) event.put((String) pairs[i], pairs[i + 1]);
        return event;
    }

    @Test
    public void localHistoryKeepsNewerCopiesAndDropsWhatSyncRemoves() throws Exception {
        LocalHistory history = new LocalHistory(context, "rules.db");
        history.saveRooms(1, 0, new JSONArray().put(room(5)).put(room(6)).put(room(7)));
        history.save(1, 5, new JSONObject().put("items", new JSONArray().put(message(5, 50, 3)).put(message(5, 51, 1))));
        // Version 2 of message 50 arrives after version 3 was stored and does not replace it, so
        // the newer copy is kept.
        history.save(1, 5, new JSONObject().put("items", new JSONArray().put(message(5, 50, 2))));
        assertTrue(history.page(1, 5, 0).toString().contains("\"sync_version\":3"));
        history.save(1, 6, new JSONObject().put("items", new JSONArray().put(message(6, 60, 1))));
        history.save(1, 7, new JSONObject().put("items", new JSONArray().put(message(7, 70, 1))));
        // After reconcile, room 5 keeps only message 50, because 51 was deleted. Disbanding
        // empties room 6 and drops it from the rooms. Removing user 2 from room 7 leaves user 1's
        // copy intact, and next_version 9 is stored.
        history.reconcile(1, new JSONObject().put("next_version", 9).put("events", new JSONArray()
            .put(event("MESSAGE_EDIT", 5, "message_id", 50, "version", 3))
            .put(event("MESSAGE_DELETE", 5, "message_id", 51, "version", 4))
            .put(event("GROUP_DISBANDED", 6))
            .put(event("CHAT_MEMBERSHIP", 7, "data", new JSONObject().put("removed", true).put("membership", new JSONObject().put("user_id", 2))))));
        assertEquals(1, history.page(1, 5, 0).getJSONArray("items").length());
        assertEquals(0, history.page(1, 6, 0).getJSONArray("items").length());
        assertEquals(1, history.page(1, 7, 0).getJSONArray("items").length());
        assertEquals("[5, 7]", ids(history.rooms(1, 0)));
        assertEquals(9, history.version(1));
        try {
            // This batch removes user 1 from room 7 but also holds an event with no type, which
            // throws a JSONException. The version stays 9 and room 7 stays listed, so a failing
            // batch changes nothing.
            history.reconcile(1, new JSONObject().put("next_version", 12).put("events", new JSONArray()
                .put(event("CHAT_MEMBERSHIP", 7, "data", new JSONObject().put("removed", true).put("membership", new JSONObject().put("user_id", 1))))
                .put(new JSONObject().put("chat_id", 5))));
            fail();
        } catch (org.json.JSONException expected) {
            assertEquals(9, history.version(1));
            assertEquals("[5, 7]", ids(history.rooms(1, 0)));
        }
    }

    @Test
    public void savedRoomsReplaceTheirSpanAndPagesCarryACursor() throws Exception {
        LocalHistory history = new LocalHistory(context, "rooms.db");
        JSONArray full = new JSONArray();
        // Thirty rooms with ids 10 to 300 are saved for the span starting at cursor 0.
        for (long id = 1; id <= 30; id++) full.put(room(id * 10));
        history.saveRooms(1, 0, full);
        history.saveRooms(1, 300, new JSONArray().put(room(310)).put(room(320)));
        history.save(1, 320, new JSONObject().put("items", new JSONArray().put(message(320, 1, 1))));
        // Saving the span after 300 again with only room 310 drops room 320 and its saved
        // messages, so a span is replaced whole.
        history.saveRooms(1, 300, new JSONArray().put(room(310)));
        assertEquals("[310]", ids(history.rooms(1, 300)));
        assertEquals(0, history.page(1, 320, 0).getJSONArray("items").length());
        JSONArray many = new JSONArray();
        // With 31 messages stored, the first page holds 30 and next_cursor 2. Reading from cursor
        // 2 yields next_cursor 0, meaning no further page, and local pages are flagged offline.
        for (long id = 1; id <= 31; id++) many.put(message(10, id, 1));
        history.save(1, 10, new JSONObject().put("items", many));
        JSONObject page = history.page(1, 10, 0);
        assertEquals(30, page.getJSONArray("items").length());
        assertEquals(2, page.getLong("next_cursor"));
        assertEquals(0, history.page(1, 10, 2).getLong("next_cursor"));
        assertTrue(page.getBoolean("offline"));
    }

    /**
     * Renders the chat ids in list order, for example "[5, 7]", so they can be compared as a
     * single string.
     */
    private static String ids(JSONArray rooms) throws Exception {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < rooms.length(); i++) out.append(i == 0 ? "" : ", ").append(rooms.getJSONObject(i).getJSONObject("chat").getLong("id"));
        return out.append(']').toString();
    }
}
