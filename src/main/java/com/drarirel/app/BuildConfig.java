package com.drarirel.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.drarirel.app";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "1.3.0";
  public static final String API_BASE_URL = "https://app-backend.example/";
  public static final String MAPS_MAP_ID = "";
  public static final String STAGING_ACCESS_PASSWORD = "";
}
