package com.sellaren.lockkeeper;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String OAK = "YOUR_OAK_HERE";
  public static final String UTSVersion = "35383131314541";
  public static final String APPLICATION_ID = "com.sellaren.lockkeeper";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.4.13";
  public static final int VERSION_CODE = 2025081815;
}
