package lv.sollevel.edim;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f110051;
        public static int gcm_defaultSenderId = 0x7f110098;
        public static int google_api_key = 0x7f1100a0;
        public static int google_app_id = 0x7f1100a1;
        public static int google_crash_reporting_api_key = 0x7f1100a2;
        public static int google_storage_bucket = 0x7f1100a3;
        public static int project_id = 0x7f11018e;
    }
}
