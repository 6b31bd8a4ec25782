/*
 * The start: launches the real RelayApp and MainActivity under Robolectric with the stand-ins
 * around them, reads one command a line from standard input and prints the screen after each.
 * Commands: screen, tap TEXT, hold TEXT, type HINT TEXT ("-" for a field with no hint), back,
 * pick PATH, save PATH, scan TEXT, recreate, wait SECONDS, web-login, as USER METHOD PATH [JSON],
 * offline, online, quit. The README gives the command that runs it.
 */
package com.branoro.relay.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public final class Start {
    private Start() {}

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) System.out.println("start failed: " + failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w411dp-h891dp")
    public static final class Session {
        @Test
        public void run() throws Exception {
            StandIns stands = new StandIns();
            stands.before();
            try {
                Phone phone = Phone.launch();
                print(stands, phone.screen());
                BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                for (String line; (line = input.readLine()) != null; ) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    System.out.println("> " + line);
                    String[] words = line.split(" ", 2);
                    String rest = words.length > 1 ? words[1] : "";
                    if (words[0].equals("quit")) break;
                    String outcome = run(stands, phone, words[0], rest);
                    if (outcome != null) System.out.println(outcome);
                    print(stands, phone.screen());
                }
            } finally {
                stands.after();
            }
        }

        private static String run(StandIns stands, Phone phone, String command, String rest) throws Exception {
            switch (command) {
                case "screen": phone.settle(); return null;
                case "tap": return phone.tap(rest) ? null : "nothing to tap: " + rest;
                case "hold": return phone.hold(rest) ? null : "nothing to hold: " + rest;
                case "type": return phone.type(rest) ? null : "no such field: " + rest;
                case "back": phone.back(); return null;
                case "recreate": phone.recreate(); return null;
                case "wait": phone.waitSeconds(Double.parseDouble(rest)); return null;
                case "pick": return phone.pick(new File(rest)) ? null : "no document picker is open";
                case "save": return phone.save(new File(rest)) ? null : "no save dialog is open";
                case "scan": return phone.scan(rest) ? null : "no scanner is open";
                case "clipboard": {
                    android.content.ClipData clip = RuntimeEnvironment.getApplication().getSystemService(android.content.ClipboardManager.class).getPrimaryClip();
                    return "phone: the clipboard holds " + (clip == null ? "nothing" : "\"" + clip.getItemAt(0).getText() + "\"");
                }
                case "web-login": {
                    String[] login = stands.server.webLogin();
                    return "web: shows the QR code " + login[0] + " and the check code " + login[1];
                }
                case "offline": stands.server.stop(); phone.settle(); return "server: offline";
                case "online": stands.server.start(); phone.settle(); return "server: online";
                case "as": {
                    String[] parts = rest.split(" ", 4);
                    if (parts.length < 3) return "usage: as USER METHOD PATH [JSON]";
                    String reply = stands.server.as(parts[0], parts[1], parts[2], parts.length > 3 ? new JSONObject(parts[3]) : null);
                    phone.settle();
                    return parts[0] + " got " + reply;
                }
                default: return "unknown command: " + command;
            }
        }

        private static void print(StandIns stands, String screen) {
            for (String line : stands.log) System.out.println(line);
            stands.log.clear();
            System.out.print(screen);
            System.out.flush();
        }
    }
}
