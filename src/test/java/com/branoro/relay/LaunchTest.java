/*
 * Checks how the app starts. Without a session it shows the login page, and a missing password is
 * refused before any request. With a stored session it opens the conversation list directly. One
 * test also compares every constant in R with the id that the resources report for the same name.
 */
package com.branoro.relay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.branoro.relay.stubs.Phone;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LaunchTest extends RelayTest {
    @Test
    public void withoutSessionTheLaunchShowsTheLoginPage() {
        String screen = Phone.launch().screen();
        assertTrue(screen, screen.contains("登录 Relay"));
        assertTrue(screen, screen.contains("field 用户名: "));
        assertTrue(screen, screen.contains("field 密码: "));
    }

    @Test
    public void emptyFieldIsRefusedBeforeAnyRequest() {
        Phone phone = Phone.launch();
        phone.type("用户名", "alice");
        // The log is cleared after typing, so the empty result proves the refused login sent
        // nothing.
        served();
        phone.tap("登录");
        assertTrue(phone.screen().contains("status: 请输入用户名和密码"));
        assertEquals("", served());
    }

    @Test
    public void storedSessionOpensTheConversationList() {
        signIn("alice");
        // `signIn` stored a session, and a new launch must reuse it instead of showing the login
        // page.
        String screen = Phone.launch().screen();
        assertTrue(screen, screen.startsWith("== 会话"));
        assertFalse(screen, screen.contains("登录 Relay"));
    }

    @Test
    public void idsOfRMatchTheResourceApk() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int checked = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                // Style constants in R use underscores where resource names use dots, so they are
                // converted back before the lookup.
                String name = type == R.style.class ? field.getName().replace('_', '.') : field.getName();
                assertEquals(type.getSimpleName() + "/" + name, field.getInt(null),
                    context.getResources().getIdentifier(name, type.getSimpleName(), context.getPackageName()));
                checked++;
            }
        }
        // The count fails whenever the number of R fields changes, so adding a resource means
        // updating this number.
        assertEquals(19, checked);
    }
}
