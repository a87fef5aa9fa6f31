package com.bradatra.leltekultrasound;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.symetec.handheldultrasound";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.1.70.70";
  public static final int VERSION_CODE = 26063072;
}
