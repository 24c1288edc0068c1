package lv.sollevel.resourceslogic;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f060022;

    public static int ic_launcher_background = 0x7f060070;

    public static int purple_200 = 0x7f060309;

    public static int purple_500 = 0x7f06030a;

    public static int purple_700 = 0x7f06030b;

    public static int teal_200 = 0x7f060318;

    public static int teal_700 = 0x7f060319;

    public static int white = 0x7f06031d;
  }

  public static final class drawable {
    private drawable() {}

    public static int app_icon = 0x7f08007a;

    public static int backspace = 0x7f08007d;

    public static int ic_flashlight_off = 0x7f0800ad;

    public static int ic_flashlight_on = 0x7f0800ae;

    public static int ic_launcher_background = 0x7f0800b0;

    public static int ic_launcher_foreground = 0x7f0800b1;

    public static int ic_touch_id = 0x7f0800ba;

    public static int ic_warning = 0x7f0800bb;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_round = 0x7f0e0001;
  }

  public static final class raw {
    private raw() {}

    public static int cert = 0x7f100000;

    public static int eudi = 0x7f100001;

    public static int hovi_verifier = 0x7f100004;

    public static int hovi_verifier_german_registrar = 0x7f100005;

    public static int identite_playground_reader_ca = 0x7f100006;

    public static int identite_verifier_ca = 0x7f100007;

    public static int mdoc_iaca = 0x7f100008;

    public static int openid4vp_dev_ca = 0x7f100009;

    public static int paradym_playground = 0x7f10000a;

    public static int pidissuerca02_eu = 0x7f10000b;

    public static int pidissuerca02_ut = 0x7f10000c;

    public static int pp_municipal_verifier = 0x7f10000d;

    public static int sd_jwt_ca = 0x7f10000e;

    public static int trust_registry = 0x7f100011;

    public static int verid_development_verifier = 0x7f10000f;

    public static int verifier = 0x7f100010;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f110029;

    public static int biometric_failed_warning = 0x7f11002b;

    public static int biometric_login_btn_title = 0x7f11002c;

    public static int biometric_login_prompt_quickPinOnlySubTitle = 0x7f11002d;

    public static int biometric_login_prompt_subtitle = 0x7f11002e;

    public static int biometric_login_prompt_title = 0x7f11002f;

    public static int biometric_login_welcome_title = 0x7f110030;

    public static int biometric_no_hardware = 0x7f110031;

    public static int biometric_prompt_subtitle = 0x7f110034;

    public static int biometric_prompt_title = 0x7f110035;

    public static int biometric_unknown_error = 0x7f110036;

    public static int biometric_warning_attempts_remaining = 0x7f110037;

    public static int biometric_warning_final_attempts_remaining = 0x7f110038;

    public static int close = 0x7f1101ea;

    public static int common_cancel = 0x7f110052;

    public static int common_continue = 0x7f110053;

    public static int common_error_description = 0x7f110054;

    public static int common_error_message = 0x7f110055;

    public static int common_in_progress = 0x7f110065;

    public static int common_network_error_message = 0x7f110066;

    public static int common_ok = 0x7f110067;

    public static int common_retry = 0x7f110069;

    public static int common_retry_button = 0x7f11006a;

    public static int common_success = 0x7f11006d;

    public static int content_description_user_image = 0x7f11006f;

    public static int device_credential_prompt_subtitle = 0x7f110074;

    public static int device_credential_prompt_title = 0x7f110075;

    public static int document_details_boolean_item_false_readable_value = 0x7f110076;

    public static int document_details_boolean_item_true_readable_value = 0x7f110077;

    public static int document_details_portrait_readable_identifier = 0x7f110078;

    public static int issuance_add_document_deferred_success_primary_button = 0x7f1100aa;

    public static int issuance_add_document_deferred_success_subtitle = 0x7f1100ab;

    public static int issuance_add_document_deferred_success_title = 0x7f1100ac;

    public static int issuance_add_document_qr_scan_subtitle = 0x7f1100ad;

    public static int issuance_add_document_qr_scan_title = 0x7f1100ae;

    public static int issuance_add_document_subtitle = 0x7f1100af;

    public static int issuance_add_document_title = 0x7f1100b0;

    public static int issuance_add_pid_subtitle = 0x7f1100b1;

    public static int issuance_add_pid_title = 0x7f1100b2;

    public static int issuance_code_caption = 0x7f1100b3;

    public static int issuance_code_title = 0x7f1100b4;

    public static int issuance_document_offer_bottom_sheet_cancel_primary_button_text = 0x7f1100b6;

    public static int issuance_document_offer_bottom_sheet_cancel_secondary_button_text = 0x7f1100b7;

    public static int issuance_document_offer_bottom_sheet_cancel_subtitle = 0x7f1100b8;

    public static int issuance_document_offer_bottom_sheet_cancel_title = 0x7f1100b9;

    public static int issuance_document_offer_default_issuer_name = 0x7f1100ba;

    public static int issuance_document_offer_deferred_success_primary_button_text = 0x7f1100bb;

    public static int issuance_document_offer_deferred_success_subtitle = 0x7f1100bc;

    public static int issuance_document_offer_deferred_success_title = 0x7f1100bd;

    public static int issuance_document_offer_error_invalid_txcode_format = 0x7f1100be;

    public static int issuance_document_offer_error_missing_pid_text = 0x7f1100bf;

    public static int issuance_document_offer_error_no_document = 0x7f1100c0;

    public static int issuance_document_offer_partial_success_subtitle = 0x7f1100c1;

    public static int issuance_document_offer_primary_button_text = 0x7f1100c2;

    public static int issuance_document_offer_secondary_button_text = 0x7f1100c3;

    public static int issuance_document_offer_subtitle = 0x7f1100c4;

    public static int issuance_document_offer_success_primary_button_text = 0x7f1100c5;

    public static int issuance_document_offer_success_subtitle = 0x7f1100c6;

    public static int issuance_document_offer_success_title = 0x7f1100c7;

    public static int issuance_document_offer_title = 0x7f1100c8;

    public static int issuance_generic_error = 0x7f1100c9;

    public static int issuance_pid_success_button = 0x7f1100ca;

    public static int issuance_pid_success_subtitle = 0x7f1100cb;

    public static int issuance_pid_success_title = 0x7f1100cc;

    public static int issuance_qr_scan_subtitle = 0x7f1100cd;

    public static int issuance_qr_scan_title = 0x7f1100ce;

    public static int issuance_success_primary_button = 0x7f1100cf;

    public static int issuance_success_subtitle = 0x7f1100d0;

    public static int issuance_success_title = 0x7f1100d1;

    public static int loading_biometry_share_subtitle = 0x7f1100d7;

    public static int loading_quick_pin_share_subtitle = 0x7f1100d8;

    public static int loading_subtitle = 0x7f1100d9;

    public static int loading_success_config_primary_button_text = 0x7f1100da;

    public static int loading_success_config_title = 0x7f1100db;

    public static int mdl = 0x7f11013b;

    public static int pid = 0x7f110184;

    public static int pin_timeout_message_plural = 0x7f110185;

    public static int pin_timeout_message_singular = 0x7f110186;

    public static int pin_timeout_started = 0x7f110187;

    public static int presentation_loading_success_config_subtitle = 0x7f11018a;

    public static int presentation_loading_success_config_verifier = 0x7f11018b;

    public static int presentation_qr_scan_subtitle = 0x7f11018c;

    public static int presentation_qr_scan_title = 0x7f11018d;

    public static int qr_scan_go_to_settings = 0x7f11018f;

    public static int qr_scan_grant_permission = 0x7f110190;

    public static int qr_scan_info_text_issuance_flow = 0x7f110191;

    public static int qr_scan_info_text_presentation_flow = 0x7f110192;

    public static int qr_scan_permission_not_granted = 0x7f110193;

    public static int quick_pin_change_enter_new_subtitle = 0x7f110194;

    public static int quick_pin_change_reenter_new_subtitle = 0x7f110195;

    public static int quick_pin_change_success_btn = 0x7f110196;

    public static int quick_pin_change_success_subtitle = 0x7f110197;

    public static int quick_pin_change_title = 0x7f110198;

    public static int quick_pin_change_validate_current_subtitle = 0x7f110199;

    public static int quick_pin_create_enter_subtitle = 0x7f11019a;

    public static int quick_pin_create_header_title = 0x7f11019b;

    public static int quick_pin_create_reenter_subtitle = 0x7f11019c;

    public static int quick_pin_create_reenter_title = 0x7f11019d;

    public static int quick_pin_create_success_btn = 0x7f11019e;

    public static int quick_pin_create_success_subtitle = 0x7f11019f;

    public static int quick_pin_create_title = 0x7f1101a0;

    public static int quick_pin_invalid_error = 0x7f1101a1;

    public static int quick_pin_non_match = 0x7f1101a2;

    public static int quick_pin_numerical_rule_invalid_error_message = 0x7f1101a3;

    public static int quick_pin_success_title = 0x7f1101a4;

    public static int request_bottom_sheet_badge_primary_button_text = 0x7f1101a7;

    public static int request_bottom_sheet_badge_subtitle = 0x7f1101a8;

    public static int request_bottom_sheet_badge_title = 0x7f1101a9;

    public static int request_bottom_sheet_cancel_primary_button_text = 0x7f1101aa;

    public static int request_bottom_sheet_cancel_secondary_button_text = 0x7f1101ab;

    public static int request_bottom_sheet_cancel_subtitle = 0x7f1101ac;

    public static int request_bottom_sheet_cancel_title = 0x7f1101ad;

    public static int request_bottom_sheet_subtitle_primary_button_text = 0x7f1101ae;

    public static int request_bottom_sheet_subtitle_subtitle = 0x7f1101af;

    public static int request_bottom_sheet_subtitle_title = 0x7f1101b0;

    public static int request_element_identifier_not_available = 0x7f1101b1;

    public static int request_gender_female = 0x7f1101b2;

    public static int request_gender_male = 0x7f1101b3;

    public static int request_no_data = 0x7f1101b4;

    public static int request_primary_button_text = 0x7f1101b5;

    public static int request_required_fields_title = 0x7f1101b6;

    public static int request_secondary_button_text = 0x7f1101b7;

    public static int request_subtitle_one = 0x7f1101b8;

    public static int request_subtitle_two = 0x7f1101b9;

    public static int request_title_after_badge = 0x7f1101ba;

    public static int request_title_before_badge = 0x7f1101bb;

    public static int request_warning_text = 0x7f1101bc;

    public static int security_error_exit = 0x7f1101c9;

    public static int security_error_generic = 0x7f1101ca;

    public static int security_error_no_screen_lock = 0x7f1101cb;

    public static int security_error_root_detected = 0x7f1101cc;

    public static int security_error_support = 0x7f1101cd;

    public static int security_error_title = 0x7f1101ce;

    public static int user_pseudonym = 0x7f1101e5;

    public static int vehicle_category_code = 0x7f1101e6;

    public static int web_error_retry = 0x7f1101e7;

    public static int web_error_subtitle = 0x7f1101e8;

    public static int web_error_title = 0x7f1101e9;
  }

  public static final class style {
    private style() {}

    public static int Theme_NOBID = 0x7f120280;

    public static int Theme_NOBID_SplashScreen = 0x7f120281;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f140000;

    public static int data_extraction_rules = 0x7f140001;

    public static int file_paths = 0x7f140002;

    public static int network_security_config = 0x7f140004;
  }
}
