package com.cytarel.video.recorder.downloader;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_round = 2131755011;
        public static int ic_launcher_background = 2131755009;
        public static int ic_launcher_foreground = 2131755010;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131099762;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131951647;
        public static int title_activity_main = 2131952341;
        public static int package_name = 2131951852;
        public static int server_client_id = 2131951874;
        public static int default_web_client_id = 2131951694;
        public static int facebook_app_id = 2131951701;
        public static int fb_login_protocol_scheme = 2131951705;
        public static int google_api_key = 2131951719;
        public static int google_app_id = 2131951720;
        public static int google_crash_reporting_api_key = 2131951721;
        public static int admob_app_id = 2131951643;
        public static int publishable_key = 2131951859;
        public static int merchant_display_name = 2131951775;
        public static int billing_address_format = 2131951649;
        public static int country_code = 2131951689;
        public static int google_storage_bucket = 2131951722;
        public static int project_id = 2131951858;
        public static int ionic_channel_name = 2131951729;
        public static int ionic_update_api = 2131951732;
        public static int ionic_min_background_duration = 2131951731;
        public static int ionic_app_id = 2131951728;
        public static int ionic_update_method = 2131951733;
        public static int ionic_max_versions = 2131951730;
        public static int custom_url_scheme = 2131951690;
        public static int firebase_database_url = 2131951714;
        public static int gcm_defaultSenderId = 2131951715;
    }

    public static final class bool {
        private bool() {}
        public static int google_pay_existing_payment_method_required = 2131034120;
        public static int billing_address_required = 2131034114;
        public static int email_address_required = 2131034115;
        public static int google_pay_is_testing = 2131034121;
        public static int phone_number_required = 2131034123;
        public static int enable_google_pay = 2131034116;
    }

    public static final class anim {
        private anim() {}
        public static int test = 2130772020;
    }

    public static final class animator {
        private animator() {}
        public static int asdasd = 2130837504;
    }

    public static final class drawable {
        private drawable() {}
        public static int launch_screen = 2131230928;
        public static int ic_stat_name = 2131230925;
        public static int ic_launcher_background = 2131230911;
        public static int splash = 2131231009;
        public static int ic_launcher_foreground = 2131230912;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131558428;
    }

    public static final class style {
        private style() {}
        public static int AppTheme_NoActionBar = 2132017164;
        public static int AppTheme_NoActionBarLaunch = 2132017165;
        public static int AppTheme = 2132017163;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2132148226;
        public static int config = 2132148225;
        public static int searchable = 2132148228;
    }
}
