package com.galnotix.app;

/** Compile-time constants. */
public final class BuildConfig {

  /** 默认后台地址 */
  public static final String DEFAULT_API_BASE = "https://backend.example/";

  public static final String APPLICATION_ID = "com.galnotix.app";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "1.2.0";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;

  public static final boolean ACCOUNT_ENABLED = true;

  public static final boolean STATS_ENABLED = true;

  /** Stats epoch in ms. */
  public static final long STATS_EPOCH_MS = 1795708800000L;
}
