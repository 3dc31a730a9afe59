package com.talnotia.screenawake;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talnotia.screenawake";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "full";
  public static final int VERSION_CODE = 38;
  public static final String VERSION_NAME = "0.1.37";
  public static final String UPDATE_FEED_URL = "https://core-host.example/open-source/releases/screen-awake-releases/latest-current.json";
  public static final String OBSERVABILITY_ENDPOINT = "https://core-host.example/v1/observability";
  public static final String OBSERVABILITY_POLICY_URL = "https://core-host.example/v1/observability-policy";
  public static final String OBS_APP_ID = "screen-awake";
  public static final String OBS_ENVIRONMENT = "production";
  public static final String OBS_EDITION = "full";
  public static final String RELEASE_TAG_PREFIX = "v";
}
