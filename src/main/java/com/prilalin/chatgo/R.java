package com.prilalin.chatgo;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int chatgo_background = 2130837508;

        public static int ic_launcher_background = 2130837520;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 2130968604;

        public static int ic_notification = 2130968605;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;

        public static int ic_launcher_round = 2131230721;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131361793;

        public static int gcm_defaultSenderId = 2131361825;

        public static int google_api_key = 2131361826;

        public static int google_app_id = 2131361827;

        public static int google_crash_reporting_api_key = 2131361828;
    
        public static int google_storage_bucket = 2131361829;

        public static int project_id = 2131361891;
    }

    public static final class style {
        private style() {}

        public static int Theme_ChatGo = 2131427338;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131558400;
    }
}
