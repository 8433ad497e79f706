package com.zenlerex.aliiot;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zenlerex.aliiot.haosen";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "haosenDirect";
  public static final int VERSION_CODE = 84;
  public static final String VERSION_NAME = "1.8.4";
  public static final String FLAVOR_channel = "direct";
  public static final String FLAVOR_product = "haosen";
  public static final Integer LOGIN_TYPE = 3;
  public static final String PREFER_LANGUAGE = "";
  public static final String PREFER_COUNTRY_ABBR = "";
  public static final String PREFER_COUNTRY_CODE = "86";
  public static final Integer REGION_TYPE = 1;
  public static final String IOT_APP_KEY = "YOUR_IOT_APP_KEY";
  public static final String IOT_APP_SECRET = "YOUR_IOT_APP_SECRET";
  public static final String ONE_CLICK_LOGIN_KEY = "YOUR_ONE_CLICK_LOGIN_KEY";
  public static final String GOOGLE_CLIENT_ID = "";
  public static final String PUSH_XM_APP_ID = "YOUR_PUSH_XM_APP_ID";
  public static final String PUSH_XM_APP_KEY = "YOUR_PUSH_XM_APP_KEY";
  public static final String PUSH_OP_APP_KEY = "";
  public static final String PUSH_OP_APP_SECRET = "";
  public static final String PUSH_FCM_APPLICATION_ID = "";
  public static final String PUSH_FCM_SEND_ID = "";
}
