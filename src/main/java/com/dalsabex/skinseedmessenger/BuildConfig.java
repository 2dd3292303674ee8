package com.dalsabex.skinseedmessenger;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dalsabex.skinseedmessenger";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "androidFree";
  public static final int VERSION_CODE = 21;
  public static final String VERSION_NAME = "2.2.1";
  // Field from build type: release
  public static final Boolean ROBOTEST = false;
}
