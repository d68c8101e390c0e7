package it.sybevia.android.it;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "it.sybevia.android.it.fassa";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Fassa";
  public static final int VERSION_CODE = 22;
  public static final String VERSION_NAME = "2.8.3-fassa";
}
