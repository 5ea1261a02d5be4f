package com.dalretix.davantis;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.dalretix.davantis";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2604;
  public static final String VERSION_NAME = "2.6.4";
  public static final String BASE_URL = "https://api.vendor.example/";
}
