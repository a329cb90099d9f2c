package com.zenrodex;

/** 构建产物元数据。 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.zenrodex";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "domestic";
    public static final int VERSION_CODE = 14;
    public static final String VERSION_NAME = "1.0.11";
    public static final boolean GLOBAL_EDITION = false;
    public static final String SITE_BASE = "https://site.example";
}
