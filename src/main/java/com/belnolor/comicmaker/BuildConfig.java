package com.belnolor.comicmaker;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {

  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.comicmaker";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 26031517;

  public static final String VERSION_NAME = "1.3.26031517";
}
