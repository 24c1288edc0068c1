package eu.europa.ec.eudi.wallet.document;

public final class R {
    private R() {}

    public static final class string {
        public static int administrative_number = 2131820571;
        public static int age_birth_year = 2131820572;
        public static int age_in_years = 2131820573;
        public static int age_over_13 = 2131820574;
        public static int age_over_15 = 2131820575;
        public static int age_over_16 = 2131820576;
        public static int age_over_18 = 2131820577;
        public static int age_over_21 = 2131820578;
        public static int age_over_60 = 2131820579;
        public static int age_over_65 = 2131820580;
        public static int age_over_68 = 2131820581;
        public static int birth_city = 2131820601;
        public static int birth_country = 2131820602;
        public static int birth_date = 2131820603;
        public static int birth_place = 2131820604;
        public static int birth_state = 2131820605;
        public static int document_number = 2131820665;
        public static int driving_privileges = 2131820666;
        public static int eu_pid_doctype_name = 2131820671;
        public static int expiry_date = 2131820672;
        public static int eye_colour = 2131820674;
        public static int family_name = 2131820682;
        public static int family_name_birth = 2131820683;
        public static int family_name_national_character = 2131820684;
        public static int first_name_birth = 2131820695;
        public static int gender = 2131820697;
        public static int given_name = 2131820701;
        public static int given_name_birth = 2131820702;
        public static int given_name_national_character = 2131820703;
        public static int hair_colour = 2131820708;
        public static int height = 2131820709;
        public static int issuance_date = 2131820725;
        public static int issue_date = 2131820754;
        public static int issuing_authority = 2131820755;
        public static int issuing_country = 2131820756;
        public static int issuing_jurisdiction = 2131820757;
        public static int mdl_doctype_name = 2131820860;
        public static int nationality = 2131820923;
        public static int portrait = 2131820936;
        public static int portrait_capture_date = 2131820937;
        public static int resident_address = 2131820989;
        public static int resident_city = 2131820990;
        public static int resident_country = 2131820991;
        public static int resident_house_number = 2131820992;
        public static int resident_postal_code = 2131820993;
        public static int resident_state = 2131820994;
        public static int resident_street = 2131820995;
        public static int sex = 2131821008;
        public static int signature_usual_mark = 2131821011;
        public static int un_distinguishing_sign = 2131821021;
        public static int weight = 2131821034;

        private string() {}
    }
}
