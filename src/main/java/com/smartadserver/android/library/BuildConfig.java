package com.smartadserver.android.library;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String LIBRARY_PACKAGE_NAME = "com.smartadserver.android.library";
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String DISPLAY_VERSION_NAME = "7.19.1";
  public static final String REVISION_NUMBER = "035200e0";
}
