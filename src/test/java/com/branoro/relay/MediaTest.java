/*
 * Tests attachments and inline media from the phone. It covers sending a file and saving it back
 * unchanged, retrying a failed send without a second upload, loading an image and a video with the
 * user's token, and refusing an empty file before any ticket. Counts of server log lines show how
 * many tickets and uploads each flow made.
 */
package com.branoro.relay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.ListView;

import com.branoro.relay.stubs.Phone;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaTest extends RelayTest {
    /**
     * Path of an image asset seeded on the server, which the room fetches when it opens.
     */
    private static final String IMAGE = "/media/assets/0b7c2f3e-5a41-4c8e-9d2a-6f1e3b4c5d01";
    @Rule public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Fills a temporary file with bytes from a Random seeded with the size, so a given size always
     * yields the same content. The TemporaryFolder rule deletes the file after the test.
     */
    private File file(String name, int size) throws Exception {
        File file = folder.newFile(name);
        byte[] bytes = new byte[size];
        new java.util.Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * Counts matching lines added since the log was last cleared.
     */
    private long count(String prefix) {
        return stands.log.stream().filter(line -> line.startsWith(prefix)).count();
    }

    @Test
    public void sentFileShowsAsARowAndSavesBackTheSameBytes() throws Exception {
        // A 70,000-byte file goes up in one upload PUT, and saving it back must reproduce it byte
        // for byte.
        File report = file("report.bin", 70_000);
        Phone phone = signIn("alice");
        phone.tap("Relay 团队");
        phone.tap("发送文件");
        assertTrue(phone.pick(report));
        assertTrue(timeline(phone).toString(), timeline(phone).contains("我\nreport.bin · 点击保存"));
        assertEquals(1, count("server: PUT /media/upload/"));
        phone.tap("report.bin · 点击保存");
        File copy = new File(folder.getRoot(), "copy.bin");
        assertTrue(phone.save(copy));
        assertTrue(phone.screen().contains("status: 附件已保存"));
        assertArrayEquals(Files.readAllBytes(report.toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void failedSendAfterUploadIsRetriedWithoutASecondUpload() throws Exception {
        // With mute-all on, bob's send fails only after the upload. The retry button then sends
        // the message with the media already uploaded, so there is exactly one ticket and one
        // upload.
        as("alice", "PATCH", "/api/chats/2/group/policy", "{\"mute_all\":true}");
        Phone phone = signIn("bob");
        phone.tap("Relay 团队");
        phone.tap("发送文件");
        phone.pick(file("notes.txt", 300));
        assertTrue(phone.screen(), phone.notices().contains("群组已开启全员禁言"));
        as("alice", "PATCH", "/api/chats/2/group/policy", "{\"mute_all\":false}");
        phone.tap("重试附件消息");
        assertTrue(timeline(phone).contains("我\nnotes.txt · 点击保存"));
        assertEquals(1, count("server: POST /media/tickets 200"));
        assertEquals(1, count("server: PUT /media/upload/"));
    }

    @Test
    public void imageLoadsInlineWithTheBearerToken() {
        Phone phone = signIn("alice");
        served();
        phone.tap("Relay 团队");
        assertTrue(stands.log.toString(), stands.log.contains("server: GET " + IMAGE + " 200"));
        // The first ImageView inside the room's ListView is the inline image. Its 640-pixel
        // intrinsic width shows the bytes from the GET logged above were decoded.
        ImageView image = find(find(phone.activity().getWindow().getDecorView(), ListView.class), ImageView.class);
        assertEquals("查看图片", image.getContentDescription());
        assertEquals(640, image.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void videoOpensTheViewerWhosePlayerSendsTheBearerToken() {
        Phone phone = signIn("alice");
        phone.tap("Relay 团队");
        phone.tap("播放视频");
        // Playing a video opens a dialog with a close button, and the player's request for the
        // second asset is logged with status 200.
        assertTrue(phone.screen(), phone.screen().contains("-- dialog --\nbutton 关闭"));
        assertTrue(stands.log.toString(), stands.log.contains("server: GET /media/assets/0b7c2f3e-5a41-4c8e-9d2a-6f1e3b4c5d02 200"));
    }

    @Test
    public void emptyFileIsRefusedBeforeAnyTicket() throws Exception {
        Phone phone = signIn("alice");
        phone.tap("Relay 团队");
        phone.tap("发送文件");
        // An empty file breaks the rule of 1 byte to 600 MB. It is refused on the phone, and no
        // ticket request appears in the log.
        phone.pick(folder.newFile("empty.txt"));
        assertTrue(phone.notices().contains("文件须为 1 字节至 600 MB"));
        assertFalse(stands.log.toString(), stands.log.toString().contains("/media/tickets"));
    }
}
