package com.prilalin.chatgo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.example.chatgo";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "dev-709e196";
  public static final int VERSION_CODE = 1796497047;
}
