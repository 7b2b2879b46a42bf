package com.weltalix.television;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.weltalix.mobile";
    public static final String FLAVOR = "mobile";
    public static final String BUILD_TYPE = "debug";
    public static final String APP_NAME = "WeltaLixMoBile";
    public static final int VERSION_CODE = 243;
    public static final String VERSION_NAME = "1.4.103";
    public static final boolean IS_TV = false;
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
