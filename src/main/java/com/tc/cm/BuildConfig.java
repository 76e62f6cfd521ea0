package com.tc.cm;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.tc.cm";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "lenovo";
  public static final int VERSION_CODE = 2017081418;
  public static final String VERSION_NAME = "4.1.2";
}
