package com.sytenix.janussdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  @Deprecated
  public static final String APPLICATION_ID = "com.sytenix.janussdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pro";
  public static final int VERSION_CODE = 10020501;
  public static final String VERSION_NAME = "10.2.5.1";
  public static final String LIBRARY_PACKAGE_NAME = "com.sytenix.janussdk";
}
