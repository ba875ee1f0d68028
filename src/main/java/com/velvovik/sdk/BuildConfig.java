package com.velvovik.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String LIBRARY_PACKAGE_NAME = "com.velvovik.sdk";
  public static final boolean DEBUG = false;
  // Fields from default config.
  public static final int VERSION_CODE = 3003200;
  public static final String VERSION_NAME = "3.2.0-rc3";
  public static final boolean BETA = true;
  public static final String BUILD_TYPE = "release";
  // Android Adapters
  public static final String ADAPTER_ADCOLONY = "4.8.0.11";
  public static final String ADAPTER_APPLOVIN = "11.10.1.2";
  public static final String ADAPTER_CHARTBOOST = "9.3.0.1";
  public static final String ADAPTER_FACEBOOK = "6.14.0.2";
  public static final String ADAPTER_FYBER = "8.2.3.4";
  public static final String ADAPTER_GOOGLE = "22.1.0.3";
  public static final String ADAPTER_HYPRMX = "6.0.3.0";
  public static final String ADAPTER_INMOBI = "10.1.4.3";
  public static final String ADAPTER_IRONSOURCE = "7.3.1.0";
  public static final String ADAPTER_KIDOZ = "8.9.7.5";
  public static final String ADAPTER_MINTEGRAL = "16.4.61.0";
  public static final String ADAPTER_MYTARGET = "5.16.5.3";
  public static final String ADAPTER_PANGLE = "5.2.0.7";
  public static final String ADAPTER_SUPERAWESOME = "9.1.0.0";
  public static final String ADAPTER_TAPJOY = "13.0.1.1";
  public static final String ADAPTER_UNITY = "4.7.1.1";
  public static final String ADAPTER_VUNGLE = "6.12.1.6";
  public static final String ADAPTER_YANDEX = "25.8.0.2";
}
