package com.pelnevex;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.dealertrackcanada";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 22143001;
  public static final String VERSION_NAME = "2.1.2";
  public static final String APP_NAME = "DTMobile";
  public static final String CONFIG_TAG = "PROD";
  public static final boolean LOG_MESSAGES = false;
  public static final String PROXY_IP = "";
  public static final boolean RESPONSE_CACHE = false;
}
