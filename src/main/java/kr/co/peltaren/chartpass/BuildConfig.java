package kr.co.peltaren.chartpass;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "kr.co.peltaren.chartpass";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 403;
  public static final String VERSION_NAME = "0.4.3";
  public static final String CP_BUILD = "a3f63de";
  public static final int DEFAULT_PORT = 8300;
}
