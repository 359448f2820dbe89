package com.fenrilix.clouddrive;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.example.partnerdrive";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "partnerdrive";
  public static final int VERSION_CODE = 432;
  public static final String VERSION_NAME = "4.4.0";
  public static final String TENANT = "partnercloud.example";
  public static final String PRIMARY_DOMAIN = "";
}
