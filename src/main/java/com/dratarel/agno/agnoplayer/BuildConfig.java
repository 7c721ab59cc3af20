package com.dratarel.agno.agnoplayer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.dratarel.agno.agnoplayer";
  public static final String BUILD_TYPE = "release";
  public static final String AGNO_BASE_URL = "https://player.agnoplay.com/static/api/v1/";
  public static final int VERSION_CODE = 521000;
  public static final String VERSION_NAME = "5.2.1";
}
