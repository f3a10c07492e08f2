package com.dranevex.paroletta;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_notification = 2130968583;
        public static int ic_launcher_foreground = 2130968582;
    }

    public static final class font {
        private font() {}
        public static int atkinson_regular = 2131034113;
        public static int atkinson_bold = 2131034112;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131296256;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131361793;
        public static int reminder_body = 2131361869;
        public static int reminder_channel_name = 2131361870;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2130837508;
        public static int window_background = 2130837513;
    }

    public static final class style {
        private style() {}
        public static int Theme_Paroletta = 2131427338;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131558400;
        public static int data_extraction_rules = 2131558401;
    }
}
