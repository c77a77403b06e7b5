package com.sytalor.www;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.sytalor.www";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20091301;
  public static final String VERSION_NAME = "2020.09.13.01";
}
