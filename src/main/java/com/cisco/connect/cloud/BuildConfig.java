package com.cisco.connect.cloud;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cisco.connect.cloud";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "armv7";
  public static final int VERSION_CODE = 2208632;
  public static final String VERSION_NAME = "3.6.1";
}
