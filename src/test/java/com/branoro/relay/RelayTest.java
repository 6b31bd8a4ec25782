package com.branoro.relay;

import static org.junit.Assert.assertTrue;

import com.branoro.relay.stubs.Phone;
import com.branoro.relay.stubs.StandIns;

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

    RelayApi api(Phone phone) {
        return ((RelayApp) phone.activity().getApplication()).transport();
    }

    /** Server lines logged since the last call, and clears them. */
    String served() {
        String lines = String.join("\n", stands.log);
        stands.log.clear();
        return lines;
    }
}
