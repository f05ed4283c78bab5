package com.sytetix.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sytetix.platform.android.me";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "me";
  public static final int VERSION_CODE = 30712106;
  public static final String VERSION_NAME = "3.7.12";
}
