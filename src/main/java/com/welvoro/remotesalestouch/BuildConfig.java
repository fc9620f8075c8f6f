package com.welvoro.remotesalestouch;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.welvoro.remotesalestouch";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 287;
  public static final String VERSION_NAME = "81.37.0.317";
}
