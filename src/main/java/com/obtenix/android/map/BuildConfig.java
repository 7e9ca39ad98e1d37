package com.obtenix.android.map;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obtenix.android.map";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "full";
  public static final int VERSION_CODE = 50508006;
  public static final String VERSION_NAME = "05.05.08.06";
  public static final String[] ASSETS_MANIFESTS = new String[]{
    "MapMobileAssets",
    "sharedAssets",
    "MobileUtilsAssets",
    "extraAssets"};
  public static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";
}
