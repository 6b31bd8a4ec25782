/*
 * Covers the conversation list and chat rooms as seen on the phone. It checks paging of the list
 * and of room history, sending that survives a lost reply, actions on messages, live events and
 * sync, group management, the offline fallback, reconnecting events, and restoring a room after
 * the activity is recreated. Checks combine the rendered screen text, timeline rows read from the
 * room's ListView, the server's view fetched through `as` as another user, and the server log in
 * `stands.log`.
 */
package com.branoro.relay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branoro.relay.stubs.Phone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ChatTest extends RelayTest {
    @Test
    public void listNamesPrivateChatsShowsPreviewsAndPages() throws Exception {
        Phone phone = signIn("dave");
        String screen = phone.screen();
        // A private chat is listed under the other member's nickname, with the latest message
        // shown as its preview.
        assertTrue(screen, screen.contains("爱丽丝\n大卫，周末一起吃饭吗？"));
        assertTrue(screen, screen.contains("大卫的群 29\n群 29 的第一条消息"));
        // The first page ends before group 30. "More conversations" fetches the next page with
        // limit 30 and an after_id cursor, then the button disappears because nothing further
        // remains.
        assertFalse(screen, screen.contains("大卫的群 30"));
        phone.tap("更多会话");
        screen = phone.screen();
        assertTrue(screen, screen.contains("大卫的群 32"));
        assertFalse(screen, screen.contains("更多会话"));
        assertTrue(stands.log.contains("server: GET /api/v1/conversations?limit=30&after_id=38 200"));
        // Without a nickname, a private chat is named by the other member's user name.
        as("alice", "PUT", "/api/users/me/profile", "{\"nickname\":\"\",\"bio\":\"\"}");
        phone.tap("刷新");
        assertTrue(phone.screen(), phone.screen().contains("alice\n大卫，周末一起吃饭吗？"));
    }

    @Test
    public void roomShowsHistoryPagesBackReportsReadAndPresence() throws Exception {
        Phone phone = signIn("alice");
        phone.tap("Relay 团队");
        // Opening a room loads the newest 30 messages, oldest first, so row 29 is the newest.
        assertEquals(30, timeline(phone).size());
        assertTrue(timeline(phone).get(29).endsWith("海报我改好了"));
        long newest = as("carol", "GET", "/api/v1/conversations/2/messages?limit=1", null).getJSONArray("items").getJSONObject(0).getLong("id");
        // Opening the room reports the newest message as read, so carol sees exactly one reader.
        assertEquals(1, as("carol", "GET", "/api/v1/messages/" + newest + "/reads", null).getInt("count"));
        phone.tap("较早消息");
        // One page back adds 10 older messages, which reaches the room's first message. The next
        // attempt only shows a notice that no older history exists.
        assertEquals(40, timeline(phone).size());
        assertTrue(timeline(phone).get(0).endsWith("站会记录第 1 条"));
        phone.tap("较早消息");
        assertTrue(phone.notices().contains("暂无更多历史消息"));
        phone.tap("返回会话");
        phone.tap("鲍勃");
        // A private room's title carries the other member's last-seen time.
        assertTrue(phone.screen(), phone.screen().startsWith("== 鲍勃 — 上次在线："));
    }

    @Test
    public void sendingShowsTheMessageAndAResendMakesNoSecond() throws Exception {
        Phone phone = signIn("alice");
        phone.tap("鲍勃");
        phone.type("消息", "你好");
        phone.tap("发送");
        assertTrue(timeline(phone).contains("我\n你好"));
        // The server stores the next send, but its reply and the network stack's own retry are lost.
        stands.server.dropReplies = 2;
        phone.type("消息", "明天见");
        phone.tap("发送");
        assertTrue(phone.screen(), phone.screen().contains("field 消息: 明天见"));
        phone.tap("发送");
        assertEquals(1, timeline(phone).stream().filter(row -> row.contains("明天见")).count());
        JSONArray stored = as("bob", "GET", "/api/v1/conversations/1/messages", null).getJSONArray("items");
        // `split` with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of times the text occurs in the stored JSON.
        assertEquals(1, stored.toString().split("明天见", -1).length - 1);
        int before = timeline(phone).size();
        // Whitespace-only text and text of 20,001 characters, one over the limit, are both refused
        // on the phone with a notice, and the timeline keeps its size.
        phone.type("消息", "   ");
        phone.tap("发送");
        phone.type("消息", "字".repeat(20_001));
        phone.tap("发送");
        assertTrue(phone.notices().contains("每条消息最多 20,000 字"));
        assertEquals(before, timeline(phone).size());
    }

    @Test
    public void actionsOnMessagesReactCopyEditRetractReadAndPin() throws Exception {
        Phone phone = signIn("alice");
        phone.tap("Relay 团队");
        phone.type("消息", "初稿");
        phone.tap("发送");
        // Holding a message opens its action menu, which must be reopened before each action.
        phone.hold("初稿");
        phone.tap("👍 回应");
        JSONObject mine = as("bob", "GET", "/api/v1/conversations/2/messages?limit=1", null).getJSONArray("items").getJSONObject(0);
        assertEquals(1, mine.getJSONObject("reactions").getInt("👍"));
        phone.hold("初稿");
        phone.tap("编辑");
        // The edit dialog's field is addressed by the label "-".
        phone.type("-", "定稿");
        phone.tap("保存");
        assertTrue(timeline(phone).contains("我\n定稿"));
        phone.hold("定稿");
        // Retracting asks for confirmation, so the same label is tapped twice, and the row then
        // reads as retracted.
        phone.tap("撤回");
        phone.tap("撤回");
        assertTrue(timeline(phone).contains("我\n消息已撤回"));
        phone.hold("海报我改好了");
        phone.tap("复制");
        assertEquals("海报我改好了", phone.activity().getSystemService(android.content.ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        phone.hold("海报我改好了");
        phone.tap("查看已读");
        assertTrue(phone.notices().contains("1 人已读"));
        phone.hold("海报我改好了");
        phone.tap("置顶");
        // The pin is checked through the server log with any message id, since the new message's
        // id is not fixed.
        assertTrue(stands.log.stream().anyMatch(line -> line.matches("server: POST /api/v1/conversations/2/pin/\\d+ 200")));
    }

    @Test
    public void liveMessagesShowWithoutATapAndRetractionsLeaveLocalHistory() throws Exception {
        Phone phone = signIn("alice");
        phone.tap("Relay 团队");
        phone.tap("返回会话");
        // Bob posts through the server while alice is on the list. Within half a second the list
        // preview shows the message without a tap, so it arrived as a live event.
        long id = as("bob", "POST", "/api/chats/2/messages", "{\"msg_type\":\"TEXT\",\"content\":{\"text\":\"鲍勃的新消息\"},\"client_nonce\":\"b-1\"}").getLong("id");
        phone.waitSeconds(0.5);
        assertTrue(phone.screen(), phone.screen().contains("Relay 团队\n鲍勃的新消息"));
        phone.tap("Relay 团队");
        phone.tap("返回会话");
        long uid = api(phone).user();
        // `history.page` reads the phone's local store for this user and chat 2, starting from
        // cursor 0.
        assertTrue(api(phone).history.page(uid, 2, 0).toString().contains("鲍勃的新消息"));
        as("bob", "DELETE", "/api/chats/2/messages/" + id, null);
        phone.waitSeconds(0.5);
        // Bob's deletion must lead the phone to call the sync endpoint, and the message must then
        // be gone from local history as well.
        assertTrue(stands.log.toString(), stands.log.stream().anyMatch(line -> line.startsWith("server: GET /api/sync?")));
        assertFalse(api(phone).history.page(uid, 2, 0).toString().contains("鲍勃的新消息"));
    }

    @Test
    public void groupsAreCreatedRunAndLeft() {
        Phone phone = signIn("alice");
        phone.tap("新建群组");
        phone.type("群名", "读书会");
        phone.tap("创建");
        assertTrue(phone.screen().startsWith("== 读书会"));
        phone.tap("群组设置");
        assertTrue(phone.screen().contains("button 爱丽丝 · OWNER"));
        phone.tap("全员禁言");
        assertTrue(phone.screen().contains("switch 全员禁言 (on)"));
        phone.tap("群公告");
        phone.type("标题", "第一期");
        phone.type("正文", "读《三体》");
        phone.tap("发布公告");
        phone.tap("第一期");
        phone.tap("我已阅读");
        assertTrue(phone.screen().contains("status: 已读"));
        phone.back();
        phone.tap("读书会");
        phone.tap("群组设置");
        phone.tap("群话题");
        phone.type("新话题名称", "书单");
        phone.tap("创建话题");
        phone.tap("书单");
        phone.type("话题消息", "第一本");
        phone.tap("发送");
        assertTrue(phone.screen(), phone.screen().startsWith("== 书单") && phone.screen().contains("\n第一本\n"));
        phone.back();
        phone.tap("读书会");
        phone.tap("群组设置");
        // Disbanding needs a confirmation and returns to the list without the group.
        phone.tap("解散群组");
        phone.tap("确认");
        assertTrue(phone.screen().startsWith("== 会话"));
        assertFalse(phone.screen().contains("读书会"));
        phone.tap("周末徒步");
        phone.tap("退出群聊");
        // Leaving uses the same label twice: once in the room and once to confirm.
        phone.tap("退出群聊");
        assertTrue(phone.screen().startsWith("== 会话"));
        assertFalse(phone.screen().contains("周末徒步"));
    }

    @Test
    public void offlineTheListAndRoomsShowWhatWasSaved() throws Exception {
        Phone phone = signIn("alice");
        phone.tap("Relay 团队");
        phone.tap("返回会话");
        // With the server stopped, refresh falls back to the saved list, and the room falls back
        // to its 30 locally recorded messages.
        stands.server.stop();
        phone.tap("刷新");
        assertTrue(phone.screen(), phone.screen().contains("status: 离线 · 已保存的会话"));
        assertTrue(phone.screen().contains("Relay 团队"));
        phone.tap("Relay 团队");
        assertTrue(phone.screen(), phone.screen().contains("status: 离线 · 本机记录"));
        assertEquals(30, timeline(phone).size());
    }

    @Test
    public void eventsReconnectWhenTheServerIsBack() throws Exception {
        Phone phone = signIn("alice");
        // Stopping the server drops the phone's event connection. After the restart, within eight
        // seconds the phone must fetch a new ws-ticket and get a 101 upgrade. The log is cleared
        // first, so only requests made after the restart count.
        stands.server.stop();
        phone.waitSeconds(3);
        stands.server.start();
        served();
        phone.waitSeconds(8);
        String log = served();
        assertTrue(log, log.contains("server: POST /api/ws-ticket 200") && log.contains(" 101"));
    }

    @Test
    public void recreateReopensTheRoomWithItsDraftAndPendingPicker() throws Exception {
        // The file exists before the picker opens. After `recreate` the room must come back with
        // its draft and its pending pick, so that `pick` still sends the file into this room.
        java.io.File file = java.io.File.createTempFile("plan", ".txt");
        java.nio.file.Files.writeString(file.toPath(), "路线");
        Phone phone = signIn("alice");
        phone.tap("周末徒步");
        phone.type("消息", "我也去");
        phone.tap("发送文件");
        phone.recreate();
        String screen = phone.screen();
        assertTrue(screen, screen.startsWith("== 周末徒步"));
        assertTrue(screen, screen.contains("field 消息: 我也去"));
        assertTrue(phone.pick(file));
        assertTrue(timeline(phone).toString(), timeline(phone).contains("我\n" + file.getName() + " · 点击保存"));
    }
}
