package org.syravex.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final boolean ORGANIZATION = false;
  public static final String APPLICATION_ID = "org.syravex.app";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "home";
  public static final int VERSION_CODE = 980;
  public static final String VERSION_NAME = "0.1.980";
}
