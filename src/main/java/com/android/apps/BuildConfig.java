package com.android.apps;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "sample.manga.reader";
  public static final String BUILD_TYPE = "automation";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "2.2.0";
  public static final String CONFIG_URL = "https://config.example/json/admin/manga_reader/sample.manga.reader.json";
}
