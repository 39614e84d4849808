package com.example;

/**
 * Build-time constants, same shape as Android Gradle BuildConfig.
 */
public final class BuildConfig {

  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.aistudio.robosolinternx.app.eedbbc";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "2.10";
}
