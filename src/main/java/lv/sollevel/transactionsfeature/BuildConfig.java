package lv.sollevel.transactionsfeature;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "lv.sollevel.transactionsfeature";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "zzdemo";
  public static final String APP_VERSION = "1.2.126-575";
  public static final String OPENID4VP_SCHEME = "openid4vp";
  public static final String MDOC_OPENID4VP_SCHEME = "mdoc-openid4vp";
  public static final String AV_OPENID4VP_SCHEME = "av";
  public static final String EUDI_OPENID4VP_SCHEME = "eudi-openid4vp";
  public static final String CREDENTIAL_OFFER_SCHEME = "openid-credential-offer";
  public static final String EU_EAAP_SCHEME = "eu-eaap";
  public static final String ISSUE_AUTHORIZATION_DEEPLINK = "eu.europa.ec.euidi://authorization";
  public static final String ISSUE_AUTHORIZATION_HOST = "authorization";
  public static final String ISSUE_AUTHORIZATION_SCHEME = "eu.europa.ec.euidi";
  public static final String DEEPLINK = "nobid.lv://";
  public static final String SIGN_FILE_SHARE_SCHEME = "fileshare";
  public static final String FILE_SHARE_HOST = "*";
  public static final String EIDAS_AUTH_URL = "https://eidas-auth.example/authorize";
  public static final String EPARAKSTS_CLIENT_ID = "YOUR_EPARAKSTS_CLIENT_ID";
  public static final String EPARAKSTS_REDIRECT_URI = "nobid.lv://auth-done";
  public static final String EPARAKSTS_ACR_VALUES = "eparaksts:mobileid";
}
