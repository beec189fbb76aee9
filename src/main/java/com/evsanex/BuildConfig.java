package com.evsanex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.skyhorseapps.evsanex_ua_free";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "evsanexUaGooglePlay";
  public static final int VERSION_CODE = 30;
  public static final String VERSION_NAME = "3.0";
  public static final String FLAVOR_store = "GooglePlay";
  public static final String FLAVOR_target = "evsanexUa";
}
