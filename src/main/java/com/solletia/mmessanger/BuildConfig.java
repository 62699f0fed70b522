package com.solletia.mmessanger;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solletia.mmessengertask";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Workflow";
  public static final int VERSION_CODE = 33;
  public static final String VERSION_NAME = "1.0.1.0";
  // Fields from the variant
  public static final String APP_FAMILY = "Lite";
  public static final String SMAP_name = "AppearWorkflow";
  public static final String app_name = "Workflow";
}
