package com.branelix.yuanli;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.branelix.yuanli";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10232;
  public static final String VERSION_NAME = "1.2.32";
}
