package jp.co.galmemex.biz.lib.externalserviceprotocolstack;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String LIBRARY_PACKAGE_NAME = "jp.co.galmemex.biz.lib.externalserviceprotocolstack";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "full";
  public static final Integer VERSION_CODE = 2333;
  public static final String VERSION_NAME = "5.1.2";
}
