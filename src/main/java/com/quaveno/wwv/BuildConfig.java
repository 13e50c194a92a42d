package com.quaveno.wwv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.quaveno.wwv";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 519170;
    public static final String VERSION_NAME = "5.19.17";
}
