package com.drarinia.liverosa;

public final class R {
    private R() {}

    public static final class drawable {
        public static int notification_icon = 0x7f04001c;
        public static int rosa_icon = 0x7f040022;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f090000;
        public static int gcm_defaultSenderId = 0x7f090014;
        public static int google_api_key = 0x7f090015;
        public static int google_app_id = 0x7f090016;
        public static int help_guide = 0x7f090017;
        public static int help_return = 0x7f090018;
        public static int help_title = 0x7f090019;
        public static int notification_shortcut = 0x7f09001a;
        public static int project_id = 0x7f09001b;
        private string() {}
    }

    public static final class xml {
        public static int rosa_shortcuts = 0x7f0c0000;
        private xml() {}
    }
}
