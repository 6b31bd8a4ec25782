package com.branoro.relay;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.branoro.relay.stubs.Phone;
import com.branoro.relay.stubs.StandIns;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Base of the app's tests: the stand-ins around the app, on fresh state for each test. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public abstract class RelayTest {
    @Rule public final StandIns stands = new StandIns();

    /** Launches the app and logs in through the login page. */
    Phone signIn(String user) {
        Phone phone = Phone.launch();
        phone.type("用户名", user);
        phone.type("密码", user + "-pass");
        assertTrue(phone.tap("登录"));
        return phone;
    }

    /** Signs in, then lets the access token run out (its lifetime set short first). */
    Phone signInThenExpire(String user) throws InterruptedException {
        stands.server.accessLifetimeMillis = 1500;
        Phone phone = signIn(user);
        Thread.sleep(1600);
        served();
        return phone;
    }

    static RelayApp app(Phone phone) {
        return (RelayApp) phone.activity().getApplication();
    }

    static RelayApi api(Phone phone) {
        return app(phone).transport();
    }

    /** Runs a call as another client of that seeded user; the reply's body must come with a 2xx status. */
    JSONObject as(String user, String method, String path, String body) throws Exception {
        String reply = stands.server.as(user, method, path, body == null ? null : new JSONObject(body));
        assertTrue(reply, reply.startsWith("2"));
        return reply.length() > 4 ? new JSONObject(reply.substring(4)) : new JSONObject();
    }

    /** The messages that the open room's timeline holds, oldest first. */
    static List<String> timeline(Phone phone) {
        ListView list = find(phone.activity().getWindow().getDecorView(), ListView.class);
        List<String> rows = new ArrayList<>();
        for (int i = 0; list != null && i < list.getCount(); i++) rows.add(String.valueOf(list.getItemAtPosition(i)));
        return rows;
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Server lines logged since the last call, and clears them. */
    String served() {
        String lines = String.join("\n", stands.log);
        stands.log.clear();
        return lines;
    }
}
