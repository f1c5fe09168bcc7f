package com.talvanix.cma;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talvanix.cma";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "21.11.1";
  public static final int VERSION_CODE = 51101003;
  public static final String CONFIGURATION = "Production";
}
