package com.bramenex.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int splash = 2131231005;
        public static int widget_preview = 2131231010;
        public static int ic_stat_notify = 2131230979;
        public static int ic_launcher_background = 2131230968;
        public static int ic_launcher_foreground = 2131230969;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558402;
        public static int ic_launcher_foreground = 2131558401;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131492893;
    }

    public static final class navigation {
        private navigation() {}
        public static int nav_graph = 2131623936;
    }

    public static final class anim {
        private anim() {}
        public static int connector_fade_in = 2130771992;
        public static int connector_fade_out = 2130771993;
    }

    public static final class id {
        private id() {}
        public static int nav_graph = 2131296456;
        public static int FirstFragment = 2131296261;
        public static int SecondFragment = 2131296265;
        public static int action_FirstFragment_to_SecondFragment = 2131296301;
        public static int action_SecondFragment_to_FirstFragment = 2131296302;
    }

    public static final class string {
        private string() {}
        public static int title_activity_main = 2131820692;
        public static int package_name = 2131820680;
        public static int custom_url_scheme = 2131820611;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131820590;
        public static int google_app_id = 2131820634;
        public static int gcm_defaultSenderId = 2131820631;
        public static int default_web_client_id = 2131820613;
        public static int google_api_key = 2131820633;
        public static int google_storage_bucket = 2131820636;
        public static int project_id = 2131820687;
        public static int app_name = 2131820575;
        public static int google_crash_reporting_api_key = 2131820635;
        public static int firebase_database_url = 2131820629;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131099763;
        public static int notification_accent = 2131099837;
    }

    public static final class raw {
        private raw() {}
        public static int aegis_ca = 2131755008;
    }

    public static final class style {
        private style() {}
        public static int AppTheme_NoActionBar = 2131886089;
        public static int AppTheme = 2131886087;
        public static int AppTheme_NoActionBarLaunch = 2131886090;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2132017153;
        public static int config = 2132017152;
        public static int network_security_config = 2132017155;
    }
}
