package com.bradebex.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bradebex.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 106900;
  public static final String VERSION_NAME = "1.6.9";
  public static final String SDK_APP_TOKEN = "YOUR_SDK_APP_TOKEN";
  public static final String SDK_ENV = "prod";
}
