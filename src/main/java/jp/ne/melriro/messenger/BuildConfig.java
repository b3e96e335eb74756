package jp.ne.melriro.messenger;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean IS_DEBUG = false;
  public static final String APPLICATION_ID = "jp.ne.moramessenger";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mvc";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "1.3.0";
}
