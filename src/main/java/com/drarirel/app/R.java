package com.drarirel.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f040020;

        public static int vc_bg = 0x7f040068;

        public static int vc_purple = 0x7f040069;

        public static int white = 0x7f04006c;
    }

    public static final class drawable {
        private drawable() {}

        public static int logo = 0x7f060079;
    }

    public static final class font {
        private font() {}

        public static int plus_jakarta_sans = 0x7f070000;

        public static int plus_jakarta_sans_bold = 0x7f070001;

        public static int plus_jakarta_sans_bold_italic = 0x7f070002;

        public static int plus_jakarta_sans_extrabold = 0x7f070003;

        public static int plus_jakarta_sans_extrabold_italic = 0x7f070004;

        public static int plus_jakarta_sans_italic = 0x7f070005;

        public static int plus_jakarta_sans_medium = 0x7f070006;

        public static int plus_jakarta_sans_medium_italic = 0x7f070007;

        public static int plus_jakarta_sans_regular = 0x7f070008;

        public static int plus_jakarta_sans_semibold = 0x7f070009;

        public static int plus_jakarta_sans_semibold_italic = 0x7f07000a;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;

        public static int ic_launcher_foreground = 0x7f0c0001;

        public static int ic_launcher_round = 0x7f0c0002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0e001c;

        public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f0e0026;

        public static int com_google_firebase_crashlytics_version_control_info = 0x7f0e0027;

        public static int gcm_defaultSenderId = 0x7f0e0042;

        public static int google_api_key = 0x7f0e0043;

        public static int google_app_id = 0x7f0e0044;

        public static int google_crash_reporting_api_key = 0x7f0e0045;

        public static int google_storage_bucket = 0x7f0e0046;

        public static int project_id = 0x7f0e0084;
    }

    public static final class style {
        private style() {}

        public static int Theme_Threshold = 0x7f0f010e;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f110000;

        public static int data_extraction_rules = 0x7f110001;

        public static int file_paths = 0x7f110002;

        public static int network_security_config = 0x7f110004;
    }
}
