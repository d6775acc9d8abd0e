package com.p7979.crgps;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.p7979.crgps";
  public static final String BUILD_TYPE = "release";
  public static final String OAK = "YOUR_OAK";
  public static final String VERSION_NAME = "4";
  public static final int VERSION_CODE = 4;
}
