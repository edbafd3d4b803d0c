package com.miui.miwallpaper.moon;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.miui.miwallpaper.moon";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "opengl";
  public static final int VERSION_CODE = 206000577;
  public static final String VERSION_NAME = "ALPHA-2.6.577-03170712-ogl-64";
}
