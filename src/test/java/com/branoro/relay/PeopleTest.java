/*
 * Walks alice's phone through contacts, friend requests, the feed, posts, comments, bots and
 * announcements. Other users' actions are made through `as` before she signs in. Assertions read
 * the rendered screen text, where buttons appear as "button <label>", together with the server's
 * answers to other users.
 */
package com.branoro.relay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branoro.relay.stubs.Phone;

import org.junit.Test;

public class PeopleTest extends RelayTest {
    @Test
    public void searchSkipsOneselfPagesAndTheCardActs() throws Exception {
        Phone phone = signIn("alice");
        phone.tap("联系人");
        // A search with an empty field lists users but leaves out the searcher herself, and "next
        // page" reaches later members.
        phone.tap("搜索");
        String screen = phone.screen();
        assertTrue(screen, screen.contains("button 鲍勃 · @bob"));
        assertFalse(screen, screen.contains("@alice"));
        phone.tap("下一页");
        assertTrue(phone.screen(), phone.screen().contains("button 成员 34 · @member34"));
        phone.back();
        phone.tap("联系人");
        phone.type("用户名或 UID", "erin");
        phone.tap("搜索");
        phone.tap("艾琳 · @erin");
        phone.tap("申请好友");
        assertTrue(phone.screen().contains("status: 好友申请已提交"));
        // Erin's friend list shows a request from requester_id 1, which is alice's id.
        assertTrue(as("erin", "GET", "/api/friends", null).toString().contains("\"requester_id\":1"));
        phone.back();
        phone.tap("联系人");
        phone.type("用户名或 UID", "member01");
        phone.tap("搜索");
        phone.tap("成员 01 · @member01");
        // The card's private-chat action opens a room with that member that has a message field.
        phone.tap("私聊");
        assertTrue(phone.screen(), phone.screen().startsWith("== 成员 01"));
        assertTrue(phone.screen().contains("field 消息: "));
    }

    @Test
    public void requestsAreAcceptedOrRejectedAndFriendsRemovedWithTheirChat() throws Exception {
        // member01 sends a request before alice signs in, so two incoming requests are waiting.
        as("member01", "POST", "/api/friends/requests", "{\"user_id\":1}");
        Phone phone = signIn("alice");
        phone.tap("联系人");
        phone.tap("好友和申请");
        assertTrue(phone.screen(), phone.screen().contains("button 卡罗尔 · 收到申请"));
        phone.tap("卡罗尔 · 收到申请");
        phone.tap("接受");
        // After acceptance, carol's row loses its "request received" suffix and becomes a plain
        // friend row.
        assertTrue(phone.screen(), phone.screen().contains("button 卡罗尔\n"));
        phone.tap("成员 01 · 收到申请");
        // A rejected request disappears from the list entirely.
        phone.tap("拒绝");
        assertFalse(phone.screen(), phone.screen().contains("成员 01"));
        phone.hold("鲍勃");
        // Checking "also clear chat history" before deleting empties the private chat too, so bob
        // then sees no messages in chat 1.
        phone.tap("同时清空聊天记录");
        phone.tap("删除");
        assertFalse(phone.screen(), phone.screen().contains("鲍勃"));
        assertEquals(0, as("bob", "GET", "/api/v1/conversations/1/messages", null).getJSONArray("items").length());
    }

    @Test
    public void feedPagesSwitchesScopeAndTogglesLikes() {
        Phone phone = signIn("alice");
        phone.tap("动态");
        assertTrue(phone.screen(), phone.screen().contains("鲍勃 / 日出延时摄影\nbutton 播放视频"));
        // The first feed page stops short of post #02. "Load more" adds the next page, which
        // reaches #01.
        assertFalse(phone.screen().contains("每日设计灵感 #02"));
        phone.tap("加载更多");
        assertTrue(phone.screen().contains("每日设计灵感 #01"));
        // Liking flips the button to "unlike" and the count from 0 to 1, and unliking reverses
        // both.
        phone.tap("点赞 · 0");
        assertTrue(phone.screen(), phone.screen().contains("爱丽丝 / Relay 1.2 发布啦\nbutton 取消赞 · 1"));
        phone.tap("取消赞 · 1");
        assertTrue(phone.screen().contains("爱丽丝 / Relay 1.2 发布啦\nbutton 点赞 · 0"));
        // The friends scope shows bob's friends-only post and nothing by carol.
        phone.tap("切换到朋友圈");
        String screen = phone.screen();
        assertTrue(screen, screen.startsWith("== 朋友圈") && screen.contains("鲍勃 / 只给好友看的周报"));
        assertFalse(screen, screen.contains("卡罗尔"));
    }

    @Test
    public void postsKeepTheirVisibilityAndEmptyTextIsRefused() {
        Phone phone = signIn("alice");
        phone.tap("动态");
        phone.tap("发布动态");
        // An empty body is refused with the 1 to 20,000 character rule. A friends-only post is
        // missing from the public feed but appears in the friends scope.
        phone.tap("发布");
        assertTrue(phone.screen().contains("status: 正文须为 1 至 20,000 字"));
        phone.type("正文", "只给朋友看");
        phone.tap("好友可见");
        phone.tap("发布");
        assertFalse(phone.screen(), phone.screen().contains("只给朋友看"));
        phone.tap("切换到朋友圈");
        assertTrue(phone.screen(), phone.screen().contains("爱丽丝 / 只给朋友看"));
    }

    @Test
    public void commentsRepliesAndDeletesAndClosedPostsOfferNoField() throws Exception {
        // Bob comments on post 30 first, which gives one post a single comment. The post still at
        // zero comments offers no comment field.
        as("bob", "POST", "/api/posts/30/comments", "{\"content\":\"山顶见\"}");
        Phone phone = signIn("alice");
        phone.tap("动态");
        phone.tap("评论 · 0");
        assertTrue(phone.screen().startsWith("== 评论"));
        assertFalse(phone.screen(), phone.screen().contains("field 发表评论"));
        phone.back();
        phone.tap("动态");
        phone.tap("评论 · 1");
        phone.type("发表评论", "好看");
        phone.tap("发送");
        phone.tap("回复");
        phone.type("-", "谢谢");
        phone.tap("发送");
        String screen = phone.screen();
        // Expected order: bob's comment, alice's comment with reply and delete buttons, then her
        // reply prefixed with "@鲍勃". Only her own comment offers deletion.
        assertTrue(screen, screen.contains("鲍勃  山顶见\nbutton 回复\n爱丽丝  好看\nbutton 回复\nbutton 删除评论\n爱丽丝  @鲍勃 谢谢"));
        phone.tap("删除评论");
        phone.tap("确认");
        assertFalse(phone.screen(), phone.screen().contains("好看"));
        // Deleting the comment after confirming leaves its reply in place.
        assertTrue(phone.screen().contains("爱丽丝  @鲍勃 谢谢"));
    }

    @Test
    public void botsAreFoundAndAnnouncementsOpen() {
        Phone phone = signIn("alice");
        phone.tap("探索机器人");
        // The bots page lists the bots in this order. A search for "天气" keeps only the weather
        // bot.
        assertTrue(phone.screen(), phone.screen().contains("button Relay 助手 · 官方\nbutton 天气机器人\nbutton 答题机器人"));
        phone.type("名称或用户名", "天气");
        phone.tap("搜索");
        assertTrue(phone.screen().contains("button 天气机器人"));
        assertFalse(phone.screen().contains("答题机器人"));
        phone.back();
        phone.tap("平台公告");
        phone.tap("服务维护通知");
        // An announcement opens in a dialog with its title followed by its body.
        assertTrue(phone.screen(), phone.screen().contains("-- dialog --\n服务维护通知\n12 月 20 日凌晨 2 点至 4 点进行例行维护。"));
    }
}
