package com.branoro.relay;

public final class R {
    private R() {}

    public static final class drawable {
        public static int nav_chat = 0x7f080124;
        public static int nav_contacts = 0x7f080125;
        public static int nav_feed = 0x7f080126;
        public static int nav_next = 0x7f080127;
        public static int nav_send = 0x7f080128;
        public static int nav_settings = 0x7f080129;
        public static int relay = 0x7f080138;
        public static int relay_launcher_foreground = 0x7f080139;

        private drawable() {}
    }

    public static final class color {
        public static int relay_bg = 0x7f0602ff;
        public static int relay_card = 0x7f060300;
        public static int relay_fg = 0x7f060301;
        public static int relay_field = 0x7f060302;
        public static int relay_muted = 0x7f060303;
        public static int relay_on_primary = 0x7f060304;
        public static int relay_panel = 0x7f060305;
        public static int relay_primary = 0x7f060306;

        private color() {}
    }

    public static final class layout {
        public static int conversation = 0x7f0d001c;

        private layout() {}
    }

    public static final class mipmap {
        public static int relay_launcher = 0x7f0f0000;

        private mipmap() {}
    }

    public static final class style {
        public static int Theme_Relay = 0x7f130299;

        private style() {}
    }
}
