package com.p7979.crgps;

public final class R {
    private R() {}

    public static final class drawable {
        public static int icon = 0x7f0700ca;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001b;
        public static int gcm_defaultSenderId = 0x7f0f014e;
        public static int google_api_key = 0x7f0f014f;
        public static int google_app_id = 0x7f0f0150;
        public static int google_crash_reporting_api_key = 0x7f0f0151;
        public static int google_storage_bucket = 0x7f0f0152;
        public static int in_package = 0x7f0f0153;
        public static int project_id = 0x7f0f0154;

        private string() {}
    }

    public static final class style {
        public static int DCloudActivityTheme = 0x7f1000a3;
        public static int DCloudTranslucentTheme = 0x7f1000a5;

        private style() {}
    }
}
