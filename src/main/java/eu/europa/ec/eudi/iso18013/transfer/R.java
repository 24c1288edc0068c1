package eu.europa.ec.eudi.iso18013.transfer;

public final class R {
    private R() {
    }

    public static final class string {
        public static int engagement_aid_group_desc = 2131820668;
        public static int nfc_engagement_service_desc = 2131820925;

        private string() {
        }
    }

    public static final class xml {
        public static int nfc_engagement_apdu_service = 2132017157;

        private xml() {
        }
    }
}
