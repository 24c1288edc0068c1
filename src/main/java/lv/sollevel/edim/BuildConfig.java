package lv.sollevel.edim;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "lv.sollevel.edim.zz";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "zzdemo";
  public static final int VERSION_CODE = 1326575;
  public static final String VERSION_NAME = "1.2.126-575";
  public static final String APP_VERSION = "1.2.126-575";
}
