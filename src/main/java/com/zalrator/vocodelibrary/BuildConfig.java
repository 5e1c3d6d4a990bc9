package com.zalrator.vocodelibrary;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.zalrator.scaryvocoder";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "googleAdScary";
    public static final String FLAVOR_version = "ad";
    public static final String FLAVOR_market = "google";
    public static final String FLAVOR_type = "scary";
    public static final int VERSION_CODE = 228;
    public static final String VERSION_NAME = "2.2.8";
}
